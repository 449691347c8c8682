/*
 * True when the default locale's language is Korean, whatever its country.
 */
package com.fensalor.eritrea.sky.camera.util;

import java.util.Locale;

public class LocaleUtils {

    public static boolean isKoreanLocale() {
        return Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}
