/*
 * Obtains a photo for the web page, either picked from the gallery or taken with the camera, and
 * turns it into a Base64 JPEG string. selectOrTakePhoto shows a three-item dialog that routes to
 * selectPhoto or takePhoto. Both record the caller's tag and start an activity through the Cordova
 * activity with request code 80 or 81. The result arrives in onActivityResult, which decodes the
 * image downscaled, rotates file-based camera shots by their EXIF orientation, stores the encoded
 * string and calls receivePhoto() in the page. The tag and string stay in fields until the next
 * request or result, so they can be read back through getFileTag and getBase64String.
 */
package cn.gardatec.safety.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import cn.gardatec.safety.App;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;

import rx.functions.Action1;

public class PhotoBridge extends BaseBridge {
    /**
     * Request codes that onActivityResult uses to tell a gallery pick (80) from a camera capture
     * (81).
     */
    private static final int REQUEST_ALBUM = 80;
    private static final int REQUEST_CAMERA = 81;

    public static final int SCAN_CODE = 1;
    public static final int FILECHOOSER_RESULTCODE = 2;

    private static final String mTempFileDir = "Syjg";
    private static final String mTempPhotoFileName = "uploadtmp.jpg";
    private static final String mTempPrintFileName = "printfile.html";

    // 判断是否使用了文件路径存储图片
    private static boolean SDCardUsed = false;

    // 图片操作
    private String photoBase64String = "";
    /**
     * Target file for a full-size capture; set in takePhoto and read back in the camera branch of
     * onActivityResult.
     */
    private File photoFile;
    /**
     * Tag passed by the caller of selectPhoto or takePhoto, kept so the returned image can be
     * matched with its request; each new request overwrites it.
     */
    private String photoFileTag = "";

    /**
     * Chunk size in bytes used by readStream.
     */
    final static int buffer_size = 1024;

    public PhotoBridge(Context context) {
        super(context);
    }


