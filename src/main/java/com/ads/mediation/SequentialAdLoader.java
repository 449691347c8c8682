/*
 * Tries waterfall entries one at a time, highest weight first, until a network helper reports a
 * loaded ad. The loader passes itself as the listener to each helper's createAd. onAdFailed
 * therefore advances to the next entry, and onAdLoaded hands the ad to the caller's listener. The
 * network, format and adObject fields describe only the request in flight and are cleared once an
 * ad is delivered.
 */
package com.ads.mediation;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class SequentialAdLoader extends AdListener2 implements AdController.AdLoader {
    private AdListener2 listener = null;
    private Iterator<MediationConfig.WaterfallEntry> entries;
    private WeakReference<Context> contextRef;
    private AdNetwork network = null;
    private AdType format = null;
    private Object adObject = null;
    private AdSize2 size;
    private boolean fullscreen;

    /**
     * Reports failure with an empty message once the context has been collected or no entries
     * remain.
     */
    private void loadNext() {
        boolean hasValidContext = contextRef.get() != null;
        boolean hasMore = entries.hasNext();

        if (!hasValidContext || !hasMore) {
            if (listener != null) {
                listener.onAdFailed("");
            }
            return;
        }

        MediationConfig.WaterfallEntry slot = entries.next();
        AdNetwork network = slot.network;
        AdType format = slot.adType;
        String id = slot.pickUnitId();
        Object object = null;

        if (AdNetwork.ADMOB.equals(network)) {
            object = AdHelper.createAd(contextRef.get(), format, size, id, this);
        } else if (AdNetwork.FACEBOOK.equals(network)) {
            object = FacebookHelper.createAd(contextRef.get(), format, size, id, this);
        } else if (AdNetwork.MOPUB.equals(network)) {
            object = MopubHelper.createAd(contextRef.get(), format, size, id, this, fullscreen);
        }

        // A null from createAd means the helper could not start this entry, so the next one is
        // tried at once; the recursion depth is bounded by the number of entries.
        if (object != null) {
            this.network = network;
            this.format = format;
            adObject = object;
        } else {
            loadNext();
        }
    }

    public void destroy() {
        if (adObject != null) {
            if (AdNetwork.ADMOB.equals(this.network)) {
                AdHelper.destroyAd(adObject);
            } else if (AdNetwork.FACEBOOK.equals(this.network)) {
                FacebookHelper.destroyAd(adObject);
            } else if (AdNetwork.MOPUB.equals(this.network)) {
                MopubHelper.destroyAd(adObject);
            }
        }

        this.network = null;
        this.format = null;
        this.adObject = null;
    }

    /**
     * Sorts the given list in place by weight, highest first: weights 1, 5 and 3 are tried in the
     * order 5, 3, 1.
     */
    public void load(Context context,
                     List<MediationConfig.WaterfallEntry> entries,
                     AdSize2 size,
                     AdListener2 listener,
                     boolean fullscreen) {
        contextRef = new WeakReference<>(context);
        Collections.sort(entries, new Comparator<MediationConfig.WaterfallEntry>() {
            public int comparePriority(MediationConfig.WaterfallEntry b1, MediationConfig.WaterfallEntry b2){
                return b2.weight - b1.weight;
            }

            @Override
            public int compare(MediationConfig.WaterfallEntry o1, MediationConfig.WaterfallEntry o2) {
                return comparePriority(o1, o2);
            }
        });
        this.entries = entries.iterator();
        this.size = size;
        this.listener = listener;
        this.fullscreen = fullscreen;
        // Runs after the new state is set and releases any ad object left from a previous run
        // before the first request.
        destroy();
        loadNext();
    }

    @Override
    public void onAdLoaded(AdNetwork network,
                           AdType format,
                           Object ad,
                           Object... extra) {
        // Cleared before forwarding, so a later destroy on this loader does not release the ad the
        // caller now holds.
        this.network = null;
        this.format = null;
        this.adObject = null;

        if (listener != null) {
            listener.onAdLoaded(network, format, ad, extra);
        }
    }

    @Override
    public void onAdFailed(String error) {
        // The failed ad object is released before the next entry replaces it.
        destroy();
        loadNext();
    }
}
