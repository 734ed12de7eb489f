/*
 * Delivers barcodes to DeviceTag as "barcode" tags from two sources: a scanner activity started by
 * startScan, and broadcasts sent by handheld scanner hardware. onResume sends an enable broadcast
 * and registers the receiver for three broadcast actions, and onPause unregisters it, so the two
 * are meant to run in pairs. Both paths drop empty results and hand the text to
 * deviceTag.tagDataChanged with the bridge's context.
 */
package cn.gardatec.safety.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.gardatec.safety.model.DeviceTag;

import org.apache.cordova.CordovaActivity;

public class ScannerBridge extends BaseBridge {

    public static final int SCAN_CODE = 1;
    /** Answered by the scanner app, which returns the code in the "scan_result" extra. */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Sent in onResume with enabled=true to switch the device scanner on.
     */
    private static final String SCAN_LIGHT = "com.android.scanner.ENABLED";
    private static final String TAG_TYPE = "barcode";

    /**
     * Set only by the two-argument constructor; both result paths call it.
     */
    private DeviceTag deviceTag;

    private int scanmode = -1;
    private boolean bleft = false;
    private boolean bright = false;
    private boolean bsound = false;

    private String m_Broadcastname = "com.barcode.sendBroadcast";
    private String m_SeuicBroadcastName = "com.android.server.scannerservice.broadcast";
    private String m_SeuicABBroadcastName = "com.example.chinaautoid";

    public ScannerBridge(Context context) {
        super(context);
    }

    public ScannerBridge(Context context, DeviceTag deviceTag) {
        super(context);
        this.deviceTag = deviceTag;
    }

    public void startScan() {
        ((CordovaActivity) context).startActivityForResultEx(new Intent(SCAN_ACTION), SCAN_CODE);
    }

    /**
     * 注册条码机的接收条码广播监听
     */
    public void onResume() {
        // 启动友访条码机广播监听
        try {
            Intent lightscan1 = new Intent(SCAN_LIGHT);
            lightscan1.putExtra("enabled", true);
            context.sendBroadcast(lightscan1);

            // 广播方式注册接收条码
            IntentFilter filter = new IntentFilter();
            filter.addAction(m_Broadcastname);
            filter.addAction(m_SeuicBroadcastName);
            filter.addAction(m_SeuicABBroadcastName);

            context.registerReceiver(receiver, filter);
        } catch (Exception ex) {
            Log.v("scanner:", ex.getMessage());
        }
    }

    //backgroung run close broadcast
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws, and the catch keeps an
            // onPause without a matching onResume from crashing.
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            Log.v("scanner:", ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("scan_result");
                if(result != null && result.length() > 0) {
                    deviceTag.tagDataChanged(context, result, TAG_TYPE);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //handle cancel
                Log.v("scanner:", "取消扫描");
            }
        }
    }

    // 扫描完成广播
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // The "BARCODE" extra is used as sent, while "scannerdata" is trimmed first; a value that
        // is null or empty after that is dropped.
        public void onReceive(Context context, Intent intent) {
            String val = null;
            String action = intent.getAction();

            // 判断是否是条码广播
            if (intent.getAction().equals(m_Broadcastname)) {
                val = intent.getStringExtra("BARCODE");
            } else if (action.equals(m_SeuicBroadcastName) || action.equals(m_SeuicABBroadcastName)) {
                val = intent.getStringExtra("scannerdata");
                val = val == null ? null : val.trim();
            }
            if (val ==null || "".equals(val)){
                return;
            }

            // Uses the bridge's context rather than the one passed to onReceive.
            deviceTag.tagDataChanged(ScannerBridge.this.context, val, TAG_TYPE);
        }
    };
}
