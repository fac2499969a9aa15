package ru.cyvatix.core.locale;

import java.util.Locale;

public class LocaleUtil {

    /**
     * The device's language code, such as "en".
     */
    public static String getLocale() {
        // Language only, with no country, so en_US gives "en".
        return Locale.getDefault().getLanguage();
    }
}
