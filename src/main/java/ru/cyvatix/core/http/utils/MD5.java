package ru.cyvatix.core.http.utils;

import ru.cyvatix.core.search.params.Md5Util;

/**
 * Hex MD5 digest of a text; hands on to Md5Util.
 */
public class MD5 {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final MD5 instance = new MD5();

    public static MD5 getInstance() {
        return instance;
    }

    public String hash(String text) {
        return Md5Util.md5(text);
    }
}
