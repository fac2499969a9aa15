/*
 * Fetches buy redirect data for a search result. The URL comes from BuyParams, the request carries
 * Accept and device-info headers, and the JSON reply is parsed and checked. The client is kept in
 * a field so that closeConnection, called from another thread through
 * BuyQueryRunnable.cancelSearch, can close a request that is still in flight.
 */
package ru.cyvatix.core.buy;

import com.google.gson.Gson;

import ru.cyvatix.core.buy.object.BuyData;
import ru.cyvatix.core.buy.params.BuyParams;
import ru.cyvatix.core.http.AsOkHttpClient;
import ru.cyvatix.core.http.HttpUtils;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.search.DeviceInfoHeaderBuilder;
import ru.cyvatix.core.search.params.SearchParams;

public class BuyApi {

    private static Gson gson = new Gson();
    private AsOkHttpClient okHttpClient;

    public BuyData getBuyData(BuyParams params, SearchParams searchParams) throws ApiException, ConnectionException {
        String url = params.generateUrl(searchParams);
        okHttpClient = new AsOkHttpClient.Builder()
                .addHeader("Accept", HttpUtils.getInfoHeaderValue(params.getContext()))
                .addHeader("Client-Device-Info", DeviceInfoHeaderBuilder.getDeviceInfo(params.getContext(), "click"))
                .url(url)
                .get()
                .build();

        okHttpClient.sendRequest();
        String responseString = okHttpClient.getResponseBodyString();
        okHttpClient.close();
        return parseBuyData(responseString);
    }

    private BuyData parseBuyData(String response) throws ApiException {
        BuyData buyData;
        try {
            buyData = gson.fromJson(response, BuyData.class);
        } catch (Exception e) {
            throw new ApiException(e);
        }

        // Returns only when error is null or empty, url is non-empty and method is non-null. An
        // error text, a missing url or a missing method each throw ApiException.
        if (buyData == null) {
            throw new ApiException();
        } else if ((buyData.getError() == null || buyData.getError().isEmpty())
                && (buyData.getUrl() == null || buyData.getUrl().isEmpty() || buyData.getMethod() == null)) {
            throw new ApiException();
        } else if (!(buyData.getError() == null || buyData.getError().isEmpty())) {
            throw new ApiException();
        }

        return buyData;
    }

    public void closeConnection() {
        // The client is null until the first getBuyData call.
        if (okHttpClient != null) {
            okHttpClient.close();
        }
    }
}
