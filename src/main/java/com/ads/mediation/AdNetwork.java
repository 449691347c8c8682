package com.ads.mediation;

/**
 * Ad networks the mediation can load from.
 */
public enum AdNetwork {
    ADMOB,
    FACEBOOK,
    FACEBOOK_ALT1,
    FACEBOOK_ALT2,
    MOPUB;

    /**
     * The constant with the given name, in any case, or null for an unknown or null name.
     */
    public static AdNetwork fromName(String name) {
        // A linear scan; equalsIgnoreCase is false for null, so a null name gives null.
        for (AdNetwork value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
