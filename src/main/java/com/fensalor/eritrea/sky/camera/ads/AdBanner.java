/*
 * Loads a mediated banner or native ad into the given container and shows it there once loading
 * succeeds. The public constructor picks one of four AdConfig configs by size and a random draw,
 * then delegates to the private constructor. That constructor builds an AdController, starts
 * loading, and from the load listener shows the ad and logs impressions and clicks under the
 * placement id. The controller is reached only through a WeakReference, and destroy() releases it.
 */
package com.fensalor.eritrea.sky.camera.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.ads.mediation.AdController;
import com.ads.mediation.AdListener2;
import com.ads.mediation.AdNetwork;
import com.ads.mediation.MediationConfig;
import com.ads.mediation.AdSdk;
import com.ads.mediation.AdSize2;
import com.ads.mediation.AdType;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AdBanner {
    //Handle Ad Object
    private WeakReference<AdController> controllerRef = null;
    private WeakReference<Context> contextRef = null;
    private String placementId = "";

    @Deprecated
    private AdBanner(ViewGroup container, String placementId, MediationConfig adConfig) {
        Context context = container.getContext();
        contextRef = new WeakReference<>(context);
        this.placementId = placementId;

        // With the SDK disabled, controllerRef stays null and destroy() does nothing.
        if (!AdSdk.isEnabled()) {
            return;
        }

        controllerRef = new WeakReference<>(new AdController.Builder()
                .setPlacementId(placementId) //set placement id
                .setFallbackConfig(adConfig)
                .build()
        );
        // get() returns null once a WeakReference is cleared, so loading is skipped rather than
        // throwing.
        if (controllerRef.get()==null) {
            return;
        }
        controllerRef.get().load(context, new AdListener2() {
            @Override
            public void onAdLoaded(AdNetwork network, AdType adType,
                          Object adObject, Object... extras) {
                super.onAdLoaded(network, adType, adObject, extras);

                // By the time loading finishes, destroy() may have nulled controllerRef or the
                // context may be collected; either way the ad is not shown.
                if (controllerRef!=null && controllerRef.get()!=null
                        && contextRef!=null && contextRef.get()!=null) {
                    controllerRef.get().show(container, new com.ads.mediation.AdShowListener() {
                        @Override
                        public void onAdImpression(AdNetwork network, AdType adType, String unitId, Object... extras) {
                            com.ads.mediation.AdAnalytics.logImpression(placementId, network, adType);
                        }

                        @Override
                        public void onAdClicked(AdNetwork network, AdType adType, String unitId, Object... extras) {
                            com.ads.mediation.AdAnalytics.logClick(placementId, network, adType);
                        }
                    });
                }
            }
        });
    }

    public AdBanner(ViewGroup container, String placementId, AdSize2 adSize) {
        // A draw from 0 to 99 below 82 (82 of 100 outcomes) takes the configs without a network
        // list, and the other 18 take the network-restricted ones. Any size other than SMALL,
        // including null, gets a medium config.
        this(container, placementId, new Random(System.currentTimeMillis()).nextInt(100) < 82
                ?
                (AdSize2.SMALL.equals(adSize)
                        ? AdConfig.bannerNativeSmallConfig
                        : AdConfig.bannerNativeMediumConfig)
                :
                (AdSize2.SMALL.equals(adSize)
                        ? AdConfig.bannerNativeSmallMopubConfig
                        : AdConfig.bannerNativeMediumMopubConfig)
        );
    }


    /**
     * Clears the field after destroying, so a second call, or one made when the SDK was disabled
     * at construction, does nothing.
     */
    public void destroy() {
        if (controllerRef!=null && controllerRef.get()!=null) {
            controllerRef.get().destroy();
            controllerRef = null;
        }
    }

}
