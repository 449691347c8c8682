package com.ads.mediation;

import android.app.Application;

/**
 * Starts the ad mediation; the app calls init once from its Application. Until then no ad is
 * loaded.
 */
public class AdSdk {

    private static volatile boolean enabled = false;

    public static void init(Application application) {
        // This is set before enabled, so a thread that sees enabled also sees the application.
        AppUtils.application = application;
        DeviceIdProvider.getInstance();
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
