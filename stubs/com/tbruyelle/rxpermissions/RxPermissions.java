/*
 * Stand-in for RxPermissions (not served by any reachable registry). request answers whether the
 * app already holds every permission asked; it shows no dialog and asks nobody.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import rx.Observable;

public class RxPermissions {
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
