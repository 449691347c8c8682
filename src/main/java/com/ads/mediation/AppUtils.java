/*
 * Gives static access to the Application that AdSdk.init stores, and runs package and permission
 * lookups on it. getFirstInstallTime reads that field, so it needs init to have run first.
 */
package com.ads.mediation;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * Set by AdSdk.init.
     */
    static Application application;

    public static Application getApplication() {
        return application;
    }

    /**
     * When the app was first installed, in milliseconds since the epoch.
     */
    public static long getFirstInstallTime() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's own package is not found, the current time is returned instead, so
            // the install looks brand new.
            return System.currentTimeMillis();
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Also true when only this app, not a calling process, holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
