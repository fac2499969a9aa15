/*
 * Holds the search id, order URL and uniqueness flag for one buy click. It fills them, plus a
 * URL-encoded marker, into the buying-reference template from CoreDefined.
 */
package ru.cyvatix.core.buy.params;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.cyvatix.core.http.api.ApiParams;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.search.params.SearchParams;
import ru.cyvatix.core.utils.CoreDefined;

public class BuyParams extends ApiParams {
    public static final int UNIQUE_GATE_TODAY = 1;
    public static final int NOT_UNIQUE_GATE_TODAY = 0;

    private String searchId;
    /**
     * Defaults to 0, NOT_UNIQUE_GATE_TODAY, until setUniqueness(true) is called.
     */
    private int uniqueness;
    private String orderUrl;

    public BuyParams() {

    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public String generateUrl(SearchParams searchParams) {
        // String.replace throws NullPointerException on a null replacement, so searchId and
        // orderUrl must be set first. Unlike the marker, they are inserted without URL encoding.
        return CoreDefined.getBuyingReferenceTemplateUrl().replace("<SearchId>", searchId)
                .replace("<OrderURL>", orderUrl).replace("<Marker>", encodeMarker(searchParams)).replace("<Unique>", String.valueOf(uniqueness));
    }

    private String encodeMarker(SearchParams searchParams) {
        String encodedMarker = "";
        try {
            // URLEncoder form-encodes, so a marker "a b" becomes "a+b"; if encoding fails, the
            // empty string is used.
            encodedMarker = URLEncoder.encode(MarkerManager.getInstance().getMarkerWithSource(getContext(), searchParams), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encodedMarker;
    }

    public void setUniqueness(boolean isUnique) {
        if (isUnique) {
            uniqueness = UNIQUE_GATE_TODAY;
        } else {
            uniqueness = NOT_UNIQUE_GATE_TODAY;
        }
    }

}
