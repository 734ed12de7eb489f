package cn.gardatec.safety.jgpush;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.gardatec.safety.AppHomeActivity;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Background push service. On start it sets the JPush alias and stays running; while it runs, an
 * opened notification is queued in GetMessageArray and the home page is brought to the front, whose
 * resume hands the queued message to PushBridge.
 */
public class LongRunningService extends Service {
	/** Marks a message queued because the user opened a notification. */
	public static final int MSG_GET_MSGID = 1;

	public static String jPushAlias = "";
	public static int jPushSequence = 1;
	public static List<MyPushMsgInfo> GetMessageArray = new ArrayList<MyPushMsgInfo>();

	private BroadcastReceiver openedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyPushMsgInfo info = new MyPushMsgInfo();
			info.MsgId = MSG_GET_MSGID;
			info.Extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			GetMessageArray.add(info);

			Intent home = new Intent(context, AppHomeActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(home);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(openedReceiver, new IntentFilter(JPushInterface.ACTION_NOTIFICATION_OPENED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JPushInterface.setAlias(this, jPushSequence++, jPushAlias);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(openedReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
