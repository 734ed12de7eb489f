package cn.gardatec.safety.bridge;

import android.content.Context;

public class LocationBridge extends BaseBridge {
	public LocationBridge(Context context) {
		super(context);
	}

	public void onCreate() {
		initLocation();
	}

	private void initLocation() {
	}

	public String getLastLocationJson() {
		return "{ \"state\": 0, \"longitude\": 0, \"latitude\": 0 }";
	}

	public void startLocate(String xfid, String xfdw, String fpid) {
	}

	public void stopGDLocation() {
	}
}
