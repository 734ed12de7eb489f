/*
 * Reacts to screen broadcasts. On screen off it launches OnePiexlActivity; on screen on it
 * broadcasts a "finish" action and returns to the home screen. Any other action is ignored.
 */
package cn.gardatec.safety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnePixelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Intent in = new Intent(context,OnePiexlActivity.class);
            // NEW_TASK is needed because a receiver's context is not an Activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            context.sendBroadcast(new Intent("finish"));

            Intent homeIntent=new Intent(Intent.ACTION_MAIN);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addCategory(Intent.CATEGORY_HOME);

            context.startActivity(homeIntent);
        }
    }
}
