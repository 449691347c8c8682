package com.ads.mediation;

/**
 * Ad formats.
 */
public enum AdType {
    BANNER,
    NATIVE,
    INTERSTITIAL,
    REWARDEDVIDEO;

    /**
     * The constant with the given name, in any case, or null for an unknown or null name.
     */
    public static AdType fromName(String name) {
        // Matching ignores case, so "rewardedvideo" gives REWARDEDVIDEO; an unknown or null name
        // gives null.
        for (AdType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
