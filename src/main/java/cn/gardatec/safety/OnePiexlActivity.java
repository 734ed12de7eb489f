package cn.gardatec.safety;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * One-pixel, untitled, transparent window in the top-left corner that keeps the process in the
 * foreground while the screen is off. OnePixelReceiver starts it on screen off and ends it with the
 * plain "finish" broadcast on screen on.
 */
public class OnePiexlActivity extends Activity {
    private BroadcastReceiver endReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);

        endReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(endReceiver, new IntentFilter("finish"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(endReceiver);
        super.onDestroy();
    }
}
