/*
 * Stand-in for the maker's customised Cordova JS API base class (not served by any reachable
 * registry). CordovaActivity creates the configured subclass, exposes it to the page as a
 * JavaScript interface and hands it the activity's events through these methods.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class EasyCustomJsApi {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** Returns true when the key was consumed. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
