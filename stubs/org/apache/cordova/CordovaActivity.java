/*
 * Stand-in for the maker's customised Cordova activity. The Cordova AAR that Maven Central serves
 * needs androidx.appcompat, which no reachable registry serves, and lacks getAppView,
 * startActivityForResultEx and EasyCustomJsApi. This keeps only what the app calls: it reads
 * res/xml/config.xml, hosts one WebView and hands the activity's events to the configured JS API.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.apache.cordova.engine.EasyCustomJsApi;
import org.xmlpull.v1.XmlPullParser;

public class CordovaActivity extends Activity {
    /** Intent extra that overrides the config's launch URL, e.g. to point at a server on this machine. */
    public static final String EXTRA_LAUNCH_URL = "launchUrl";

    protected String launchUrl;
    private String jsApiClass;
    private String jsApiName;
    private WebView appView;
    private EasyCustomJsApi jsApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
        String url = getIntent().getStringExtra(EXTRA_LAUNCH_URL);
        if (url != null) {
            launchUrl = url;
        }
    }

    /**
     * Reads only the content src and the JsApiClass and JsApiName preferences; Apache Cordova's
     * ConfigXmlParser also gathers plugin entries and every other preference, which this stub
     * ignores.
     */
    private void loadConfig() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        XmlResourceParser xml = getResources().getXml(id);
        try {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("content".equals(xml.getName())) {
                    launchUrl = xml.getAttributeValue(null, "src");
                } else if ("preference".equals(xml.getName())) {
                    String name = xml.getAttributeValue(null, "name");
                    if ("JsApiClass".equals(name)) {
                        jsApiClass = xml.getAttributeValue(null, "value");
                    } else if ("JsApiName".equals(name)) {
                        jsApiName = xml.getAttributeValue(null, "value");
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("res/xml/config.xml could not be read", e);
        } finally {
            xml.close();
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            // This stub builds a plain WebView with JavaScript on at the first loadUrl; Apache
            // Cordova builds a CordovaWebView with its engine and plugin manager, so no Cordova
            // plugin or cordova.js bridge runs here.
            appView = new WebView(this);
            appView.getSettings().setJavaScriptEnabled(true);
            setContentView(appView);
            try {
                jsApi = (EasyCustomJsApi) Class.forName(jsApiClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("JS API " + jsApiClass + " could not be made", e);
            }
            jsApi.setContext(this);
            appView.addJavascriptInterface(jsApi, jsApiName);
            jsApi.onCreate();
        }
        appView.loadUrl(url);
    }

    public WebView getAppView() {
        return appView;
    }

    public void startActivityForResultEx(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (jsApi != null) {
            jsApi.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (jsApi != null) {
            jsApi.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (jsApi != null) {
            jsApi.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jsApi != null) {
            jsApi.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (jsApi != null && jsApi.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
