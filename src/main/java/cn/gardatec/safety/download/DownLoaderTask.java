/*
 * Streams one HTTP download to a file on a background thread and posts percent messages to the
 * caller's Handler. Then, in onPostExecute on the UI thread, it shows a toast on failure, sends
 * CHANGE_TO_OFFLINE for a database, or starts the APK installer. The message code is chosen once
 * from the database flag, so a single Handler can tell APK progress from database progress.
 */
package cn.gardatec.safety.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.gardatec.safety.XRNetwork;
import cn.gardatec.safety.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into outPath/fileName, reporting the percent (a Float, the last one exactly 100) to
 * the handler. A database then replaces XRNetwork.DBSourceFile and CHANGE_TO_OFFLINE is sent; any
 * other file (the app's APK) is handed to the package installer. A failed download only toasts.
 */
public class DownLoaderTask extends AsyncTask<Void, Void, File> {
    private static final String LOG_TAG = "DownLoaderTask";
    /**
     * The same value that OfflineBridge's handler treats as APK progress.
     */
    private static final int APK_DOWNLOAD_PROGRESS = 4;
    /**
     * Milliseconds, for connecting and for each read; a longer stall throws an IOException and
     * ends as a failed download.
     */
    private static final int TIMEOUT = 10000;

    private final String url;
    private final String outPath;
    private final Context context;
    private final String fileName;
    private final Handler handler;
    private final boolean database;

    public DownLoaderTask(String url, String outPath, Context context, String fileName, Handler handler, boolean database) {
        this.url = url;
        this.outPath = outPath;
        this.context = context;
        this.fileName = fileName;
        this.handler = handler;
        this.database = database;
    }

    @Override
    protected File doInBackground(Void... params) {
        int what = database ? XRNetwork.SHOW_DB_DOWNLOAD_PROGRESS : APK_DOWNLOAD_PROGRESS;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 counts as a failure, and no file is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            // This is -1 when the server sends no length; the percent then stays 0, and only the
            // final 100 is reported.
            long length = conn.getContentLength();
            File file = new File(outPath, fileName);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Only a rise below 100 is sent, e.g. 250000 of 1000000 bytes gives 25. The
                    // final 100 goes out separately after the loop, so the handler sees it exactly
                    // once.
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent > lastPercent && percent < 100) {
                        lastPercent = percent;
                        handler.obtainMessage(what, (float) percent).sendToTarget();
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Sent only after both streams have closed, so 100 means the file is fully written.
            handler.obtainMessage(what, 100f).sendToTarget();
            if (database) {
                // The copy in outPath is kept; the database path receives a full byte copy, with
                // its folders created first.
                File target = new File(XRNetwork.DBSourceFile);
                target.getParentFile().mkdirs();
                InputStream from = new FileInputStream(file);
                OutputStream to = new FileOutputStream(target);
                try {
                    HttpUtil.copy(from, to);
                } finally {
                    from.close();
                    to.close();
                }
            }
            return file;
        } catch (IOException e) {
            Log.e(LOG_TAG, url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(context, "下载失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
        } else if (database) {
            handler.sendEmptyMessage(XRNetwork.CHANGE_TO_OFFLINE);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
