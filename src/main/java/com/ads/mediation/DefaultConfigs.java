package com.ads.mediation;

import com.fensalor.eritrea.sky.camera.ads.AdConfig;

import java.util.List;

/**
 * The built-in waterfall from the app's unit ids, AdMob before Facebook; AdController's last
 * fallback when neither remote nor app options give slots.
 */
class DefaultConfigs {

    /**
     * AdMob's 2 above Facebook's 1 is what puts AdMob ahead of Facebook in the waterfall.
     */
    private static final int ADMOB_PRIORITY = 2;
    private static final int FACEBOOK_PRIORITY = 1;

    /**
     * A fresh list on every call, since the loader sorts the list it is given.
     */
    static List<MediationConfig.WaterfallEntry> getDefaults() {
        MediationConfig.Builder builder = new MediationConfig.Builder();
        addInline(builder, AdNetwork.ADMOB, AdType.BANNER, ADMOB_PRIORITY, AdConfig.admobBannerIds);
        addInline(builder, AdNetwork.ADMOB, AdType.NATIVE, ADMOB_PRIORITY, AdConfig.admobNativeIds);
        add(builder, AdNetwork.ADMOB, AdType.INTERSTITIAL, AdSize2.FULLSCREEN, ADMOB_PRIORITY, AdConfig.admobInterstitialIds);
        add(builder, AdNetwork.ADMOB, AdType.REWARDEDVIDEO, AdSize2.FULLSCREEN, ADMOB_PRIORITY, AdConfig.admobRewardedIds);
        addInline(builder, AdNetwork.FACEBOOK, AdType.BANNER, FACEBOOK_PRIORITY, AdConfig.facebookBannerIds);
        addInline(builder, AdNetwork.FACEBOOK, AdType.NATIVE, FACEBOOK_PRIORITY, AdConfig.facebookNativeIds);
        add(builder, AdNetwork.FACEBOOK, AdType.INTERSTITIAL, AdSize2.FULLSCREEN, FACEBOOK_PRIORITY, AdConfig.facebookInterstitialIds);
        add(builder, AdNetwork.FACEBOOK, AdType.REWARDEDVIDEO, AdSize2.FULLSCREEN, FACEBOOK_PRIORITY, AdConfig.facebookRewardedIds);
        // A new builder on each call gives every caller its own list, which it may sort.
        return builder.build().getEntries();
    }

    /**
     * Banner and native units serve both inline sizes.
     */
    private static void addInline(MediationConfig.Builder builder, AdNetwork network, AdType adType, int priority, String[] ids) {
        // The same ids get one SMALL and one MEDIUM entry, so each inline type yields two slots.
        add(builder, network, adType, AdSize2.SMALL, priority, ids);
        add(builder, network, adType, AdSize2.MEDIUM, priority, ids);
    }

    /**
     * A network without units of this type gets no slot.
     */
    private static void add(MediationConfig.Builder builder, AdNetwork network, AdType adType, AdSize2 size, int priority, String[] ids) {
        // An empty id array adds no entry; a null array throws here, so the arrays must not be
        // null.
        if (ids.length > 0) {
            builder.addEntry(network, adType, size, priority, ids);
        }
    }
}
