/*
 * Reads RFID tags through UhfReader and passes each decoded value to DeviceTag as an "rfid" tag.
 * startReadUHF and stopReadUHF start and stop inventory, and dispatchKeyEvent flips between them
 * when the device scan keys 220 and 221 or the volume keys are pressed. Reader results arrive as
 * messages on mHandler, which decodes the hex payload to text before handing it on. App.Rfid gates
 * the reader calls, while uhfStarted follows every toggle.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.gardatec.safety.App;
import cn.gardatec.safety.model.DeviceTag;

import com.uhf.UhfReader;

import java.util.Date;

public class UhfBridge extends BaseBridge {

    private static final String TAG_TYPE = "rfid";

    public static final int UHF_READ_MESSAGE = 10;

    private DeviceTag deviceTag;

    // rfid access
    private String uhfLastData = "";

    //rfid read
    private boolean uhfStarted = false;

    // rfid push
    private Handler mHandler2 = new MainHandler();
    private String mLastRFID = "";
    private Date mLastRFIDTime = new Date(System.currentTimeMillis());

    public UhfBridge(Context context) {
        super(context);
    }

    public UhfBridge(Context context, DeviceTag deviceTag) {
        super(context);
        this.deviceTag = deviceTag;
    }

    /**
     * The first four characters are dropped, leading "00" pairs removed and the rest read as hex
     * bytes: "ABCD00004142" becomes "4142", then bytes 0x41 0x42, then "AB". Odd-length or non-hex
     * text throws, is printed, and the message falls through to super.handleMessage.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.what == UHF_READ_MESSAGE) {
                    String str = (String) msg.obj;
                    str = str.substring(4);
                    str = str.replaceAll("^(00)+", "");

                    // 十六进制字符串转为字节
                    byte[] baKeyword = new byte[str.length() / 2];
                    for (int i = 0; i < str.length(); i += 2) {
                        baKeyword[i / 2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
                    }
                    str = new String(baKeyword);

                    uhfLastData = str;

                    deviceTag.tagDataChanged(context, uhfLastData, TAG_TYPE);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.handleMessage(msg);
        }

    };

    public void onDestroy() {
        stopReadUHF();
    }


    /*** RFID Access Start ***/
    public void startReadUHF() {
        mLastRFID = "";
        if (App.Rfid.booleanValue()) {
            UhfReader.startInventory(mHandler, UHF_READ_MESSAGE);
        }
        uhfStarted = true;
    }

    public void stopReadUHF() {
        uhfStarted = false;
        if (App.Rfid.booleanValue()) {
            UhfReader.stopInventory();
        }
    }

    // 220、221 为设备扫描键
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        // Returns true only for the key-down of 220 or 221, marking those presses for the caller
        // to intercept.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == 220 || event
                .getKeyCode() == 221)) {
            return true;
        }
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent key) {
        // Only key-down toggles reading, so each press flips the state once, but both its down and
        // up events are reported as handled.
        if (key.getKeyCode() == 220
                || key.getKeyCode() == 221) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                if (uhfStarted) {
                    stopReadUHF();
                } else {
                    startReadUHF();
                }
            }
            return true;
        }

        // Volume up and down share the same toggle and are also reported as handled.
        if (key.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || key.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                if (uhfStarted) {
                    stopReadUHF();
                } else {
                    startReadUHF();
                }
            }
            return true;

        }

        return false;
    }

    public void onCreate() {
    }

    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        }

    }
    /*** RFID Access End ***/

}
