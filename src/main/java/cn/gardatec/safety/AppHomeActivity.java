/*
 * Cordova host activity that starts the web app. When launched with the cdvStartInBackground extra
 * it sends itself to the background. It restores the offline-user flag that WorkActivity saves in
 * the AppPreferences store and points XRNetwork at Cordova's launch URL. It then loads the fixed
 * portal page and registers OnePixelReceiver for screen events.
 */
package cn.gardatec.safety;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zjeasy.nbpa.R;

import org.apache.cordova.CordovaActivity;

public class AppHomeActivity extends CordovaActivity
{
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        // When launched with cdvStartInBackground set, the task moves behind other tasks, but the
        // activity still finishes the setup below.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        SharedPreferences settings = getSharedPreferences("AppPreferences", MODE_PRIVATE);

        // Reads the flag that WorkActivity writes after a successful offline data update, and
        // defaults to false when it was never written.
        XRNetwork.isOfflineUser=settings.getBoolean("IsOfflineUser",false);
        // XRNetwork takes its domain from Cordova's configured launch URL, even though the page
        // loaded next is a fixed address.
        XRNetwork.setDomainUrl(this.launchUrl);

        loadUrl("https://portal.example/#/");
        registerOnePixel();
    }

    void registerOnePixel(){
        // Listens for screen-off, screen-on and unlock broadcasts; OnePixelReceiver acts only on
        // the first two.
        OnePixelReceiver onePixel = new OnePixelReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(onePixel, filter);
    }

    /**
     * Posts notification id 1 with a short text and an expanded big-text body. Tapping it opens
     * WorkActivity, and auto-cancel then removes it. Posting again with id 1 replaces the earlier
     * notification.
     */
    void notificationTest(){
        String title = "项目进度";
        String content = "HarmonyOS是一款面向未来、面向全场景（移动办公、运动健康、社交通信、媒体娱乐等）的分布式操作系统。在传统的单设备系统能力的基础上，HarmonyOS提出了基于同一套系统能力、适配多种终端形态的分布式理念，能够支持多种终端设备。";

        String bigtext = "很长很长的内容001 HarmonyOS是一款面向未来、面向全场景（移动办公、运动健康、社交通信、媒体娱乐等）的分布式操作系统。在传统的单设备系统能力的基础上，HarmonyOS提出了基于同一套系统能力、适配多种终端形态的分布式理念，能够支持多种终端设备。";
        Intent intent = new Intent(this, WorkActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(1, new NotificationCompat.Builder(this).setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigtext))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
