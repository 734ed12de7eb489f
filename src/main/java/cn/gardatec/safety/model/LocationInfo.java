/*
 * Plain record of one position fix with its address, state, user and creation time, all in public
 * fields.
 */
package cn.gardatec.safety.model;

import java.util.Date;

public class LocationInfo {
	public String MsStationID;
	public String MsFireCaseID;
	public double Longitude;
	public double Latitude;
	public double Altitude;
	public double Accuracy;
	public float Speed;
	public int LocationType;
	public String Address;
	public int State;
	public String UserID;
	public Date CreateTime;
}
