// Stand-in for the Google Mobile Ads SDK; see README.md.
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request (the SDK is not built here).
 */
public class AdRequest {

    /**
     * The error code of a request the SDK refuses, such as one without an ad unit id.
     */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
