/*
 * Runs one place-name search on a worker thread and posts either an error or the results to the
 * given Handler. An ApiException keeps its own exception code, while a connection failure uses 35.
 * On success it posts a PlacesSuccessRunnable, which checks the listener only when it runs, so
 * calling cancelSearch before delivery suppresses the result.
 */
package ru.cyvatix.core.search_airports;

import android.os.Handler;

import java.util.List;

import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.http.runnable.ErrorRunnable;
import ru.cyvatix.core.search_airports.interfaces.OnSearchPlacesListener;
import ru.cyvatix.core.search_airports.object.PlaceData;
import ru.cyvatix.core.search_airports.params.SearchByNameParams;

public class SearchPlacesRunnable implements Runnable {

    private OnSearchPlacesListener listener;
    private SearchByNameParams params;
    private SearchAirportsApi api;
    private Handler handler;
    private List<PlaceData> places;

    public SearchPlacesRunnable(SearchByNameParams params, Handler handler, OnSearchPlacesListener listener) {
        this.params = params;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {

        // Stored before the request so cancelSearch can close its connection.
        api = new SearchAirportsApi();

        try {

            places = api.getPlacesByName(params);

        } catch (ApiException e) {
            // A missing response code becomes -1 and a missing search id becomes an empty string.
            handler.post(new ErrorRunnable(e.getExceptionCode(),
                    e.getResponseCode() == null ? -1 : e.getResponseCode(),
                    e.getSearchId() == null ? "" : e.getSearchId(),
                    listener));
        } catch (ConnectionException e) {
            handler.post(new ErrorRunnable(35, -1, "", listener));
        }

        // places stays null after an exception, so an error and a success are never both posted.
        // getPlacesByName never returns null, so every normal return posts a success.
        if (places != null) {
            handler.post(new PlacesSuccessRunnable(places));
        }
    }

    public void cancelSearch() {
        if (api != null) {
            api.closeConnection();
        }
        // Clearing the listener makes a pending PlacesSuccessRunnable deliver nothing.
        listener = null;
    }

    class PlacesSuccessRunnable implements Runnable {

        private final List<PlaceData> places;

        public PlacesSuccessRunnable(List<PlaceData> places) {
            this.places = places;
        }

        @Override
        public void run() {
            // The listener is null after cancelSearch, in which case the results are dropped.
            if (listener != null) {
                listener.onSuccess(places);
            }
        }

    }


}
