/*
 * Publishes one dynamic launcher shortcut whose intent sends the app's store page address as plain
 * text.
 */
package com.fensalor.eritrea.sky.camera.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.sky.camera.pro.skycamerapro.R;

import java.util.Collections;

public class ShortcutHelper {

    /**
     * The fixed id is what lets a later publish replace this shortcut rather than add a second
     * one.
     */
    private static final String SHARE_APP_ID = "share_app";
    private static final String STORE_ADDRESS = "https://play.google.com/store/apps/details?id=";

    /**
     * Publishes the launcher shortcut that shares the app's store address. Publishing it again
     * updates the same shortcut. Launcher shortcuts exist from API 25.
     */
    public static void shareApp(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        // getSystemService can return null when the service is unavailable, and then nothing is
        // published.
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }
        // The shared text is the store prefix followed by this app's package name.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, STORE_ADDRESS + activity.getPackageName());
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, SHARE_APP_ID)
                .setShortLabel(activity.getString(R.string.share_app))
                .setIntent(share)
                .build();
        // A one-item list is passed, since this is the only shortcut this class publishes.
        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }
}
