// Stand-in ad of the Facebook and MoPub SDK stand-ins; see README.md.
package com.ads.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The ad of the Facebook and MoPub stand-ins (those networks' SDKs are not built here). A request
 * with a unit id is filled; one without fails. A shown banner or native ad is a pale yellow box with the
 * word "Ad" that reports its impression and a tap as a click; a shown fullscreen ad is used up and
 * reports its impression, then its close.
 */
class StandInAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AdNetwork network;
    private final AdType format;
    private final String unitId;
    private TextView view;
    private boolean loaded;

    private StandInAd(Context context, AdNetwork network, AdType format, String unitId) {
        this.context = context;
        this.network = network;
        this.format = format;
        this.unitId = unitId;
    }

    static StandInAd load(Context context, final AdNetwork network, AdType format, String unitId, final AdListener2 listener) {
        final StandInAd ad = new StandInAd(context, network, format, unitId);
        ad.handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(ad.unitId)) {
                    listener.onAdFailed(network + ": no unit id");
                    return;
                }
                ad.loaded = true;
                listener.onAdLoaded(network, ad.format, ad);
            }
        });
        return ad;
    }

    void show(ViewGroup container, AdShowListener listener) {
        final AdShowListener showListener = listener != null ? listener : new AdShowListener() {};
        if (AdType.BANNER.equals(format) || AdType.NATIVE.equals(format)) {
            view = new TextView(context);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.rgb(255, 236, 179));
            view.setTextColor(Color.BLACK);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showListener.onAdClicked(network, format, unitId);
                }
            });
            container.removeAllViews();
            container.addView(view);
            showListener.onAdImpression(network, format, unitId);
            return;
        }
        loaded = false;
        showListener.onAdImpression(network, format, unitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showListener.onAdClosed(network, format, unitId);
            }
        });
    }

    boolean isLoaded() {
        return loaded;
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
