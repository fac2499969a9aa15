/*
 * Talks to the affiliate backend over HTTP in three ways. getMarker posts form-encoded install
 * details and parses a MarkerData from the reply. updateMarkerByToken fetches one with a GET keyed
 * by token, and updateMarker sends a plain request and reports only success or failure. Both
 * parsing paths share parseResponseString, so they fail the same way on bad JSON. Each
 * AsOkHttpClient is built, sent, read and closed within one call, so no connection state is kept
 * between calls.
 */
package ru.cyvatix.core.affiliate;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.cyvatix.core.affiliate.object.MarkerData;
import ru.cyvatix.core.affiliate.params.AffiliateParams;
import ru.cyvatix.core.affiliate.params.UpdateMarkerByTokenParams;
import ru.cyvatix.core.http.AsOkHttpClient;
import ru.cyvatix.core.http.HttpUtils;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.utils.CoreDefined;
import ru.cyvatix.core.utils.Log;

public class AffiliateApi {

    public MarkerData getMarker(AffiliateParams params) throws ApiException, ConnectionException {
        String url = CoreDefined.getAffiliateMarkerUrl();

        Log.w("apiDebug", url);

        // The params are flattened into a form string, and getKeyValueParams may itself throw
        // ApiException.
        AsOkHttpClient asOkHttpClient = new AsOkHttpClient.Builder()
                .post(HttpUtils.convertParamsToString(params.getKeyValueParams()), AsOkHttpClient.WWW_FORM)
                .url(url)
                .build();

        asOkHttpClient.sendRequest();
        String responseString = asOkHttpClient.getResponseBodyString();
        asOkHttpClient.close();

        return parseResponseString(responseString);
    }

    public MarkerData parseResponseString(String response) throws ApiException {
        MarkerData markerData;
        try {
            markerData = new Gson().fromJson(response, MarkerData.class);
        } catch (Exception e) {
            // Any Gson failure, such as malformed JSON, is rethrown as ApiException, so callers
            // handle a single error type.
            throw new ApiException(e);
        }

        // Gson returns null for an empty or null body, so an empty reply ends here rather than
        // producing an empty MarkerData.
        if (markerData == null)
            throw new ApiException();

        Log.d("apiDebug", markerData.getMarker());
        return markerData;
    }

    public boolean updateMarker(String referrer, String token, Context context) {
        if (token == null || referrer == null) {
            return false;
        }
        URL url = null;
        try {
            // The template placeholders are replaced with the raw token and referrer, without URL
            // encoding.
            String urlStr = CoreDefined.getUpdateMarkerUrl().replace("<token>", token).replace("<referrer>", referrer);
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.e("apiDebug", "MalformedURLException while updating marker");
        }
        if (url == null)
            return false;

        HttpURLConnection urlConnection = null;
        try {
            // openConnection does not contact the server; the request is actually made by the
            // getResponseCode call below.
            urlConnection = (HttpURLConnection) url.openConnection();

        } catch (IOException e) {
            return false;
        }

        if (urlConnection == null)
            return false;

        try {
            // Only 200 and 304 count as success; any other status, including other 2xx codes,
            // returns false.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    public MarkerData updateMarkerByToken(UpdateMarkerByTokenParams markerParams) throws ApiException, ConnectionException {
        // A missing token yields null rather than an exception, so callers must null-check the
        // result.
        if (markerParams.getToken() == null) {
            return null;
        }

        String url = CoreDefined.getMarkerByTokenUrl().replace("{token}", markerParams.getToken());

        AsOkHttpClient asOkHttpClient = new AsOkHttpClient.Builder()
                .get()
                .url(url)
                .build();

        asOkHttpClient.sendRequest();
        String responseString = asOkHttpClient.getResponseBodyString();
        asOkHttpClient.close();
        return parseResponseString(responseString);
    }
}
