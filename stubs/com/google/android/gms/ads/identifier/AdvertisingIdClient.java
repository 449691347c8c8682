// Stand-in for Google Play services' advertising id client; see README.md.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id client (Play services are not built here): it
 * answers with the device's Android id, and fails as the service does when the device has none.
 */
public class AdvertisingIdClient {

    /**
     * This answers on the main thread too, where Play services throws.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            throw new IOException("No advertising id on this device");
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
