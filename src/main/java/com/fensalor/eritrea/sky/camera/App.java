package com.fensalor.eritrea.sky.camera;

import android.app.Application;
import android.content.Context;

import com.ads.mediation.AdSdk;

/**
 * Holds the application context for the classes that have none of their own, and starts the ad
 * SDK.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before AdSdk.init; getContext returns null until onCreate has run.
        context = getApplicationContext();
        AdSdk.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
