/*
 * Native side of the page's offline mode. remoteFileCreated downloads the user's database through
 * DownLoaderTask, whose progress messages reach mHandler and drive a shared progress dialog. When
 * the copy finishes, the CHANGE_TO_OFFLINE message saves IsOfflineVersion as true and loads
 * XRNetwork.offlineURL; changeToOnline reverses this once WorkActivity answers with the upload
 * result code. showDialog starts the APK download the same way, and exec runs SQLitePlugin actions
 * for the page, sending each result back through the JavaScript function sqlitePlugin.execute with
 * the call's callback id.
 */
package cn.gardatec.safety.bridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import cn.gardatec.safety.WorkActivity;
import cn.gardatec.safety.XRNetwork;
import cn.gardatec.safety.cachefile.ExchangeStr;
import cn.gardatec.safety.cachefile.ZipExtractorTask;
import cn.gardatec.safety.download.DownLoaderTask;
import cn.gardatec.safety.download.Downloader;
import cn.gardatec.safety.sqlitePlugin.CallbackResult;
import cn.gardatec.safety.sqlitePlugin.SQLitePlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/*
本类主要处理离线相关的操作
*/
public class OfflineBridge extends BaseBridge {

    /**
     * filesize, down_size, downres_progress and state hold the progress that mHandler's message 3
     * counts; down_size and filesize go back to 0 once the counted bytes reach filesize.
     */
    private int filesize = 0;
    private int down_size = 0;
    /**
     * The APK and database downloads share this dialog: whichever of showProgress and
     * showDBDownloadProgress runs first sets its title and message, and later calls only show it
     * again.
     */
    private ProgressDialog mypDialog = null;
    private float downres_progress = 0.0f;
    /**
     * Name of the page's JavaScript function that mHandler calls with each resource's progress;
     * when it is null, no call is made.
     */
    private String callback = null;
    private boolean isOpenUri = false;
    private boolean isShowDialog = false;
    /**
     * Both maps are keyed by resource URL; downinfo holds "version/name" text that becomes the
     * saved download record.
     */
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
    private Map<String, String> downinfo = new HashMap<String, String>();
    /**
     * Read once at construction; changeHostUrl reloads it from XRNetwork, so changeToOnline goes
     * to the current host.
     */
    private String startUrl = XRNetwork.getAppUrl();
    SharedPreferences shared;
    String navigationUrl = XRNetwork.getAppUrl();

    private static boolean isSQLLitePluginRunning = false;
    private static final int REQUEST_UPLOAD_DATA = 93;
    private static final int REQUEST_HOSTURL_DATA = 94;

    private String zip_path;
    private String out_file_path;
    private int state;
    private String mCallbackId = "";

    public OfflineBridge(Context context) {
        super(context);
    }

    /**
     * Records the unit and user in XRNetwork, then fetches that user's database into the external
     * cache dir, e.g. user 42 gives SqliteDownloadPath + "zhxf_42.db". With database=true,
     * DownLoaderTask copies the file to XRNetwork.DBSourceFile and finally posts CHANGE_TO_OFFLINE
     * to mHandler.
     */
    public void remoteFileCreated(String unitid, String userId) {
        XRNetwork.curUnitID = unitid;
        XRNetwork.curUserId = userId;
        SharedPreferences share = this.context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.commit();
        String out_file_path = ((CordovaActivity) context).getExternalCacheDir().getAbsolutePath();

        String fileurl = XRNetwork.SqliteDownloadPath + "zhxf_" + XRNetwork.curUserId + ".db";
        new DownLoaderTask(fileurl, out_file_path, context, getResourcesFileName(fileurl), mHandler, true).execute();
    }

    /**
     * The request code lets onActivityResult pick out this screen's answer and switch back online.
     */
    public void showWorkPage() {
        ((CordovaActivity) context).startActivityForResultEx(new Intent(context, WorkActivity.class), REQUEST_UPLOAD_DATA);
    }

