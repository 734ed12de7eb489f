/*
 * Exercises the media features the page reaches through AppJsApi: picking and taking photos,
 * playing sounds, tracking location and checking for updates. Each test launches the home activity
 * against the stub server and calls a bridge method. It then plays the Android side by feeding
 * results or simulated events through Robolectric shadows. Finally it reads the outcome back
 * through the bridge or through the last URL the web view loaded. Photos go in as JPEG bytes built
 * by jpeg() and come back as Base64, which receivedPhoto() decodes and checks.
 */
package cn.gardatec.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import cn.gardatec.safety.bridge.AppJsApi;

import com.zjeasy.nbpa.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends AppTestBase {

    /**
     * Builds a solid red JPEG of the given size at quality 90. Only its width and height matter,
     * because the tests compare them with the photo the app returns.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap receivedPhoto(AppJsApi api) {
        byte[] bytes = Base64.decode(api.getBase64String(), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker, so these checks confirm the app sent JPEG data
        // before it is decoded.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void selectPhotoGivesTheChosenPictureAsBase64Jpeg() {
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);
        api.selectPhoto("tag1");
        // The pick request is only recorded, not run. The test answers it below with
        // receiveResult, as the gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri uri = Uri.parse("content://media/external/images/media/1");
        // Registers the JPEG under the content URI so that the app's read through its content
        // resolver finds it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(40, 20)));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The page is told by a javascript: call to collect the photo, and it then reads the data
        // and its tag back through the bridge.
        assertEquals("javascript:receivePhoto()", lastUrl(activity));
        assertEquals("tag1", api.getFileTag());
        assertEquals(40, receivedPhoto(api).getWidth());

        // A cancelled pick clears the stored photo, so getBase64String gives the empty string
        // afterwards.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", api.getBase64String());
    }

    /** The device's media provider: below target 30, Android has it scan a file:// photo target. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Takes arg as a file path and returns it as a file URI under EXTRA_STREAM. The other
         * overrides return null or 0.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void takePhotoNeedsTheCameraAndTurnsThePhotoUpright() throws Exception {
        // The provider is registered under the media store authority before launch, so the camera
        // flow's scan request reaches MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);
        api.takePhoto("tag2");
        // Without the CAMERA permission, takePhoto starts no capture activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        api.takePhoto("tag2");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // EXTRA_OUTPUT names the file the camera should write. The test writes the JPEG there
        // itself, doing the camera app's part.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(40, 20));
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Tags the 40x20 image as rotated 90 degrees. The app must apply the rotation, so the
        // returned bitmap is 20 wide and 40 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The camera result carries no data intent, so the app must read the file it named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:receivePhoto()", lastUrl(activity));
        Bitmap upright = receivedPhoto(api);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertEquals("tag2", api.getFileTag());
    }

    @Test
    public void playsTheAlarmLoopingAndTheBeepOnce() {
        AppJsApi api = api(launch().get());
        // The SoundPool sits in the bridge's private soundBridge field, so it is pulled out by
        // reflection and its recorded playbacks are inspected.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(api, "soundBridge"), "soundPool"));
        api.startPlaySound("true");
        // "true" plays the alarm with loop 999. Below, "false" plays the scan sound with loop 0,
        // which in SoundPool means a single play.
        assertEquals(999, pool.getResourcePlaybacks(R.raw.alarm).get(0).loop);
        api.stopPlaySound();
        api.startScanPlaySound("false");
        assertEquals(0, pool.getResourcePlaybacks(R.raw.scan).get(0).loop);
        api.stopScanPlaySound();
    }

    /**
     * Builds a GPS location with the current time set, as a real fix would carry.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locatesUntilStopped() throws Exception {
        AppHomeActivity activity = launch().get();
        AppJsApi api = api(activity);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        api.startLocate();
        // Before any fix arrives, getLastLocation reports state 0. A received fix turns it to 1
        // and adds its coordinates.
        assertEquals(0, new JSONObject(api.getLastLocation()).getInt("state"));

        shadowOf(manager).simulateLocation(fix(29.87, 121.55));
        // Idling the main looper delivers the simulated fix to the app's listener before the
        // location is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject last = new JSONObject(api.getLastLocation());
        assertEquals(1, last.getInt("state"));
        assertEquals(29.87, last.getDouble("latitude"), 1e-9);
        assertEquals(121.55, last.getDouble("longitude"), 1e-9);

        // After stopLocate the next fix is ignored, so the latitude stays at the first fix's 29.87
        // instead of 30.0.
        api.stopLocate();
        shadowOf(manager).simulateLocation(fix(30.0, 120.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(29.87, new JSONObject(api.getLastLocation()).getDouble("latitude"), 1e-9);
    }

    @Test
    public void offersANewerVersionAndInstallsIt() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        Files.write(new File(data, "app.apk").toPath(), apk);
        // The server hands out app.apk and version.txt from the shared data directory. With
        // version 1 the app offers nothing; with 2 it offers the update.
        Files.write(new File(data, "version.txt").toPath(), "1".getBytes());
        try {
            launch();
            for (int i = 0; i < 50; i++) { // the check runs off the main thread
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // A fixed wait of about one second is used here, because the absence of a dialog
            // cannot be waited for.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            Files.write(new File(data, "version.txt").toPath(), "2".getBytes());
            launch();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本，请点击更新", shadowOf(dialog).getMessage());
            // Confirming downloads the APK and starts an install view intent, which is seen on the
            // application's shadow.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            android.app.Application app = RuntimeEnvironment.getApplication();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installed file's bytes must equal what the server held, which shows the download
            // completed.
            assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        } finally {
            // version.txt is removed even when an assertion fails, because data is shared with the
            // other tests in the class.
            new File(data, "version.txt").delete();
        }
    }
}
