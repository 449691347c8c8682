package com.ads.mediation;

/**
 * Placement sizes of an ad.
 */
public enum AdSize2 {
    SMALL,
    MEDIUM,
    FULLSCREEN;

    /**
     * The constant with the given name, in any case, or null for an unknown or null name.
     */
    public static AdSize2 fromName(String name) {
        // Matching ignores case, so "medium" gives MEDIUM; a null name matches nothing.
        for (AdSize2 value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
