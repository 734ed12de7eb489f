/*
 * Exposes native device features to the web page's JavaScript: each @JavascriptInterface method
 * hands off to one bridge helper. setContext builds the helpers once and gives one DeviceTag to
 * the NFC, UHF and scanner bridges, so tag readings from each source share the same holder. Host
 * lifecycle calls (onCreate, onPause, onResume, onNewIntent, onActivityResult, onKeyDown) are
 * passed on to the helpers. setContext must run before any of these methods, because until then
 * every helper field is null.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import cn.gardatec.safety.model.DeviceTag;
import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.engine.EasyCustomJsApi;

/**
 * js调用native的实现类
 */
public class AppJsApi extends EasyCustomJsApi {
    /**
     * One holder for the NFC, UHF and scanner bridges, and the place where the JavaScript callback
     * name is kept, so getBarCodeLast returns whatever tag value it holds last, whichever source
     * stored it.
     */
    private DeviceTag deviceTag = new DeviceTag();

    private NfcBridge nfcBridge;
    private UhfBridge uhfBridge;
    private PhotoBridge photoBridge;
    private ScannerBridge scannerBridge;
    private LocationBridge locationBridge;
    private VersionBridge versionBridge;
    private PushBridge pushBridge;
    private SoundBridge soundBridge;
    private OfflineBridge offlineBridge;

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        // Each helper is built only while its field is null, so a later setContext keeps the first
        // helpers and the context they were built with; only the base class context changes.
        if (nfcBridge == null) {
            nfcBridge = new NfcBridge(context, deviceTag);
        }

        if (uhfBridge == null) {
            uhfBridge = new UhfBridge(context, deviceTag);
        }

        if (photoBridge == null) {
            photoBridge = new PhotoBridge(context);
        }

        if (scannerBridge == null) {
            scannerBridge = new ScannerBridge(context, deviceTag);
        }

        if (locationBridge == null) {
            locationBridge = new LocationBridge(context);
        }

        if (versionBridge == null) {
            versionBridge = new VersionBridge(context);
        }

        if (pushBridge == null) {
            pushBridge = new PushBridge(context);
        }

        if (soundBridge == null) {
            soundBridge = new SoundBridge(context);
        }

