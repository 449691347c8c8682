/*
 * Supplies a per-install identifier and persists it in PrefsStore, so later launches reuse it. The
 * identifier is a UUID derived from the Google advertising id, or a random UUID when that lookup
 * fails. The singleton constructor reads the saved value and, if there is none, starts a
 * background thread to compute and save one. Until that thread finishes, getAdvertisingId returns
 * the field's initial value.
 */
package com.ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class DeviceIdProvider {
    /**
     * volatile together with the double check under the class lock ensures the singleton is
     * created once across threads.
     */
    private static volatile DeviceIdProvider instance;
    private static String prefKey = "ptnvL3JT5eVlnORRbhmZ5g";

    public static DeviceIdProvider getInstance() {
        if (instance == null) {
            synchronized (DeviceIdProvider.class) {
                if (instance == null) {
                    instance = new DeviceIdProvider();
                }
            }
        }

        return instance;
    }

    /**
     * volatile so a value written by the background thread is seen by callers on other threads.
     */
    private volatile String advertisingId = "";

    private void saveId(String id) {
        PrefsStore.getInstance().putString(prefKey, id);
    }

    private String loadSavedId() {
        return PrefsStore.getInstance().getString(prefKey, "");
    }

    private void fetchAdvertisingId() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = AppUtils.getApplication();
                    // Runs on its own thread because getAdvertisingIdInfo is a blocking call that
                    // must not run on the main thread.
                    String advertisingId = AdvertisingIdClient.
                            getAdvertisingIdInfo(context).getId();
                    // nameUUIDFromBytes turns the id into a name-based UUID, so the same
                    // advertising id always gives the same value and the raw id is not stored.
                    DeviceIdProvider.this.advertisingId = UUID.nameUUIDFromBytes(advertisingId.getBytes("UTF-8")).toString();
                } catch (Throwable e) {
                    // ignore
                }

                // Here advertisingId refers to the field, not the local declared in the try block;
                // if the lookup threw, a random UUID takes its place.
                if (TextUtils.isEmpty(advertisingId)) {
                    advertisingId = UUID.randomUUID().toString();
                }
                // Saved in either case, so the next launch skips the lookup.
                saveId(advertisingId);
            }
        });
        t.start();
    }

    private DeviceIdProvider() {
        String id = loadSavedId();
        if (!TextUtils.isEmpty(id)) {
            this.advertisingId = id;
        } else {
            fetchAdvertisingId();
        }
    }

    public String getAdvertisingId() {
        return this.advertisingId;
    }
}
