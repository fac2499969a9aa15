package ru.cyvatix.core.utils;

/**
 * The API's URLs, all built on the one base address that the app sets, and the host the app
 * reports itself as.
 */
public class CoreDefined {

    /**
     * Must be set before any URL is taken, with no trailing "/", since every path below starts
     * with "/".
     */
    private static String apiUrl;
    private static String host;

    public static void setApiUrl(String apiUrl) {
        CoreDefined.apiUrl = apiUrl;
    }

    public static void setHost(String host) {
        CoreDefined.host = host;
    }

    public static String getHost() {
        return host;
    }

    public static String getAffiliateMarkerUrl() {
        return apiUrl + "/marker";
    }

    public static String getUpdateMarkerUrl() {
        // <token> and <referrer> are placeholders, to be replaced with the real values.
        return apiUrl + "/marker/referrer?token=<token>&referrer=<referrer>";
    }

    public static String getMarkerByTokenUrl() {
        // {token} is a placeholder for the token.
        return apiUrl + "/marker/{token}";
    }

    public static String getPlacesByIataUrl() {
        return apiUrl + "/places";
    }

    public static String getSearchUrl() {
        return apiUrl + "/searches";
    }

    public static String getBuyingReferenceTemplateUrl() {
        // <SearchId>, <OrderURL>, <Marker> and <Unique> are placeholders for the values of one
        // booking link.
        return apiUrl + "/searches/<SearchId>/order_urls/<OrderURL>?marker=<Marker>&unique=<Unique>";
    }
}
