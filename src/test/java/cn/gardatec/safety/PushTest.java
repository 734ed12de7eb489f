/*
 * Checks the push and keep-alive behaviour: the registration id and user alias given through the
 * bridge, the LongRunningService started at launch with the saved user as alias, notification
 * clicks routed to a page, the one-pixel activity shown while the screen is off, and the test
 * notification. The alias is read back from the JPushInterface preference file, and the user from
 * AppPreferences.
 */
package cn.gardatec.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.gardatec.safety.jgpush.LongRunningService;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class PushTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String pushAlias() {
        return app().getSharedPreferences("JPushInterface", Context.MODE_PRIVATE).getString("alias", null);
    }

    @Test
    public void givesTheRegistrationIdAndSavesTheUser() {
        AppHomeActivity activity = launch().get();
        String id = api(activity).getJPushRegId();
        assertFalse(id.trim().isEmpty());
        // The bridge returns the library's own registration id, and it is not blank.
        assertEquals(JPushInterface.getRegistrationID(app()), id);

        api(activity).saveUserId("inspector7");
        assertEquals("inspector7", app().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("appuser", null));
        assertEquals("inspector7", pushAlias());
    }

    @Test
    @Config(application = Application.class)
    public void saysNullIdWhenJPushWasNeverInitialised() {
        assertEquals(" null id", api(launch().get()).getJPushRegId());
    }

    @Test
    public void startsThePushServiceWithTheSavedUser() {
        launch();
        assertEquals(LongRunningService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // With no saved user the alias is "nbpa". A saved appuser replaces it on the next launch.
        assertEquals("nbpa", LongRunningService.jPushAlias);

        app().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putString("appuser", "inspector8").commit();
        launch();
        assertEquals("inspector8", LongRunningService.jPushAlias);
    }

    @Test
    public void anOpenedNotificationOpensItsPageOnce() {
        ActivityController<AppHomeActivity> controller = launch();
        // The recorded service intent is used to build the service and give it a start command,
        // which sets the alias.
        Robolectric.buildService(LongRunningService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("nbpa", pushAlias());

        // The opened-notification broadcast carries JSON extras whose url the app passes on to the
        // page.
        app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"#/task/9\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppHomeActivity.class.getName(), front.getComponent().getClassName());

        // Delivering the intent and resuming calls linkToAntherPage with the url as a JSON string,
        // slashes escaped. A second resume without a new intent does not call it again.
        controller.newIntent(front).pause().resume();
        assertEquals("javascript:linkToAntherPage(\"#\\/task\\/9\")", lastUrl(controller.get()));
        controller.get().getAppView().loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", lastUrl(controller.get()));
    }

    @Test
    public void theOnePixelWindowKeepsTheScreenOffAlive() {
        AppHomeActivity home = launch().get();
        // Screen-off starts OnePiexlActivity, whose window is one pixel wide.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(OnePiexlActivity.class.getName(), started.getComponent().getClassName());
        OnePiexlActivity pixel = Robolectric.buildActivity(OnePiexlActivity.class, started).setup().get();
        assertEquals(1, pixel.getWindow().getAttributes().width);

        // Android hands a receiver the context that registered it; Robolectric does not, so it is called as Android would.
        new OnePixelReceiver().onReceive(home, new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-on finishes the pixel activity and sends the user to the home screen.
        assertTrue(pixel.isFinishing());
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theTestNotificationOpensTheWorkPage() {
        AppHomeActivity activity = launch().get();
        // notificationTest posts notification id 1, and tapping it opens WorkActivity.
        activity.notificationTest();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        assertEquals("项目进度", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WorkActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
