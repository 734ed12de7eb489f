/*
 * Hands the zip path and output folder to XRNetwork.upZipFile on an AsyncTask's background thread.
 * Its Integer return becomes the task's result, and any exception is logged with its stack trace
 * and turned into -1.
 */
package cn.gardatec.safety.cachefile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cn.gardatec.safety.XRNetwork;

import java.io.File;

/**
 * Extracts a downloaded zip into outPath off the main thread.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Integer> {
    private static final String LOG_TAG = "ZipExtractorTask";
    private final String zipPath;
    private final String outPath;

    public ZipExtractorTask(String zipPath, String outPath, Context context, boolean replaceAll, Handler handler) {
        this.zipPath = zipPath;
        this.outPath = outPath;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return XRNetwork.upZipFile(new File(zipPath), outPath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            return -1;
        }
    }
}
