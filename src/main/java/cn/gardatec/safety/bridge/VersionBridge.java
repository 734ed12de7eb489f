package cn.gardatec.safety.bridge;

import android.app.Activity;
import android.content.Context;

import cn.gardatec.safety.XRNetwork;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks the server for the newest app version; when it is newer than this one, offers the update,
 * whose download and installation OfflineBridge's dialog carries out.
 */
public class VersionBridge extends BaseBridge {

    public VersionBridge(Context context) {
        super(context);
    }

    public void checkVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = XRNetwork.getResponseFromURL("appversion?", new ArrayList<BasicNameValuePair>(), false);
                if (json == null || json.optLong("versionCode") <= XRNetwork.getAppVersionCode(context)) {
                    return;
                }
                final String apkUrl = json.optString("url");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new OfflineBridge(context).showDialog(apkUrl);
                    }
                });
            }
        }).start();
    }
}
