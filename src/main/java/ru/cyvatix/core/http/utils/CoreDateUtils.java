/*
 * Parses date text with a SimpleDateFormat pattern; null and unparseable text both give null,
 * while an invalid pattern throws IllegalArgumentException.
 */
package ru.cyvatix.core.http.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CoreDateUtils {

    /**
     * Returns null for a null or unparseable date.
     */
    public static Date parseDateString(String date, String format) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