    private String getResourcesFileName(String url) {
        String[] astr = url.split("/");
        return astr[astr.length - 1];
    }

    /**
     * VersionBridge calls this on the UI thread. Confirming downloads apk_url into the external
     * cache dir with database=false, so progress arrives as message 4 and the finished file goes
     * to the package installer.
     */
    void showDialog(final String apk_url) {
        isShowDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本");
        builder.setMessage("发现新版本，请点击更新");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String out_file_path = context.getExternalCacheDir().getAbsolutePath();
                        new DownLoaderTask(apk_url, out_file_path,
                                context, getResourcesFileName(apk_url), mHandler, false).execute();
                    }
                });
        builder.show();
    }

    /**
     * Handles message 4. Because the dialog is created only once, repeated progress messages
     * update one window, and since it can't be cancelled it stays until progress reaches its max
     * of 100.
     */
    private void showProgress() {
        if (mypDialog != null) {
            mypDialog.show();
            return;
        }
        mypDialog = new ProgressDialog(context);
        mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置进度条风格，风格为长形，有刻度的
        mypDialog.setTitle("发现新版本");//设置ProgressDialog 标题
        mypDialog.setMessage("正在下载apk，请稍后....");//设置ProgressDialog 提示信息
        mypDialog.setMax(100);  //设置ProgressDialog 的进度条的最大值
        mypDialog.setIndeterminate(false);//设置ProgressDialog 的进度条是否不明确
        mypDialog.setCancelable(false);//设置ProgressDialog 是否可以按退回按键取消
        mypDialog.show();
    }

    /**
     * Does the same for SHOW_DB_DOWNLOAD_PROGRESS; if the APK dialog already exists, that dialog
     * is reused and keeps its APK title.
     */
    private void showDBDownloadProgress() {
        if (mypDialog != null) {
            mypDialog.show();
            return;
        }
        mypDialog = new ProgressDialog(context);
        mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置进度条风格，风格为长形，有刻度的
        mypDialog.setTitle("下载任务数据");//设置ProgressDialog 标题
        mypDialog.setMessage("正在下载，请稍后....");//设置ProgressDialog 提示信息
        mypDialog.setMax(100);  //设置ProgressDialog 的进度条的最大值
        mypDialog.setIndeterminate(false);//设置ProgressDialog 的进度条是否不明确
        mypDialog.setCancelable(false);//设置ProgressDialog 是否可以按退回按键取消
        mypDialog.show();
    }

    /**
     * Saves IsOfflineVersion as false, the flag that changeToOffline sets true, and loads startUrl
     * in the web view.
     */
    public void changeToOnline() {
        CordovaActivity cordovaActivity = (CordovaActivity) context;
        XRNetwork.isOfflineUser = true;
        SharedPreferences share = this.context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("IsOfflineVersion", false);
        edit.commit();
        cordovaActivity.getAppView().loadUrl(startUrl);
    }

    /**
     * Refreshes startUrl so that later changeToOnline calls use the same host.
     */
    public void changeHostUrl() {
        CordovaActivity cordovaActivity = (CordovaActivity) context;
        startUrl = XRNetwork.getAppUrl();
        cordovaActivity.getAppView().loadUrl(startUrl);
    }

    /**
     * Reached only through CHANGE_TO_OFFLINE, which DownLoaderTask sends after the database copy
     * succeeds.
     */
    private void changeToOffline() {
        CordovaActivity cordovaActivity = (CordovaActivity) context;
        SharedPreferences share = this.context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("IsOfflineVersion", true);
        edit.commit();
        cordovaActivity.getAppView().loadUrl(XRNetwork.offlineURL);
    }

    /**
     * Saves {"url","version","name"} JSON with the URL as its key, so each URL keeps only its
     * latest record.
     */
    private void DownLoadRecord(String url, String version, String name) {
        SharedPreferences.Editor edit = shared.edit();
        String strJson = "{\"url\":\"" + url + "\",\"version\":\"" + version + "\",\"name\":\"" + name + "\"}";
        edit.putString(url, strJson);
        edit.commit();
    }

    /**
     * sUrl is Base64 of a path relative to XRNetwork.getDomainUrl(), and the dialog can't be
     * dismissed without confirming. Because navigationUrl is a field, a second call made before
     * confirmation changes what the first dialog loads.
     */
    public void loadToUrl(final String message, String xfIdtxt, String sUrl) {
        final CordovaActivity cordovaActivity = (CordovaActivity) context;
        // The decoded bytes become text through the platform default charset.
        byte[] byte64 = Base64.decode(sUrl, Base64.DEFAULT);
        String toUrl = new String(byte64);
        navigationUrl = XRNetwork.getDomainUrl() + toUrl;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(xfIdtxt);
        builder.setTitle(message);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(navigationUrl)) {
                    cordovaActivity.getAppView().loadUrl(navigationUrl);
                }
            }
        });
        builder.show();
    }

    /**
     * Bound to the Looper of the thread that constructs the bridge. Message 3 counts resource
     * bytes, 4 and SHOW_DB_DOWNLOAD_PROGRESS carry a Float percent, and CHANGE_TO_OFFLINE switches
     * the page. Any exception is printed and the message dropped.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                final CordovaActivity cordovaActivity = (CordovaActivity) context;
                switch (msg.what) {
                    case 3:
                        // arg2 is the total size, taken from a download's first message, and arg1
                        // is this chunk's bytes. E.g. a total of 1000 with chunks of 400 and 600
                        // reports 0.4 with state 0, then 1.0 with state 2.
                        if (filesize == 0) {
                            filesize = msg.arg2;
                        }
                        state = 0;
                        String file_href = (String) msg.obj;
                        down_size += msg.arg1;
                        downres_progress = (float) down_size / filesize;
                        // Only an exact match ends the download. The bookkeeping is cleared so the
                        // next download starts from zero, and then the zip named after the URL is
                        // extracted from the cache dir.
                        if (down_size == filesize) {
                            state = 2;
                            downres_progress = 1.0f;
                            down_size = 0;
                            Downloader downloader = downloaders.get(file_href);
                            if (downloader != null) {
                                downloader.delete(file_href);
                                downloader.reset();
                            }
                            downloaders.remove(file_href);
                            filesize = 0;
                            if (downinfo.get(file_href) != null) {
                                String des = downinfo.get(file_href);
                                String[] astr = getDownInfo(des);
                                DownLoadRecord(file_href, astr[0], astr[1]);
                            }
                            // A resource from a host is extracted into a subfolder named after
                            // that host; a URL that fails to parse gives "" and is extracted
                            // straight into the cache dir.
                            String hostName = getHostName(file_href);
                            if (hostName != "") {
                                out_file_path = cordovaActivity.getExternalCacheDir().getAbsolutePath() + "/" + hostName;
                            } else {
                                out_file_path = cordovaActivity.getExternalCacheDir().getAbsolutePath();
                            }
                            zip_path = cordovaActivity.getExternalCacheDir().getAbsolutePath() + "/" + getResourcesFileName(file_href);
                            new ZipExtractorTask(zip_path, out_file_path, context, true, mHandler).execute();
                        }
                        if (callback != null && callback != "") {
                            // The URL is quoted so that it forms a valid JavaScript string literal
                            // inside the call.
                            cordovaActivity.getAppView().loadUrl("javascript:" + callback + "(" + JSONObject.quote(file_href) + "," + downres_progress + "," + state + ")");
                        }
                        break;
                    case 4:
                        showProgress();
                        // DownLoaderTask sends a boxed Float. Its last message is exactly 100f,
                        // which equals the max and closes the dialog.
                        float apkProgress = (Float) msg.obj;
                        mypDialog.setProgress((int) apkProgress);
                        if ((int) apkProgress == mypDialog.getMax()) {
                            mypDialog.dismiss();
                        }
                        break;
                    case XRNetwork.SHOW_DB_DOWNLOAD_PROGRESS:
                        showDBDownloadProgress();
                        float dbProgress = (Float) msg.obj;
                        mypDialog.setProgress((int) dbProgress);
                        if ((int) dbProgress == mypDialog.getMax()) {
                            mypDialog.dismiss();
                        }
                        break;
                    case XRNetwork.CHANGE_TO_OFFLINE:
                        changeToOffline();
                        break;
                    default:
                        break;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Splits "version/name" text. The caller reads the first two parts, so text without '/' throws
     * there and the handler's catch drops the message.
     */
    private String[] getDownInfo(String info) {
        return info.split("/");
    }

    /**
     * Takes the URL's host, without its port, and has ExchangeStr replace the characters a file
     * name can't hold with '_'; any parse error gives "".
     */
    private String getHostName(String url) {
        String hostName = "";
        try {
            URL urls = new URL(url);
            hostName = urls.getHost();
            hostName = ExchangeStr.ChangeStr(hostName);
        } catch (Exception e) {
            e.printStackTrace();
            hostName = "";
        }
        return hostName;
    }

    /**
     * Only the upload screen's result is handled: the upload result code switches back online, and
     * any other code leaves the mode unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPLOAD_DATA) {
            if (resultCode == XRNetwork.UPLOAD_DATA_RESULT_CODE) {
                changeToOnline();
            }
        }
    }

    /**
     * Runs the plugin call synchronously on the caller's thread, then posts the JavaScript reply
     * to the UI thread. Only "SQLitePlugin" does work; any other service name returns the id and
     * sends no reply.
     */
    public String exec(String serviceName, final String action, final String argsJsonStr, final String callbackId) {
        mCallbackId = callbackId;

        final CallbackResult callbackResult = new CallbackResult();
        final CordovaActivity cordovaActivity = (CordovaActivity) context;

        try {
            try {
                if ("SQLitePlugin".equals(serviceName)) {
                    JSONArray jsons = new JSONArray(argsJsonStr);
                    SQLitePlugin plugin = new SQLitePlugin(context);
                    plugin.execute(action, jsons, callbackResult);

                    // Read before the reply thread starts. A String message is JSON-quoted so the
                    // page receives a string; anything else is inserted as its toString text. A
                    // null message throws here and takes the catch path.
                    final String messageClassName = callbackResult.getMessage().getClass().getName();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cordovaActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ("java.lang.String".equals(messageClassName)) {
                                        cordovaActivity.getAppView().loadUrl("javascript:sqlitePlugin.execute(" + JSONObject.quote(String.valueOf(callbackResult.getMessage())) + "," + JSONObject.quote(callbackId) + ")");
                                    } else {
                                        cordovaActivity.getAppView().loadUrl("javascript:sqlitePlugin.execute(" + callbackResult.getMessage() + "," + JSONObject.quote(callbackId) + ")");
                                    }
                                }
                            });
                        }
                    }).start();
                }

            } catch (Exception e) {
                // The failure is shown as a toast and sent to the page as a quoted string under
                // the same callback id, so the page's pending call still gets an answer; a null
                // message becomes "null".
                if ("SQLitePlugin".equals(serviceName)) {
                    Toast.makeText(context, "ex getMessage:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    cordovaActivity.runOnUiThread(() -> cordovaActivity.getAppView().loadUrl("javascript:sqlitePlugin.execute(" + JSONObject.quote(String.valueOf(e.getMessage())) + "," + JSONObject.quote(callbackId) + ")"));
                }
                if ("EasyPlugin".equals(serviceName)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", 0);
                    jsonObject.put("message", e.getMessage());
                    callbackResult.error(jsonObject);
                    cordovaActivity.getAppView().loadUrl("javascript:easyPlugin.execute(" + callbackResult.getMessage() + "," + JSONObject.quote(callbackId) + ")");
                }
            }
        } catch (Throwable t) {
        }

        // The id is returned whether or not the call succeeded, and errors thrown while reporting
        // are swallowed by the outer catch.
        return callbackId;
    }

}
