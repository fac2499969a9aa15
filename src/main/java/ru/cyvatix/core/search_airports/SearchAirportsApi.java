/*
 * Fetches places matching a name query with a GET request and parses the JSON array into PlaceData
 * objects using one Gson instance shared by all instances. The client is kept in a field so
 * closeConnection can close it from another thread while the request runs.
 */
package ru.cyvatix.core.search_airports;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.cyvatix.core.http.AsOkHttpClient;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.search_airports.object.PlaceData;
import ru.cyvatix.core.search_airports.params.SearchByNameParams;
import ru.cyvatix.core.utils.CoreDefined;

public class SearchAirportsApi {

    private AsOkHttpClient client;
    private static Gson gson = new Gson();

    public List<PlaceData> getPlacesByName(SearchByNameParams params) throws ApiException, ConnectionException {

        // The params' query string is appended directly to the base URL.
        String url = CoreDefined.getPlacesByIataUrl() + params.getUrlParams();

        client = new AsOkHttpClient.Builder().url(url).get().build();
        client.sendRequest();

        String responseBodyString = client.getResponseBodyString();
        // The body is read before the client is closed; parsing works on the string alone.
        client.close();
        return parsePlaces(responseBodyString);
    }

    private List<PlaceData> parsePlaces(String json) throws ApiException {
        List<PlaceData> placeList = null;
        try {
            Type type = new TypeToken<List<PlaceData>>() {
            }.getType();
            // Gson returns null for empty input; that case reaches the no-argument ApiException
            // below.
            placeList = gson.fromJson(json, type);
        } catch (Exception e) {
            // Any parse failure, including malformed JSON, is wrapped in an ApiException.
            throw new ApiException(e);
        }

        if (placeList != null) {
            return placeList;
        } else {
            throw new ApiException();
        }
    }

    /**
     * Closes the most recently created client and does nothing before the first request.
     */
    public void closeConnection() {
        if (client != null) {
            client.close();
        }
    }

}
