// Stand-in for the analytics service; see README.md.
package com.ads.mediation;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service (not reachable here): it logs each event under the tag
 * "AdEvents".
 */
public class AdEvents {

    public static final String TAG = "AdEvents";

    public static void track(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void trackRevenue(String network, String item, String event, String unit, double revenue) {
        Log.i(TAG, "revenue " + event + " " + network + " " + item + " " + revenue + " " + unit);
    }

    public static void trackClick(String network, String item, String event, String unit, double revenue) {
        Log.i(TAG, "click " + event + " " + network + " " + item + " " + revenue + " " + unit);
    }
}
