/*
 * Links the web page to push notifications queued by LongRunningService. onCreate restores the
 * saved user name as the push alias and starts the service; saveUserId stores a new name under the
 * same "appuser" preference and registers it as the alias. On resume, the first queued message
 * marked as a clicked notification is taken from the service's shared list and its "url" is sent
 * to the page.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.gardatec.safety.jgpush.LongRunningService;
import cn.gardatec.safety.jgpush.MyPushMsgInfo;
import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class PushBridge {
    private Context context;
    public PushBridge(Context context) {
        this.context = context;
    }

    /**
     * Until saveUserId has stored a name, the alias defaults to "nbpa"; any failure here,
     * including starting the service, is silently ignored.
     */
    public void onCreate() {
        try {
            System.out.println("**PushBridge**push***");
            SharedPreferences setting = this.context.getSharedPreferences(
                    "AppPreferences", Context.MODE_PRIVATE);
            LongRunningService.jPushAlias = setting.getString(
                    "appuser", "nbpa");
            Log.e("PushBridge appuser**", LongRunningService.jPushAlias);
            // 启动后台数据推送服务
            Intent svcIntent = new Intent(context, LongRunningService.class);
            this.context.startService(svcIntent);
        } catch (Exception e) {
        }
    }

    public boolean isAndroidNative() {
        return true;
    }

    public void onPause() {

    }

    protected void onResume() {
        getPushMsgInfo();
    }

    /**
     * Only the first matching message is handled per resume; breaking right after remove also
     * keeps the loop from reading indexes that shifted. Bad JSON or a missing "url" key throws and
     * is swallowed after the message was already removed.
     */
    private void getPushMsgInfo() {
        try {
            // 获取推送的参数并处理
            int size = LongRunningService.GetMessageArray.size();
            CordovaActivity cordovaActivity = (CordovaActivity) this.context;
            for (int i = 0; i < size; i++) {
                MyPushMsgInfo mpmi = LongRunningService.GetMessageArray.get(i);
                Log.e("PushBridge", "[getPushMsgInfo*****mpmi.MsgId] "
                        + mpmi.MsgId);
                Log.e("PushBridge", "[getPushMsgInfo*****mpmi.Extras] "
                        + mpmi.Extras);
                // 标识点击后的通知的事件
                if (mpmi.MsgId == LongRunningService.MSG_GET_MSGID) {
                    LongRunningService.GetMessageArray.remove(i);
                    if (mpmi.Extras != null) {
                        String extrasJson = mpmi.Extras;
                        JSONObject jObject = new JSONObject(extrasJson);
                        // For a url of page.html the page is called with
                        // javascript:linkToAntherPage("page.html").
                        String url = jObject.getString("url");

                        // 启动的第2个js方法，url作为转义后的字符串字面量传入
                        cordovaActivity.getAppView().loadUrl(
                                "javascript:linkToAntherPage(" + JSONObject.quote(url)
                                        + ")");
                        Log.e("PushBridge", "[getPushMsgInfo url*****] " + url);
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    public void saveUserId(String userId){
        Log.e("PushBridge saveUserId", "[getPushMsgInfo userId*****] " + userId);

        // 保存用户登录名称
        SharedPreferences setting = this.context.getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("appuser", userId);
        // commit writes synchronously, so the name is stored before the alias is set.
        editor.commit();

        // 保存用户名称给极光推送使用
        LongRunningService.jPushAlias = userId;
        // Each call uses and then increments the shared jPushSequence, giving every alias request
        // its own sequence number.
        JPushInterface.setAlias(this.context,
                LongRunningService.jPushSequence++, userId);
    }
}
