/*
 * Performs one ticket search on a worker thread and delivers the outcome through a Handler. Each
 * exception type maps to an error code that is posted as an ErrorRunnable. A successful response
 * with tickets has its airport fields filled and is posted as an EndRunnable. cancelSearch closes
 * the connection and clears the listener, and EndRunnable reads the listener only when it runs, so
 * a result that arrives after a cancel is dropped.
 */
package ru.cyvatix.core.search.searching;

import android.os.Handler;

import com.squareup.okhttp.Interceptor;

import java.io.IOException;

import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.http.exception.NoResultsFoundException;
import ru.cyvatix.core.http.exception.ServerException;
import ru.cyvatix.core.http.exception.WrongSignatureException;
import ru.cyvatix.core.http.runnable.ErrorRunnable;
import ru.cyvatix.core.search.SearchApi;
import ru.cyvatix.core.search.object.AirportData;
import ru.cyvatix.core.search.object.SearchData;
import ru.cyvatix.core.search.params.SearchParams;

public class SearchingRunnable implements Runnable {

    /**
     * Cleared by cancelSearch from another thread and read by EndRunnable on the handler thread.
     */
    private OnTicketsSearchListener listener;
    private SearchParams params;
    private SearchApi api;
    private Handler handler;
    private SearchData searchData;
    private Interceptor interceptor;

    public SearchingRunnable(SearchParams params, Interceptor interceptor, Handler handler, OnTicketsSearchListener listener) {
        this.listener = listener;
        this.params = params;
        this.handler = handler;
        this.interceptor = interceptor;
    }

    @Override
    public void run() {
        // Stored before the request starts so cancelSearch can close its connection while doSearch
        // is still running.
        api = new SearchApi();
        try {
            searchData = api.doSearch(params, interceptor);
            // Finish time is stamped in epoch milliseconds.
            searchData.setLastSearchFinishTime(System.currentTimeMillis());
        } catch (ApiException e) {
            // Only this branch records a status code; a null response code becomes the text "null"
            // through String.valueOf.
            SearchTicketsTask.setLastSearchStatusCode(String.valueOf(e.getResponseCode()));
            // An absent response code is passed as -1 and an absent search id as an empty string,
            // so ErrorRunnable never gets null there.
            handler.post(new ErrorRunnable(e.getExceptionCode(),
                    e.getResponseCode() != null ? e.getResponseCode() : -1,
                    e.getSearchId() == null ? "" : e.getSearchId(),
                    listener));
        } catch (ConnectionException e) {
            // Each failure type has a fixed code: 35 connection, 36 signature, 37 no results, 39
            // I/O, 43 server.
            handler.post(new ErrorRunnable(35, -1, "", listener));
        } catch (WrongSignatureException e) {
            handler.post(new ErrorRunnable(36,
                    e.getResponseCode() != null ? e.getResponseCode() : -1,
                    e.getSearchId() == null ? "" : e.getSearchId(),
                    listener));
        } catch (NoResultsFoundException e) {
            handler.post(new ErrorRunnable(37,
                    e.getResponseCode() != null ? e.getResponseCode() : -1,
                    e.getSearchId() == null ? "" : e.getSearchId(),
                    listener));
        } catch (IOException e) {
            handler.post(new ErrorRunnable(39, -1, "", listener));
        } catch (ServerException e) {
            handler.post(new ErrorRunnable(43,
                    e.getResponseCode() != null ? e.getResponseCode() : -1,
                    e.getSearchId() == null ? "" : e.getSearchId(),
                    listener));
        }
        // After a caught exception the error is already posted and searchData is still null.
        if (searchData == null) {
            return;
        }
        // A response with no tickets collection is reported as no results (37), not as success.
        if (searchData.getTickets() != null) {
            fillEmptyAirportFields(searchData);
            handler.post(new EndRunnable(searchData));
        } else {
            handler.post(new ErrorRunnable(37, -1, "", listener));
        }
    }

    /**
     * Replaces null airport entries with AirportData objects whose city, country and name are all
     * empty, and turns any null city, country or name on existing entries into an empty string, so
     * consumers never see null there.
     */
    private void fillEmptyAirportFields(SearchData data) {

        // For example, a code mapped to null is replaced by an AirportData with all three fields
        // empty, and an entry with only a null city gets an empty city.
        for (String airportCode : data.getAirports().keySet()) {
            AirportData airport = data.getAirports().get(airportCode);

            if (airport == null) {
                airport = new AirportData();
                airport.setCity("");
                airport.setCountry("");
                airport.setName("");
                data.getAirports().put(airportCode, airport);
                airport = data.getAirports().get(airportCode);
            }
            if (airport.getCity() == null) {
                airport.setCity("");
            }
            if (airport.getCountry() == null) {
                airport.setCountry("");
            }
            if (airport.getName() == null) {
                airport.setName("");
            }
        }

    }

    /**
     * Closes the API connection if a request has started and clears the listener, so a pending
     * EndRunnable delivers nothing.
     */
    public void cancelSearch() {
        if (api != null) {
            api.closeConnection();
        }
        listener = null;
    }

    /**
     * Reads the outer listener when it runs, not when it is posted, so a cancel between posting
     * and running drops the result.
     */
    public class EndRunnable implements Runnable {

        private final SearchData data;

        public EndRunnable(SearchData data) {
            this.data = data;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onSuccess(data);
            }
        }

    }
}
