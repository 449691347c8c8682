/*
 * Wraps a full-screen interstitial so that opening another activity can be preceded by an ad. The
 * constructor may preload an AdController. showAdThenOpen starts the target at once when no ad is
 * ready or the activity is unusable; otherwise it shows the ad and starts the target from
 * onAdClosed. Every navigation passes through startIntentAndFinish, which also calls destroy().
 * After the first navigation the controller is therefore gone and later calls open the target
 * directly.
 */
package com.fensalor.eritrea.sky.camera.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ads.mediation.AdController;
import com.ads.mediation.AdNetwork;
import com.ads.mediation.MediationConfig;
import com.ads.mediation.AdSdk;
import com.ads.mediation.AdType;
import com.fensalor.eritrea.sky.camera.App;

import java.lang.ref.WeakReference;
import java.util.Random;

public class InterstitialAd2 {
    /**
     * Held weakly so this object does not keep the activity alive; each showAdThenOpen call reads
     * it once and falls back to the application context if it has been collected.
     */
    WeakReference<Activity> activityRef = null;
    AdController interstitialAd = null;
    String placementId = "";
    public InterstitialAd2(Activity activity, String placementId) {
        this(activity, placementId, true);
    }
    public InterstitialAd2(Activity activity, String placementId, boolean preload) {
        // With an empty id or a null activity the object is left without a controller.
        activityRef = new WeakReference<>(activity);
        // TextUtils.isEmpty treats null as empty, so with a null id placementId stays the empty
        // string.
        if (TextUtils.isEmpty(placementId) || activity==null)
            return;
        this.placementId = placementId;
        // With preload false or the SDK disabled, no controller is built, and nothing in this
        // class builds one later. showAdThenOpen then always opens the target directly.
        if (!preload || !AdSdk.isEnabled()) {
            return;
        }

        // Draw values 0 to 61 (62 of 100) select the network-restricted config, and the rest
        // select the default one.
        MediationConfig adConfigTransition = new Random(System.currentTimeMillis()).nextInt(100) < 62
                ?
                AdConfig.interstitialFullscreenMopubConfig
                :
                AdConfig.interstitialFullscreenConfig
                ;

        interstitialAd = new AdController.Builder()
                .setPlacementId(placementId)
                .setFallbackConfig(adConfigTransition)
                .build();
        if (interstitialAd!=null) {
            // Loading starts with no listener, so readiness is only checked later through
            // isReady() in showAdThenOpen.
            interstitialAd.load(activity, null);
        }
    }

    private void startIntentAndFinish(final Activity activity, Intent intent, boolean finish) {
        if (activity == null) {
            // The activity is gone, so the target opens from the application in a new task.
            App.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            activity.startActivity(intent);
            if (finish)
                activity.finish();
        }
        // Runs on every navigation path, so the controller is released as soon as the target
        // starts and this object cannot show a second ad.
        destroy();
    }
    private void startActivityWithExtras(final Activity activity, Class<? extends Activity> cls, Bundle bundle, boolean finish) {
        // When the activity is gone, the intent is built from the application context and
        // startIntentAndFinish adds FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(activity != null ? activity : App.getContext(), cls);
        if (bundle!=null)
            intent.putExtras(bundle);
        startIntentAndFinish(activity, intent, finish);
    }

    private void startActivityAndFinish(final Activity activity, Class<? extends Activity> cls, boolean finish) {
        startActivityWithExtras(activity, cls, null, finish);
    }
    public void destroy() {
        if (interstitialAd!=null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
    public void showAdThenOpen(final Intent intent, final boolean finish) {
        final Activity activity = activityRef.get();
        // Skips the ad when it was never built, was destroyed or is not loaded yet, or when the
        // activity is gone, destroyed or finishing. The target still opens, so navigation does not
        // wait on the ad.
        if (interstitialAd==null || !interstitialAd.isReady() || activity==null
                || activity.isDestroyed() || activity.isFinishing())  {
            startIntentAndFinish(activity, intent, finish);
            return;
        }
        // The listener keeps a strong reference to the activity captured above, and the target is
        // started only from onAdClosed.
        interstitialAd.show(null, new com.ads.mediation.AdShowListener() {
            @Override
            public void onAdImpression(AdNetwork network, AdType adType, String unitId, Object... extras) {
                com.ads.mediation.AdAnalytics.logImpression(placementId, network, adType);
            }

            @Override
            public void onAdClicked(AdNetwork network, AdType adType, String unitId, Object... extras) {
                com.ads.mediation.AdAnalytics.logClick(placementId, network, adType);
            }

            @Override
            public void onAdClosed(AdNetwork network, AdType adType, String unitId, Object... extras) {
                startIntentAndFinish(activity, intent, finish);
            }
        });
    }

    /**
     * Same flow as the Intent overload, except the Intent is built from the class with no extras.
     */
    public void showAdThenOpen(final Class<? extends Activity> cls, final boolean finish) {
        final Activity activity = activityRef.get();
        if (interstitialAd==null || !interstitialAd.isReady() || activity==null
                || activity.isDestroyed() || activity.isFinishing())  {
            startActivityAndFinish(activity, cls, finish);
            return;
        }
        interstitialAd.show(null, new com.ads.mediation.AdShowListener() {
            @Override
            public void onAdImpression(AdNetwork network, AdType adType, String unitId, Object... extras) {
                com.ads.mediation.AdAnalytics.logImpression(placementId, network, adType);
            }

            @Override
            public void onAdClicked(AdNetwork network, AdType adType, String unitId, Object... extras) {
                com.ads.mediation.AdAnalytics.logClick(placementId, network, adType);
            }

            @Override
            public void onAdClosed(AdNetwork network, AdType adType, String unitId, Object... extras) {
                startActivityAndFinish(activity, cls, finish);
            }
        });
    }

}
