/*
 * Static checks on device state, each taking a Context: whether the screen is interactive, whether
 * a service with a given class name is running, and whether a network connection is up. The first
 * two return false when they cannot tell. The network check instead returns true when the
 * network-state permission is absent.
 */
package com.ads.mediation;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class DeviceUtils {

    public static final boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as screen off.
        if (pm == null) return false;
        // Below API 20 (KITKAT_WATCH) only isScreenOn exists; newer levels use isInteractive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            return pm.isScreenOn();
        else
            return pm.isInteractive();
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        if (TextUtils.isEmpty(serviceClassName)) return false;

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 30 running services are examined. Any exception here, including from
            // the cast or a null manager, falls through to false.
            ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) manager.getRunningServices(30);

            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(serviceClassName))
                    return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public static final boolean isNetworkAvailable(Context context) {
        // Without the permission the state cannot be read, so the device is assumed online.
        if (!AppUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) return true;

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = null;
        if (conMgr != null) {
            nwInfo = conMgr.getActiveNetworkInfo();
        }
        // True only when an active network exists and reports connected.
        return !(nwInfo == null || !nwInfo.isConnected());
    }

}
