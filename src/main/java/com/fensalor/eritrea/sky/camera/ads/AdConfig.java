/*
 * Holds per-network placement id arrays and prebuilt MediationConfig instances, all created once
 * at class initialization and shared by every caller. AdBanner chooses among the four bannerNative
 * configs and InterstitialAd2 between the two interstitialFullscreen ones. Within each pair the
 * configs differ only in whether setNetworks narrows mediation to a fixed network list. Every
 * field is public, static and not final, so any code can read or replace these shared values.
 */
package com.fensalor.eritrea.sky.camera.ads;

import com.ads.mediation.AdNetwork;
import com.ads.mediation.MediationConfig;
import com.ads.mediation.AdSize2;
import com.ads.mediation.AdType;

public class AdConfig {

    /**
     * Two interstitial ids; callers share this same array instance, so changing an element changes
     * it for everyone.
     */
    public static String[] admobInterstitialIds = new String[] {
            "ca-app-pub-0000000000000000/0000000001",
            "ca-app-pub-0000000000000000/0000000002"
    };

    public static String[] admobBannerIds = new String[]{
            "ca-app-pub-0000000000000000/0000000003",
            "ca-app-pub-0000000000000000/0000000004",
            "ca-app-pub-0000000000000000/0000000005",
    };
    /**
     * These are zero-length arrays rather than null, so code that loops over them finds no ids
     * instead of failing.
     */
    public static String[] admobNativeIds = new String[0];
    public static String[] admobRewardedIds = new String[0];
    public static String[] admobExtraIds = new String[0];


    public static String[] facebookBannerIds = new String[] {
            "000000000000000_000000000000001",
            "000000000000000_000000000000002",
            "000000000000000_000000000000003",
            "000000000000000_000000000000004",
    };

    public static String[] facebookNativeIds =new String[] {
            "000000000000000_000000000000005",
            "000000000000000_000000000000006",
            "000000000000000_000000000000007",
    };

    public static String[] facebookInterstitialIds = new String[] {
            "000000000000000_000000000000008",
            "000000000000000_000000000000009",
            "000000000000000_000000000000010",
    };
    public static String[] facebookExtraIds = new String[0];
    public static String[] facebookRewardedIds = new String[0];


    /**
     * Each has exactly one slot, which holds null until something assigns it.
     */
    public static String[] admobSelectedIds =new String[1];
    public static String[] facebookSelectedIds = new String[1];
    public static String[] mopubIds = new String[0];


    /**
     * Options without setNetworks leave network choice to MediationConfig defaults.
     */
    public static MediationConfig bannerSmallConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER)
            .setPlacement(AdSize2.SMALL)
            .build();
    public static MediationConfig bannerMediumConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER)
            .setPlacement(AdSize2.MEDIUM)
            .build();
    public static MediationConfig nativeSmallConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.NATIVE)
            .setPlacement(AdSize2.SMALL)
            .build();
    public static MediationConfig nativeMediumConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.NATIVE)
            .setPlacement(AdSize2.MEDIUM)
            .build();
    /**
     * Allows both banner and native formats for the small placement; AdBanner takes it for SMALL
     * in 82 of 100 draws.
     */
    public static MediationConfig bannerNativeSmallConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER, AdType.NATIVE)
            .setPlacement(AdSize2.SMALL)
            .build();
    /**
     * Same types and placement as bannerNativeSmallConfig, but setNetworks limits mediation to the
     * two listed networks; AdBanner takes it in the remaining 18 draws.
     */
    public static MediationConfig bannerNativeSmallMopubConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER, AdType.NATIVE)
            .setPlacement(AdSize2.SMALL)
            .setNetworks(AdNetwork.ADMOB, AdNetwork.MOPUB)
            .build();
    /**
     * Medium counterpart, used by AdBanner for every size other than SMALL.
     */
    public static MediationConfig bannerNativeMediumConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER, AdType.NATIVE)
            .setPlacement(AdSize2.MEDIUM)
            .build();
    public static MediationConfig bannerNativeMediumMopubConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.BANNER, AdType.NATIVE)
            .setPlacement(AdSize2.MEDIUM)
            .setNetworks(AdNetwork.ADMOB, AdNetwork.MOPUB)
            .build();

    /**
     * InterstitialAd2 takes this config when its draw is 62 or above, that is in 38 of 100
     * outcomes.
     */
    public static MediationConfig interstitialFullscreenConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.INTERSTITIAL)
            .setPlacement(AdSize2.FULLSCREEN)
            .build();

    /**
     * Network-restricted interstitial config, chosen when the draw is below 62 (62 of 100
     * outcomes). This split favours the restricted config, while the banner split favours the
     * unrestricted one.
     */
    public static MediationConfig interstitialFullscreenMopubConfig = new MediationConfig.Builder()
            .setAdTypes(AdType.INTERSTITIAL)
            .setPlacement(AdSize2.FULLSCREEN)
            .setNetworks(AdNetwork.ADMOB, AdNetwork.MOPUB)
            .build();

}
