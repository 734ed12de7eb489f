/*
 * Checks that each kind of tag input reaches the page: hardware barcode scanner broadcasts, the
 * ZXing scan activity, NFC text records and a UHF reader. Every input ends as a
 * javascript:callback('code', 'kind') URL, with kind barcode, nfc or rfid. The callback is
 * receiveBarcode until setBarCodeCB or startReadUHF names another. The last code is kept for
 * getBarCodeLast.
 */
package cn.gardatec.safety;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;

import cn.gardatec.safety.bridge.AppJsApi;

import com.uhf.UhfReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

public class TagInputTest extends AppTestBase {

    /**
     * Sends from the application context and idles the main looper, so registered receivers run
     * before the assertion.
     */
    private static void broadcast(String action, String extra, String value) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerBarcodesReachTheCallback() {
        AppHomeActivity activity = launch().get();
        broadcast("com.barcode.sendBroadcast", "BARCODE", "A1");
        assertEquals("javascript:receiveBarcode('A1', 'barcode')", lastUrl(activity));

        api(activity).setBarCodeCB("onCode");
        // The value is trimmed, so " B2 " arrives as B2.
        broadcast("com.android.server.scannerservice.broadcast", "scannerdata", " B2 ");
        assertEquals("javascript:onCode('B2', 'barcode')", lastUrl(activity));
        broadcast("com.example.chinaautoid", "scannerdata", "it's <b>");
        assertEquals("javascript:onCode('it\\'s \\u003cb>', 'barcode')", lastUrl(activity));
        // Neither of these inputs is used: the chinaautoid action with a BARCODE extra, and an
        // empty value. The last URL and the stored code stay unchanged.
        broadcast("com.example.chinaautoid", "BARCODE", "C3");
        broadcast("com.barcode.sendBroadcast", "BARCODE", "");
        assertEquals("javascript:onCode('it\\'s \\u003cb>', 'barcode')", lastUrl(activity));
        assertEquals("it's <b>", api(activity).getBarCodeLast());
    }

    @Test
    public void startScanReturnsTheScannedCode() {
        AppHomeActivity activity = launch().get();
        api(activity).startScan();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // startScan asks for the ZXing scan with request code 1. Its scan_result extra comes back
        // through receiveBarcode.
        assertEquals(1, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", "C3"));
        assertEquals("javascript:receiveBarcode('C3', 'barcode')", lastUrl(activity));
        assertEquals("C3", api(activity).getBarCodeLast());
    }

    @Test
    public void nfcTextTagsReachTheCallback() {
        ActivityController<AppHomeActivity> controller = launch();
        // A text record in language zh. Its text reaches the page with kind nfc.
        NdefRecord text = NdefRecord.createTextRecord("zh", "消防栓-7");
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(text)}));
        assertEquals("javascript:receiveBarcode('消防栓-7', 'nfc')", lastUrl(controller.get()));

        // A URI record is not a text record, so it yields nothing and the last URL stays
        // unchanged.
        NdefRecord uri = NdefRecord.createUri("https://portal.example/tag");
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(uri)}));
        assertEquals("javascript:receiveBarcode('消防栓-7', 'nfc')", lastUrl(controller.get()));
    }

    /**
     * Builds the hex the reader reports for a tag: 3000 followed by each UTF-8 byte as two
     * upper-case hex digits. For example, E2-0001 gives 3000 followed by 45322D30303031.
     */
    private static void presentTag(String epc) {
        StringBuilder hex = new StringBuilder("3000");
        for (byte b : epc.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        UhfReader.presentTag(hex.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uhfTagsReachTheCallbackWhileReading() {
        // The model is set before App.onCreate runs, so that startup sees a C5U.
        ShadowBuild.setModel("C5U");
        ((App) RuntimeEnvironment.getApplication()).onCreate(); // the process starts on a C5U
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);

        api.startReadUHF("cb");
        presentTag("E2-0001");
        assertEquals("javascript:cb('E2-0001', 'rfid')", lastUrl(activity));
        presentTag("消防栓-7"); // UTF-8 bytes above 0x7F
        assertEquals("javascript:cb('消防栓-7', 'rfid')", lastUrl(activity));
        assertEquals("消防栓-7", api.getBarCodeLast());

        // After stopReadUHF, presented tags are ignored.
        api.stopReadUHF();
        presentTag("E2-0002");
        assertEquals("javascript:cb('消防栓-7', 'rfid')", lastUrl(activity));

        // Key code 220 toggles reading. The first press turns it on, so E2-0003 arrives; the
        // second turns it off, so E2-0004 does not.
        activity.onKeyDown(220, new KeyEvent(KeyEvent.ACTION_DOWN, 220));
        presentTag("E2-0003");
        assertEquals("javascript:cb('E2-0003', 'rfid')", lastUrl(activity));
        activity.onKeyDown(220, new KeyEvent(KeyEvent.ACTION_DOWN, 220));
        presentTag("E2-0004");
        assertEquals("javascript:cb('E2-0003', 'rfid')", lastUrl(activity));
    }
}
