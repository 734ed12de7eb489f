/*
 * Tracks the device position through the platform LocationManager and keeps the latest fix in one
 * LocationInfo, which getLastLocationJson turns into JSON. onCreate must run before startLocate or
 * stopGDLocation, because it fetches the manager. Each startLocate replaces the record, so earlier
 * coordinates are lost until a new fix arrives.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import cn.gardatec.safety.model.LocationInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationBridge extends BaseBridge implements LocationListener {
	private static final String TAG = "LocationBridge";

	private LocationManager locationManager;
	private LocationInfo locationInfo;

	public LocationBridge(Context context) {
		super(context);
	}

	public void onCreate() {
		initLocation();
	}

	private void initLocation() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public String getLastLocationJson() throws JSONException {
		// Before any start the page gets the zero state; after a start but before the first fix,
		// the new record's own field values are reported.
		if (locationInfo == null) {
			return "{ \"state\": 0, \"longitude\": 0, \"latitude\": 0 }";
		}
		JSONObject json = new JSONObject();
		json.put("state", locationInfo.State);
		json.put("longitude", locationInfo.Longitude);
		json.put("latitude", locationInfo.Latitude);
		return json.toString();
	}

	public void startLocate(String xfid, String xfdw, String fpid) {
		locationInfo = new LocationInfo();
		locationInfo.MsFireCaseID = xfid;
		locationInfo.MsStationID = xfdw;
		try {
			// Both GPS and network providers feed this listener, at most about once per 1000 ms
			// and with no minimum distance, so the latest fix from either overwrites the record.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		} catch (Exception e) {
			// Without the location permission no fix comes, and the state stays 0.
			Log.e(TAG, "location updates refused", e);
		}
	}

	public void stopGDLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates the current record in place; setting State to 1 marks that at least one fix has
		// arrived for this session.
		locationInfo.Longitude = location.getLongitude();
		locationInfo.Latitude = location.getLatitude();
		locationInfo.Altitude = location.getAltitude();
		locationInfo.Accuracy = location.getAccuracy();
		locationInfo.Speed = location.getSpeed();
		locationInfo.CreateTime = new Date(location.getTime());
		locationInfo.State = 1;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
