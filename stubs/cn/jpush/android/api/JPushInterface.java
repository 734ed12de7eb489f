/*
 * Stand-in for JPush's Android SDK, which no reachable registry serves; there is no push server
 * here either. init registers this install: it gets a random registration id, kept in the app's
 * preferences across starts. setAlias keeps the alias there too. The broadcast names are those the
 * push service listens for when a notification is opened.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("JPushInterface", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        if (getRegistrationID(context).isEmpty()) {
            store(context).edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString("registrationId", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        store(context).edit().putString("alias", alias).commit();
    }
}
