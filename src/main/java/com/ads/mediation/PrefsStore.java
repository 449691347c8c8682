/*
 * Wraps one private SharedPreferences file, named after the app package plus _pref, and creates it
 * from the application context on the first getInstance call. Reads return the given default when
 * a key is absent. Writes use apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs;
    private static PrefsStore instance;

    public static PrefsStore getInstance() {
        if (instance == null) {
            initInstance(AppUtils.getApplication());
        }

        return instance;
    }

    private static void initInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                instance = new PrefsStore(context);
            }
        }
    }

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_pref", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
