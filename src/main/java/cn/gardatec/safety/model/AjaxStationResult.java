/*
 * Holds an outcome flag and a message text as public fields.
 */
package cn.gardatec.safety.model;

public class AjaxStationResult {
	public boolean state;
	public String msg;
}
