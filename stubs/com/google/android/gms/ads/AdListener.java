// Stand-in for the Google Mobile Ads SDK; see README.md.
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener (the SDK is not built here): what an ad
 * reports, with no-op defaults.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdImpression() {}
    public void onAdClicked() {}
    public void onAdOpened() {}
    public void onAdClosed() {}
}
