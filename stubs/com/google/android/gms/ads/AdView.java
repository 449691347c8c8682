// Stand-in for the Google Mobile Ads SDK; see README.md.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view (the SDK is not built here). A request with
 * an ad unit id is filled with a pale yellow box with the word "Ad"; one without is refused. The box
 * reports its impression when it is attached to a window, and a tap as a click.
 */
public class AdView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private boolean filled;
    private boolean impressionReported;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 236, 179));
        setTextColor(Color.BLACK);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, this never checks for an ad size; the SDK throws when none was set.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                setText("Ad");
                filled = true;
                impressionReported = false;
                listener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (filled && !impressionReported) {
            impressionReported = true;
            listener.onAdImpression();
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        filled = false;
        setText("");
    }
}
