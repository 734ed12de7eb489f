/*
 * Base for the bridge helpers: keeps the construction context and ignores activity results unless
 * a subclass overrides this.
 */
package cn.gardatec.safety.bridge;

import android.content.Context;
import android.content.Intent;

public class BaseBridge {
    protected Context context;

    public BaseBridge(Context context) {
        this.context = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}
