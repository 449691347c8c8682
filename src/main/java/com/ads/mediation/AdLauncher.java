package com.ads.mediation;

public class AdLauncher {

    /**
     * Event names of the app's own ad events start with its package name.
     */
    public static String getKeyPrefix() {
        // This is null until AdSdk.init has set the application.
        return AppUtils.getApplication().getPackageName();
    }
}