        if (offlineBridge == null) {
            offlineBridge = new OfflineBridge(context);
        }
    }

    @JavascriptInterface
    public void startScan() {
        scannerBridge.startScan();
    }

    @JavascriptInterface
    public void setBarCodeCB(String callbackMethod) {
        // Only stores the callback name in the shared DeviceTag; no scan is started here.
        deviceTag.setTagFetchCB(callbackMethod);
    }

    @JavascriptInterface
    public void startReadUHF(String callbackFunction) {
        // The callback name is stored before the UHF read begins, so the read starts with it
        // already in place.
        deviceTag.setTagFetchCB(callbackFunction);
        uhfBridge.startReadUHF();
    }

    @JavascriptInterface
    public void stopReadUHF() {
        uhfBridge.stopReadUHF();
    }

    @JavascriptInterface
    public void selectOrTakePhoto(final String callback) {
        photoBridge.selectOrTakePhoto(callback);
    }

    @JavascriptInterface
    public void selectPhoto(final String callback) {
        photoBridge.selectPhoto(callback);
    }

    @JavascriptInterface
    public void takePhoto(final String callback) {
        photoBridge.takePhoto(callback);
    }


    @JavascriptInterface
    public String getFileTag() {
        return photoBridge.getFileTag();
    }

    @JavascriptInterface
    public String getBase64String() {
        return photoBridge.getBase64String();
    }

    @JavascriptInterface
    public void startLocate() {
        // Null identifiers start a plain location session; startRemarkToCasePosLog calls the same
        // method with real ones.
        locationBridge.startLocate(null, null, null);
    }

    @JavascriptInterface
    public void stopLocate() {
        // Both stop methods remove the same listener, so either one ends a session started by
        // either start method.
        locationBridge.stopGDLocation();
    }

    @JavascriptInterface
    public String getLastLocation() {
        // Any failure while building the JSON returns the same zero-state text that LocationBridge
        // gives before the first start.
        try {
            return locationBridge.getLastLocationJson();
        } catch (Exception ex) {
            return "{ \"state\": 0, \"longitude\": 0, \"latitude\": 0 }";
        }
    }

    @JavascriptInterface
    public void startRemarkToCasePosLog(final String xfid, final String xfdw, final String fpid) {
        locationBridge.startLocate(xfid, xfdw, fpid);
    }

    @JavascriptInterface
    public void stopRemarkToCasePosLog() {
        locationBridge.stopGDLocation();
    }

    @JavascriptInterface
    public String getBarCodeLast() {
        return deviceTag.getLastTagValue();
    }

    @JavascriptInterface
    public String getJPushRegId() {
        String id = JPushInterface.getRegistrationID(context.getApplicationContext());
        // An empty registration id is replaced by placeholder text, so the page always gets a
        // non-empty string when an id string is returned.
        if (id.isEmpty()) {
            id = " null id";
        }
        return id;
    }

    @JavascriptInterface
    public void saveUserId(String userId) {
        pushBridge.saveUserId(userId);
    }

    @JavascriptInterface
    public boolean isAndroidNative() {
        return pushBridge.isAndroidNative();
    }

    @JavascriptInterface
    public void remoteFileCreated(String unitid, String userId) {
        offlineBridge.remoteFileCreated(unitid, userId);
    }

    @JavascriptInterface
    public void showWorkPage() {
        offlineBridge.showWorkPage();
    }

    @JavascriptInterface
    public String exec(String plugin, String action, String argsJson, String callbackId) {
        return offlineBridge.exec(plugin, action, argsJson, callbackId);
    }

    @JavascriptInterface
    public void startPlaySound(String mode) {
        // The mode is compared without case: "true" or "True" gives 999, and any other text, or
        // null, gives 0.
        int iMode = 0;
        if (mode != null) {
            String smode = mode.toUpperCase();
            if ("TRUE".equals(smode)) {
                iMode = 999;
            }
        }
        soundBridge.startPlaySound(iMode);
    }

    @JavascriptInterface
    public void stopPlaySound() {
        soundBridge.stopPlaySound();
    }

    @JavascriptInterface
    public void startScanPlaySound(String mode) {
        // Uses the same mode mapping as startPlaySound but starts the scan sound.
        int iMode = 0;
        if (mode != null) {
            String smode = mode.toUpperCase();
            if ("TRUE".equals(smode)) {
                iMode = 999;
            }
        }
        soundBridge.startScanPlaySound(iMode);
    }

    @JavascriptInterface
    public void stopScanPlaySound() {
        soundBridge.stopScanPlaySound();
    }

    @Override
    public void onNewIntent(Intent intent) {
        nfcBridge.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to all three bridges in turn; a bridge that does not override the
        // BaseBridge method ignores it.
        scannerBridge.onActivityResult(requestCode, resultCode, intent);
        photoBridge.onActivityResult(requestCode, resultCode, intent);
        offlineBridge.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate() {
        // NFC, sound, location and push are set up first, and the version check runs last.
        nfcBridge.onCreate();
        soundBridge.onCreate();
        locationBridge.onCreate();
        pushBridge.onCreate();
        versionBridge.checkVersion();
    }

    @Override
    public void onPause() {
        scannerBridge.onPause();
        nfcBridge.onPause();
        pushBridge.onPause();
    }

    @Override
    public void onResume() {
        scannerBridge.onResume();
        nfcBridge.onResume();
        pushBridge.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The UHF bridge sees every key first, and if it consumes the event nothing else is
        // checked.
        if (uhfBridge.dispatchKeyEvent(event)) {
            return true;
        }
        // Otherwise only the first back press reports the key as handled; a held back key (repeat
        // count 1 or more) and all other keys return false.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }
}
