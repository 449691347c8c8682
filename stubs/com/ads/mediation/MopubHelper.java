// Stand-in for the MoPub SDK; see README.md.
package com.ads.mediation;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the MoPub SDK (not built here): its ads are StandInAds.
 */
class MopubHelper {

    static Object createAd(Context context, AdType format, AdSize2 size, String unitId, AdListener2 listener, boolean fullscreen) {
        return StandInAd.load(context, AdNetwork.MOPUB, format, unitId, listener);
    }

    static void showAd(Object ad, ViewGroup container, AdSize2 size, AdShowListener listener) {
        ((StandInAd) ad).show(container, listener);
    }

    static boolean isAdLoaded(Object ad) {
        return ((StandInAd) ad).isLoaded();
    }

    static void destroyAd(Object ad) {
        ((StandInAd) ad).destroy();
    }
}
