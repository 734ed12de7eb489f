/*
 * A shared harness for the app tests. One stub AppServer is started on a temporary data directory
 * before a class's tests and stopped after them. Helpers launch the home activity pointed at that
 * server and inspect its web view. Subclasses write files into data to shape what the server
 * returns, call launch(), reach the page's bridge with api() and check navigation with lastUrl().
 * waitFor drives the main looper while background work finishes, because Robolectric runs posted
 * main-thread tasks only when the looper is idled.
 */
package cn.gardatec.safety;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import appserver.AppServer;
import cn.gardatec.safety.bridge.AppJsApi;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the app against the stub server on this machine, as a user would meet it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every test in a class, so a file one test writes here is still there for later
     * tests unless it is deleted, as MediaTest does with version.txt.
     */
    protected static File data;
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("appserver").toFile();
        // The port is passed as 0 and the real address is read back through getUrl(), so no test
        // hard-codes it.
        server = new AppServer(0, data);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void mountCard() {
        // Set before every test, so each test sees external storage as mounted whatever an earlier
        // test left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the home screen as Android does, its launch URL pointed at the stub server. */
    protected ActivityController<AppHomeActivity> launch() {
        // The server URL goes in Cordova's launch-URL extra. StartupTest shows it becomes
        // XRNetwork's domain URL while the page itself loads the portal address.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(CordovaActivity.EXTRA_LAUNCH_URL, server.getUrl());
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already showing with its web view built.
        return Robolectric.buildActivity(AppHomeActivity.class, intent).setup();
    }

    protected static AppJsApi api(CordovaActivity activity) {
        // The bridge is looked up on the shadow web view under the name the page uses.
        return (AppJsApi) shadowOf(activity.getAppView()).getJavascriptInterface("AppJsApi");
    }

    protected static String lastUrl(CordovaActivity activity) {
        // Only the most recent load is kept, so assertions see just the last navigation or
        // javascript: call.
        return shadowOf(activity.getAppView()).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms against a wall-clock deadline. Each pass idles the main looper first,
        // so results posted from background threads are delivered before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Reached only when the deadline passes without the condition holding.
        fail("condition not reached");
    }
}