    // ****** 拍照 access start ****** //
    public void selectOrTakePhoto(final String fileTag) {

        // The index of each label is the whichButton value checked below: 0 gallery, 1 camera, 2
        // cancel.
        final CharSequence[] items = { "相册", "拍照", "取消" };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With cancelling off, the back key and outside taps do not close the dialog, so the 取消
        // item is the only way out without choosing.
        builder.setCancelable(false);
        builder.setTitle("选择图片").setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 0) {
                    selectPhoto(fileTag);
                } else if (whichButton == 1) {
                    takePhoto(fileTag);
                } else if (whichButton == 2) {
                    dialog.cancel();
                }
            }
        });

        builder.show();

    }
    public void selectPhoto(String fileTag) {
        CordovaActivity cordovaActivity = (CordovaActivity) context;
        // Recorded before launching so the tag is already in place when the result comes back.
        photoFileTag = fileTag;
        //从相册取图片
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        cordovaActivity.startActivityForResultEx(intentFromGallery, REQUEST_ALBUM);
    }

    public void takePhoto(String fileTag) {
        photoFileTag = fileTag;
        final CordovaActivity cordovaActivity = (CordovaActivity) context;

        //判断是否能获取到拍照权限
        RxPermissions.getInstance(context).request(Manifest.permission.CAMERA).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                // The camera is launched only when the permission is granted; otherwise a toast is
                // shown and nothing else happens.
                if (aBoolean) {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The full-size file is written under external storage, so an unmounted card
                    // ends the attempt with a toast and no camera launch.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File path = new File(Environment.getExternalStorageDirectory() + "/" + mTempFileDir + "/");
                        // If the folder neither exists nor can be created, no EXTRA_OUTPUT is set
                        // and the capture still starts, so the camera app returns only a small
                        // bitmap in the result extras.
                        if (path.exists() || path.mkdirs()) {
                            // 为拍照结果指定临时文件存储路径
                            photoFile = new File(path, mTempPhotoFileName);
                            // Tells onActivityResult to read the result from photoFile instead of
                            // the intent extras; the field is static, so this mark is shared by
                            // every PhotoBridge.
                            SDCardUsed = true;
                            Uri photoUri = Uri.fromFile(photoFile);
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        }
                        cordovaActivity.startActivityForResultEx(intentFromCapture, REQUEST_CAMERA);
                    } else {
                        //没有存储卡
                        Toast.makeText(App.getContext(), "拍照失败，请重拍!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(App.getContext(), "无法获取权限", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared first so a cancel, early return or failure leaves an empty string instead of the
        // previous photo.
        photoBase64String = "";
        CordovaActivity cordovaActivity = (CordovaActivity) context;

        if (requestCode == REQUEST_ALBUM) {
            if (Activity.RESULT_OK != resultCode) {
                return;
            }
            try {
                // The picked image is read fully into memory through the content resolver,
                // downscaled by getPicFromBytes and encoded; any exception here is dropped without
                // a message and the page is not called.
                Uri uri = intent.getData();
                if (uri != null) {
                    // 手机相册中选取的路径   content开头的uri
                    ContentResolver contentResolver = cordovaActivity.getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    byte[] bs = readStream(inputStream);
                    Bitmap bitmap = getPicFromBytes(bs);
                    photoBase64String = getBase64String(bitmap);

                    cordovaActivity.getAppView().loadUrl("javascript:receivePhoto()");
                }
            } catch (Exception e) {}
        } else if (requestCode == REQUEST_CAMERA) {
            if (Activity.RESULT_OK != resultCode) {
                return;
            }
            try {
                // File path: the image is decoded downscaled, rotated by its EXIF orientation,
                // recompressed as JPEG at quality 90, decoded again and encoded to Base64.
                if (SDCardUsed) {
                    //判断存储卡是否可用
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        //没有存储卡
                        Toast.makeText(App.getContext(), "拍照失败，请重拍!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //判断照片文件是否存在
                    if (!photoFile.exists()) {
                        Toast.makeText(App.getContext(), "拍照失败，请重拍!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //压缩图片
                    Bitmap bit = getPicFromFile(photoFile.getAbsolutePath());
                    //旋转图片
                    int orientation = fetchImageOrientation(photoFile.getAbsolutePath());
                    // BitmapFactory does not apply the EXIF orientation, so it is applied here;
                    // for example an 800x600 bitmap tagged ROTATE_90 becomes 600x800.
                    if (orientation != 0) {
                        int w = bit.getWidth();
                        int h = bit.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.preRotate(orientation);
                        bit = Bitmap.createBitmap(bit, 0, 0, w, h, matrix, false);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    //保存到流里图片
                    bit.compress(Bitmap.CompressFormat.JPEG, 90, baos);

                    // Decoding the recompressed bytes applies the 800-pixel sample step a second
                    // time, and getBase64String then compresses once more at quality 90.
                    Bitmap bitmap = getPicFromBytes(baos.toByteArray());
                    photoBase64String = getBase64String(bitmap);
                    cordovaActivity.getAppView().loadUrl("javascript:receivePhoto()");
                } else {
                    // Without a file, the small bitmap is taken from the "data" extra and
                    // recompressed at quality 80; missing extras throw and end in the toast below.
                    Bundle bundle = intent.getExtras();
                    //取得返回的data
                    Bitmap photo = (Bitmap) bundle.get("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                    Bitmap bitmap = getPicFromBytes(baos.toByteArray());
                    photoBase64String = getBase64String(bitmap);

                    cordovaActivity.getAppView().loadUrl("javascript:receivePhoto()");
                }
            } catch (Exception ex) {
                // Any failure in the camera path, including a null bitmap from decoding, shows the
                // retake toast and leaves the string empty.
                Toast.makeText(App.getContext(), "拍照失败，请重拍!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns the bitmap as JPEG quality 90, Base64 encoded with NO_WRAP so it is one string
     * without line breaks; null comes back for a null bitmap or a failed compression.
     */
    public String getBase64String(Bitmap bm) {
        if (bm == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            baos.flush();
            baos.close();
            // 转换为byte数组
            byte[] byteArray = baos.toByteArray();
            // Use android.util.Base64;
            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                baos.flush();
                baos.close();
                baos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the stream into a byte array in buffer_size chunks until read returns -1; the input
     * stream is closed even when a read fails, and the exception goes to the caller.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[buffer_size];
        int len;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        byte[] data = outputStream.toByteArray();
        outputStream.close();
        return data;
    }

    /**
     * Decodes only the header first to learn the size, then samples each side down by its whole
     * multiple of 800: a 3200x2400 image gives 4 and 3, so inSampleSize is 4 and it decodes at
     * 800x600. Sides below 1600 give a factor of 1 and decode at full size, since the division is
     * truncated and clamped to at least 1.
     */
    public static Bitmap getPicFromBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0,
                bytes.length, options);
        options.inJustDecodeBounds = false;
        int w = (int)(options.outWidth / 800.0F);
        if (w <= 0) {
            w = 1;
        }
        int h = (int)(options.outHeight / 800.0F);
        if (h <= 0) {
            h = 1;
        }
        options.inSampleSize = Math.max(h, w);

        return BitmapFactory.decodeByteArray(bytes, 0,
                bytes.length, options);
    }

    /**
     * Same sampling as getPicFromBytes, but reading the file twice instead of a byte array.
     */
    public static Bitmap getPicFromFile(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        options.inJustDecodeBounds = false;
        int w = (int)(options.outWidth / 800.0F);
        if (w <= 0) {
            w = 1;
        }
        int h = (int)(options.outHeight / 800.0F);
        if (h <= 0) {
            h = 1;
        }
        options.inSampleSize = Math.max(h, w);

        return BitmapFactory.decodeFile(filepath, options);
    }

    /**
     * Maps the EXIF orientation tag to degrees for preRotate: ROTATE_90, ROTATE_180 and ROTATE_270
     * give 90, 180 and 270, while any other value, a missing tag or an unreadable file gives 0.
     */
    public static int fetchImageOrientation(String imagePath)
    {
        File imageFile = new File(imagePath);

        int dataorientation = 0;
        try {
            final ExifInterface imageExif = new ExifInterface(imageFile.getCanonicalPath());
            switch (imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    dataorientation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    dataorientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    dataorientation = 270;
                    break;

            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return dataorientation;

    }

    public String getFileTag() {
        return photoFileTag;
    }

    /**
     * Last result: empty after a cancel or failure, null if encoding failed.
     */
    public String getBase64String() {
        return photoBase64String;
    }
    // ****** 拍照 access end ****** //
}
