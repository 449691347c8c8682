package com.ads.mediation;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob through the Google Mobile Ads SDK. Interstitials come from InterstitialCache; banners are
 * AdViews loaded on request.
 */
class AdHelper {

    /**
     * The ad object whose load has started, or null when AdMob cannot serve this request now, so
     * the waterfall moves on. A cached interstitial is reported loaded before this returns; when
     * none is cached, one is preloaded for a later request.
     */
    static Object createAd(Context context, final AdType format, AdSize2 size, String unitId, final AdListener2 listener) {
        // Interstitials are never built here; the shared cache hands out a ready one or starts a
        // preload.
        if (AdType.INTERSTITIAL.equals(format)) {
            return InterstitialCache.getInstance().takeAd(unitId, listener);
        }
        // Native and rewarded video get null, so the waterfall passes them to the next network.
        if (!AdType.BANNER.equals(format)) {
            return null;
        }

        final AdView adView = new AdView(context);
        adView.setAdUnitId(unitId);
        // The listener is set before loadAd so that no load result is missed.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded(AdNetwork.ADMOB, format, adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailed("AdMob error " + errorCode);
            }
        });
        // The load runs asynchronously; the view is returned at once, and success comes later
        // through the listener.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * A banner goes into the container at its size; an interstitial shows full screen and reports
     * its close.
     */
    static void showAd(Object ad, ViewGroup container, AdSize2 size, AdShowListener listener) {
        // A null listener becomes a no-op one so that ShowForwarder never calls into null.
        final AdShowListener showListener = listener != null ? listener : new AdShowListener() {};
        if (ad instanceof InterstitialAd) {
            final InterstitialAd interstitial = (InterstitialAd) ad;
            // This replaces the load listener, so from here on only impressions, clicks and closes
            // reach the caller.
            interstitial.setAdListener(new ShowForwarder(AdType.INTERSTITIAL, interstitial.getAdUnitId(), showListener));
            interstitial.show();
        } else if (ad instanceof AdView) {
            AdView adView = (AdView) ad;
            adView.setAdListener(new ShowForwarder(AdType.BANNER, adView.getAdUnitId(), showListener));
            float density = container.getResources().getDisplayMetrics().density;
            // MEDIUM is 250 dp tall and every other size 50 dp; at density 2.0 a medium banner
            // gets 500 px.
            int height = AdSize2.MEDIUM.equals(size) ? 250 : 50;
            container.removeAllViews();
            container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * density)));
        }
    }

    static boolean isAdLoaded(Object ad) {
        if (ad instanceof InterstitialAd) {
            return ((InterstitialAd) ad).isLoaded();
        }
        // A banner counts as loaded as soon as it exists; only interstitials are asked.
        return ad instanceof AdView;
    }

    static void destroyAd(Object ad) {
        if (ad instanceof AdView) {
            ((AdView) ad).destroy();
        }
    }

    /**
     * Hands what the SDK reports of a shown ad on to the mediation's show listener.
     */
    private static class ShowForwarder extends AdListener {
        private final AdType format;
        private final String unitId;
        private final AdShowListener listener;

        ShowForwarder(AdType format, String unitId, AdShowListener listener) {
            this.format = format;
            this.unitId = unitId;
            this.listener = listener;
        }

        @Override
        public void onAdImpression() {
            listener.onAdImpression(AdNetwork.ADMOB, format, unitId);
        }

        @Override
        public void onAdClicked() {
            listener.onAdClicked(AdNetwork.ADMOB, format, unitId);
        }

        @Override
        public void onAdClosed() {
            listener.onAdClosed(AdNetwork.ADMOB, format, unitId);
        }
    }
}
