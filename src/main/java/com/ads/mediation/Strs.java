package com.ads.mediation;

/**
 * Looks up the strings the ad code names by key. A key is its own value: it is returned as given.
 */
public class Strs {

    public static String get(String key) {
        // No lookup takes place; callers get the key itself back, even when it is null.
        return key;
    }
}
