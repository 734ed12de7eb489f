/*
 * Serves web resources from files under the app's external cache directory and downloads misses
 * there in the background. register stores a CacheEntry per URL; load maps the URL to a file,
 * returns a WebResourceResponse over it when it is present and within its age limit, and otherwise
 * returns null after queueing downloadAndStore on ThreadPoolManager. The static queueMap, shared
 * by all instances, marks URLs whose download is pending, so a URL is neither fetched twice at
 * once nor served while it is being written.
 */
package cn.gardatec.safety.cachefile;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MyUrlCache {

    private static final String LOG_TAG = "DVDUrlCache";
    private static Context mContext;
    private int mProgress = 0;
    /**
     * Constants are in milliseconds: ONE_HOUR is 3,600,000, ONE_DAY 86,400,000 and ONE_MONTH, 30
     * days, 2,592,000,000; the forward references resolve because each is a compile-time constant.
     */
    static final long ONE_MONTH = MyUrlCache.ONE_HOUR * 24 * 30;
    static final long ONE_DAY = MyUrlCache.ONE_HOUR * 24;
    static final long ONE_HOUR = MyUrlCache.ONE_SECOND * 60 * 60;
    private static final long ONE_MINUTE = MyUrlCache.ONE_SECOND * 60;

    private static final long ONE_SECOND = 1000;
    /**
     * Keyed by URL; a present key means a download for it is queued or running, and putIfAbsent in
     * load makes the first caller the only one to queue it.
     */
    private static final ConcurrentHashMap<String, Callable<Boolean>> queueMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the urlPrefix passed to register, but load looks up the full request URL, so only
     * an exact match is served.
     */
    private Map<String, CacheEntry> cacheEntries = new HashMap<>();
    private File rootDir = null;
    private static class CacheEntry {
        public String url;
        public String fileName;
        String mimeType;
        public String encoding;
        long maxAgeMillis; // milliseconds after creation to expire

        private CacheEntry(String url, String fileName, String mimeType,
                           String encoding, long maxAgeMillis) {
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    MyUrlCache(Context context) {

        // mContext is static, so each new instance replaces the Context stored by any earlier one.
        mContext = context;
        rootDir = mContext.getExternalCacheDir();
        Log.i(LOG_TAG,rootDir+"");
    }

    public void register(String urlPrefix, String filePath, String mimeType,
                         String encoding, long expireTime) {
        CacheEntry entry = new CacheEntry(urlPrefix, filePath, mimeType, encoding, expireTime);
        cacheEntries.put(urlPrefix, entry);
    }
    public WebResourceResponse load(final String url,final String registry) {
        try {
            final CacheEntry cacheEntry = cacheEntries.get(url);


            if (cacheEntry == null) {
                return null;
            }
            String[] urlParts = url.split("://");
            String relativePath = ExchangeStr.ChangeStr(urlParts[urlParts.length-1]);
            File file = new File(rootDir.getAbsoluteFile()+"/"+relativePath);
            if (file.exists() && isReadFromCache(url)) {
                // A file whose URL is still queued may be only partly written, so it is not
                // served.
                if (queueMap.containsKey(url)) {
                    return null;
                }
                // Age is measured from the file's last-modified time; with a maxAgeMillis of
                // ONE_DAY, a file written 25 hours ago is deleted and null is returned, so the
                // next load queues a fresh download.
                if (System.currentTimeMillis() - file.lastModified() > cacheEntry.maxAgeMillis) {
                    file.delete();
                    return null;
                }
                return new WebResourceResponse(cacheEntry.mimeType, cacheEntry.encoding,
                        new FileInputStream(file));
            }
            if (queueMap.putIfAbsent(url, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                            return downloadAndStore(url, cacheEntry,registry);

                    }
                }) == null) {
                // The callable runs inside a FutureTask on the pool, and a second pool task blocks
                // on its result, clearing the URL from queueMap only when downloadAndStore returns
                // true; a false result leaves the key in place, so later loads of that URL return
                // null.
                FutureTask futureTask = ThreadPoolManager.getInstance().addTaskCallback(queueMap.get(url));
                ThreadPoolManager.getInstance().addTask(() -> {
                    try {
                        Object obj = futureTask.get();
                        boolean isFinish = (boolean) obj;
                        if (isFinish) {
                            queueMap.remove(url);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        Log.d(LOG_TAG, "", e);
                    }
                });
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error reading file over network: ", e);
        }
        return null;
    }

    private boolean downloadAndStore(String url, CacheEntry cacheEntry ,String registry) throws IOException {
        InputStream inputStream = null;

        try {
            URL murl = new URL(url);
            inputStream = murl.openConnection().getInputStream();

            String[] urlParts = url.split("://");
            String relativePath = ExchangeStr.ChangeStr(urlParts[urlParts.length-1]);

            String path = rootDir.getAbsolutePath()+"/"+relativePath;
            // Joins every segment but the last to get the parent directory; "/c/a.com/x.js" splits
            // to "", "c", "a.com", "x.js" and yields "//c/a.com".
            String split[] = path.split("/");

            String home = "";
            for(int i = 0,j = split.length-1;i<j;i++)
            {
                home += "/";
                home += split[i];
            }

            File file = new File(path);

            // An existing file returns false without downloading, and load's watcher then leaves
            // the URL in queueMap.
            if(file.exists()) {
                System.out.println("exits");
                return false;
            }
            new File(home).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            download(murl, file);

        } catch (Exception e) {
            // On any failure the URL is removed here, so a later load can queue it again.
            queueMap.remove(url);
            Log.e(LOG_TAG, "", e);
            return false;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return true;
    }

    private long download(URL url, File dest) {
        long n = 0;
        try {
            URLConnection urlConnection = url.openConnection();
            final int length = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            ProgressReportingOutputStream outputStream = new ProgressReportingOutputStream(dest);
            n = copy(inputStream, outputStream);
            // getContentLength is -1 when unknown. A short body is logged and the file deleted, so
            // it is not served and the next load fetches it again.
            if (n != length && length != -1) {
                Log.e(LOG_TAG, "Download incomplete bytesCopied=" + n + ", length" + length);
                dest.delete();
            }
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        }
        return n;
    }

    private final class ProgressReportingOutputStream extends FileOutputStream {

        public ProgressReportingOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            super.write(buffer, byteOffset, byteCount);
            // Adds every byte written to the file to the outer instance's mProgress.
            mProgress += byteCount;
        }
    }
    private int copy(InputStream input, OutputStream output) {
        byte[] buffer = new byte[8 * 1024];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(input, buffer.length);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output, buffer.length);
        int count = 0;

        try {
            int n = 0;
            try {
                // A read or write error ends the loop early, and the bytes counted so far are
                // returned, which download then compares against the content length.
                while ((n = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, n);
                    count += n;
                }
                bufferedOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Decides whether to read from the cache; currently always does.
     */
    private boolean isReadFromCache(String url) {
        return true;
    }
}
