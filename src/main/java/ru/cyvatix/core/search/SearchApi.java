package ru.cyvatix.core.search;

import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.cyvatix.core.http.AsOkHttpClient;
import ru.cyvatix.core.http.HttpUtils;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.http.exception.NoResultsFoundException;
import ru.cyvatix.core.http.exception.ServerException;
import ru.cyvatix.core.http.exception.WrongSignatureException;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.search.object.SearchData;
import ru.cyvatix.core.search.params.SearchParams;
import ru.cyvatix.core.utils.CoreDefined;

public class SearchApi {

    /**
     * One Gson serves every instance. Gson is thread-safe.
     */
    private static Gson gson = new Gson();
    /**
     * Kept in a field so closeConnection, called from another thread, can cancel the running call.
     */
    private AsOkHttpClient client;

    /**
     * Searches the tickets. Each exception carries the response code and the search_id that the
     * body gives: 403 is a WrongSignatureException, 5xx a ServerException, 200 with an empty ticket
     * list a NoResultsFoundException, and any other status, or a body that is not a search, an
     * ApiException. A body that cannot be read is an IOException.
     */
    public SearchData doSearch(SearchParams params, Interceptor interceptor) throws ApiException, ConnectionException,
            WrongSignatureException, NoResultsFoundException, IOException, ServerException {
        MarkerManager.getInstance().onSearchStarted(params.getContext());
        String url = CoreDefined.getSearchUrl() + params.getUrlParams();

        client = new AsOkHttpClient.Builder()
                .addHeader("Accept", HttpUtils.getInfoHeaderValue(params.getContext()))
                .addHeader("Client-Device-Info", DeviceInfoHeaderBuilder.getDeviceInfo(params.getContext(), "search"))
                .addHeader(SearchParams.ACCEPT_LANGUAGE_KEY, params.getLocale())
                .interceptor(interceptor)
                .url(url)
                .get()
                .build();

        client.sendRequest();
        // The code and body are read before close, which cancels the call.
        int responseCode = client.getResponseCode();
        String responseString = client.getResponseBodyString();
        client.close();
        if (responseString == null) {
            throw new IOException("The search response could not be read");
        }

        SearchData searchData = null;
        try {
            // Parsed before the status is checked, so every exception below can carry the
            // search_id even on an error status.
            searchData = gson.fromJson(responseString, SearchData.class);
        } catch (Exception e) {
            // Not a search: the status decides the exception below, with no search id.
        }
        String searchId = searchData == null ? null : searchData.getSearchId();

        // The order matters. 403 comes first, then any status ≥ 500, then any other non-200 or
        // unparsed body, for example 404 → ApiException. Only a parsed 200 gets to the empty-list
        // check.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new WrongSignatureException(responseCode, searchId);
        } else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new ServerException(responseCode, searchId);
        } else if (responseCode != HttpURLConnection.HTTP_OK || searchData == null) {
            throw new ApiException(responseCode, searchId);
        } else if (searchData.getTickets() != null && searchData.getTickets().isEmpty()) {
            throw new NoResultsFoundException(responseCode, searchId);
        }
        return searchData;
    }

    /**
     * Lets another thread cancel a running search.
     */
    public void closeConnection() {
        // Null before the first doSearch, when there is nothing to cancel.
        if (client != null) {
            client.close();
        }
    }
}
