/*
 * Sets up process-wide state when the app starts. It keeps the application context in a static
 * field for code that has no Context of its own, and configures XRNetwork and JPush push
 * messaging. It then opens the UHF reader on the serial port that matches the handset model and
 * records in Rfid whether that worked.
 */
package cn.gardatec.safety;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.uhf.UhfReader;

public class App extends Application {
    private static Context mContext;
    /**
     * Serial device paths keyed by handset model; C7DU and CM550 use the same path.
     */
    static String CM398M = "/dev/ttyMSM0";
    static String C5U  = "/dev/ttyMT1";
    static String C7DU  = "/dev/ttyMT2";
    static String CM550  = "/dev/ttyMT2";
    /**
     * Holds the result of UhfReader.open from onCreate, and is false until then.
     */
    public static Boolean Rfid  = false;
    public static final float VALUE_BLURNESS = 0.7f; //模糊度阈值
    public static final float VALUE_BRIGHTNESS = 40;  //亮度阈值
    public static final float VALUE_NOT_FACE_THRESHOLD = 0.6f; //人脸存在的阈值
    public static final int VALUE_MIN_FACE_SIZE = 120;  //最小人脸阈值

    public static final int VALUE_HEAD_PITCH = 15; //欧拉角pitch阈值
    public static final int VALUE_HEAD_ROLL = 15; //欧拉角roll阈值
    public static final int VALUE_HEAD_YAW = 15; //欧拉角yaw阈值
    public static final float VALUE_OCCLUSION = 0.6f; //人脸遮挡率阈值

    public static final int VALUE_CROP_FACE_SIZE = 400; //截取人脸的大小
    private Handler handler = new Handler(Looper.getMainLooper());
    @Override
    public void onCreate() {
        // Set before anything else, so getContext returns it for the rest of the process; before
        // onCreate runs, getContext returns null.
        mContext = getApplicationContext();
        super.onCreate();
        // A failure in network setup or push setup is swallowed here, so the reader below is still
        // opened.
        try {
            XRNetwork.initConfig("cn.gardatec.safety");

            //JPush
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            // JPush keeps only the 10 latest notifications on display.
            JPushInterface.setLatestNotificationNumber(this, 10);
        } catch (Exception e) {

        }
        // The UHF reader module sits on the serial port named for this handset model.
        String port = null;
        // Any other model leaves port null, and that null is still handed to UhfReader.open.
        switch (Build.MODEL) {
            case "CM398M": port = CM398M; break;
            case "C5U": port = C5U; break;
            case "C7DU": port = C7DU; break;
            case "CM550": port = CM550; break;
        }
        Rfid = UhfReader.open(port);
    }

    public static Context getContext(){
        return mContext;
    }

}
