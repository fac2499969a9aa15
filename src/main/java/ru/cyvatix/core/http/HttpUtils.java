/*
 * Builds the text parts of requests: URL form encoding of name-value pairs, the same encoding
 * behind "?" for query strings, and the Accept header value carrying the app's package and
 * version.
 */
package ru.cyvatix.core.http;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.cyvatix.core.utils.Log;

public class HttpUtils {

    /**
     * Gives the UTF-8 form encoding of the params: "k=v&k2=v2".
     */
    public static String convertParamsToString(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair param : params) {
                // An ampersand goes before every pair but the first; an empty list gives "", and
                // convertParamsToUrl then gives "?".
                if (sb.length() != 0) {
                    sb.append("&");
                }
                // Names and values are both encoded, so a value "New York" is written as
                // "New+York".
                sb.append(URLEncoder.encode(param.getName(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * The same encoding behind "?", ready to be appended to a URL.
     */
    public static String convertParamsToUrl(List<NameValuePair> params) {
        return "?" + convertParamsToString(params);
    }

    /**
     * The Accept value: JSON, naming the app's package and version.
     */
    public static String getInfoHeaderValue(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version stays null here, and the header then reads "version=null".
            Log.e("apiDebug", "No package info: " + e.getMessage());
        }
        return "application/json; app=" + context.getPackageName() + "; version=" + version;
    }
}
