package cn.gardatec.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.os.Environment;

import cn.gardatec.safety.bridge.AppJsApi;

import java.io.File;

import org.junit.Test;

/** Also the README's start: prints the URL the screen loaded and the JS interface it exposes. */
public class StartupTest extends AppTestBase {

    @Test
    public void startsThePortalWithItsJsApi() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate(); // a process start with the card mounted
        assertTrue(new File(Environment.getExternalStorageDirectory(), XRNetwork.DBDir + "/databases").isDirectory());

        AppHomeActivity activity = launch().get();
        assertEquals(server.getUrl(), XRNetwork.getDomainUrl());
        assertEquals("https://portal.example/#/", lastUrl(activity));
        AppJsApi api = api(activity);
        assertTrue(api.isAndroidNative());
        assertEquals("", api.getBarCodeLast());
        System.out.println("Screen loaded: " + lastUrl(activity));
        System.out.println("JS interface: AppJsApi -> " + api.getClass().getName());
    }
}
