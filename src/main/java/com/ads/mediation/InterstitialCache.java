/*
 * Keeps a process-wide cache of loaded AdMob interstitials, at most one per ad unit id. preload
 * posts creation and loading to the main thread. pendingLoads blocks duplicate loads while one is
 * in flight, and a successful load moves the ad into ads. takeAd removes a ready ad for the unit,
 * or else any other ready ad, and always starts a preload for the requested unit to refill the
 * slot.
 */
package com.ads.mediation;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InterstitialCache {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile InterstitialCache instance;
    /**
     * Read and written from callers' threads and from load callbacks on the main thread, hence a
     * concurrent map.
     */
    private Map<String, InterstitialAd> ads = new ConcurrentHashMap<String, InterstitialAd>();
    private Queue<String> pendingLoads = new ConcurrentLinkedQueue<>();
    private Handler mainHandler;

    private InterstitialCache() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static InterstitialCache getInstance() {
        if (instance == null) {
            synchronized (InterstitialCache.class) {
                if (instance == null) {
                    instance = new InterstitialCache();
                }
            }
        }
        return instance;
    }

    public InterstitialAd takeAd(final String adUnitId, AdListener2 adListener2) {
        // The entry is removed even if its ad is not loaded, so a stale ad is dropped here.
        InterstitialAd targetAd = ads.containsKey(adUnitId) ? ads.remove(adUnitId) : null;
        if (targetAd != null && targetAd.isLoaded()) {
           // The key was just removed, so this preload is not blocked by the containsKey check.
           preload(adUnitId); // load replacing ad
        } else {
            // If the specified adUnitId has no loaded ad, take any other loaded one
            targetAd = null;
            // Entries are removed one at a time until a loaded ad turns up. Unloaded ads of other
            // units are discarded along the way.
            while (!ads.isEmpty()) {
                targetAd = ads.remove(ads.keySet().iterator().next());
                if (targetAd != null && targetAd.isLoaded()) break;
                targetAd = null;
            }

            // Another unit's ad was taken, so load one for the requested adUnitId
            if (targetAd != null) {
                preload(adUnitId);
            }
            // No ad available at all: start loading the requested one
            else {
                preload(adUnitId);
                // With nothing ready the listener is not called.
                return null;
            }
        }

        // Call listener
        if (adListener2 != null) adListener2.onAdLoaded(AdNetwork.ADMOB, AdType.INTERSTITIAL, targetAd);
        // Reached only with a loaded ad; the listener is told it is an ADMOB INTERSTITIAL.
        return targetAd;
    }

    public void preload(final String adUnitId) {
        // A unit already cached or already loading gets no second request.
        if (pendingLoads.contains(adUnitId) || ads.containsKey(adUnitId)) return;
        pendingLoads.add(adUnitId);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialAd ad = new InterstitialAd(AppUtils.getApplication());
                ad.setAdUnitId(adUnitId);
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        // On failure only the pending mark is cleared, so a later preload can
                        // retry; no retry starts on its own.
                        pendingLoads.remove(adUnitId);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The ad is stored before the pending mark is removed, so the id is always
                        // in one of the two collections and a concurrent preload cannot slip in.
                        ads.put(adUnitId, ad);
                        pendingLoads.remove(adUnitId);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);
            }
        });
    }
}
