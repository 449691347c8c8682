// Stand-in for the remote config service; see README.md.
package com.ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the remote config service (not reachable here): it answers from the app's local
 * SharedPreferences file "remote_config", with the defaults when a key is absent.
 */
public class RemoteConfig {

    public static final String PREFS_NAME = "remote_config";

    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppUtils.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }
}
