/*
 * Runs the library end to end as an app would: it fills the manifest meta-data and API address,
 * fetches the affiliate marker, looks up places by name, searches round-trip tickets between the
 * first two places found, and asks for the booking link of the cheapest ticket at its cheapest
 * gate. Each step starts asynchronous work whose listener writes the shared result field, and
 * await then idles the main looper until that field is set. Every step reads the previous step's
 * output, so the steps must keep this order. A String result other than "received" counts as an
 * error and ends the run.
 */
package ru.cyvatix.core.example;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.cyvatix.core.affiliate.params.AffiliateParams;
import ru.cyvatix.core.buy.object.BuyData;
import ru.cyvatix.core.buy.params.BuyParams;
import ru.cyvatix.core.buy.query.BuyQueryTask;
import ru.cyvatix.core.buy.query.OnBuyProcessListener;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.marker.OnMarkerReceivedListener;
import ru.cyvatix.core.search.object.FlightData;
import ru.cyvatix.core.search.object.SearchData;
import ru.cyvatix.core.search.object.TicketData;
import ru.cyvatix.core.search.params.SearchParams;
import ru.cyvatix.core.search.searching.OnTicketsSearchListener;
import ru.cyvatix.core.search.searching.SearchTicketsTask;
import ru.cyvatix.core.search_airports.SearchPlacesRunnable;
import ru.cyvatix.core.search_airports.interfaces.OnSearchPlacesListener;
import ru.cyvatix.core.search_airports.object.PlaceData;
import ru.cyvatix.core.search_airports.params.SearchByNameParams;
import ru.cyvatix.core.utils.CoreDefined;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the library, run under Robolectric as its host against the API server that
 * the system property cyvatix.api names (the stand-in in stubs/). See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * Written by whichever listener answers the current step; await clears it first, so it never
     * holds an earlier step's answer.
     */
    private Object result;

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();

        // The app's manifest: <meta-data> with its partner token and marker.
        Bundle metaData = new Bundle();
        // The token comes from the cyvatix.token system property and is null when that property is
        // unset.
        metaData.putString("ru.cyvatix.api_token", System.getProperty("cyvatix.token"));
        metaData.putString("ru.cyvatix.marker", "12345");
        // The Robolectric shadow exposes the package's mutable info, so library code that reads
        // the app's meta-data finds these values as if the manifest declared them; this is done
        // before any library call.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        // Every CoreDefined URL is this base plus a path, so it must be set before the first
        // request; an unset property makes each URL start with "null".
        CoreDefined.setApiUrl(System.getProperty("cyvatix.api"));
        CoreDefined.setHost("example.app");

        // Only onMarkerReceived gives a result, and "received" is the one String that await
        // accepts as success; onMarkerReceivedFirstTime leaves result null.
        MarkerManager.getInstance().setOnMarkerReceivedListener(new OnMarkerReceivedListener() {
            @Override
            public void onMarkerReceived() {
                result = "received";
            }

            @Override
            public void onMarkerReceivedFirstTime() {
            }
        });
        MarkerManager.getInstance().init(context, new AffiliateParams());
        // Returns once "received" is set, or throws after 30 seconds.
        await();
        System.out.println("marker: " + MarkerManager.getInstance().getAffiliateMarker(context));

        SearchByNameParams byName = new SearchByNameParams();
        // The query becomes "?term=S&locale=" plus the device language, since SearchByNameParams
        // fills the locale in its constructor.
        byName.setName("S");
        // The lookup runs on its own thread; its listener gets a Handler on the main looper, which
        // await idles on this thread.
        new Thread(new SearchPlacesRunnable(byName, new Handler(Looper.getMainLooper()), new OnSearchPlacesListener() {
            @Override
            public void onSuccess(List<PlaceData> places) {
                result = places;
            }

            @Override
            public void onError(int exceptionCode, int responseCode, String searchId) {
                result = "places: error " + exceptionCode;
            }
        })).start();
        // An error would have set a String and await would have thrown, so a returned value here
        // is the list.
        @SuppressWarnings("unchecked")
        List<PlaceData> places = (List<PlaceData>) await();
        System.out.println("places for \"S\":");
        for (PlaceData place : places) {
            System.out.println("  " + place.getCode() + "  " + place.getName() + ", " + place.getCityName());
        }

        SimpleDateFormat format = new SimpleDateFormat(SearchParams.SEARCH_PARAMS_DATE_FORMAT);
        Calendar day = Calendar.getInstance();
        // Calendar.add carries over month and year ends, so the departure is always seven days
        // from today.
        day.add(Calendar.DAY_OF_MONTH, 7);
        final SearchParams searchParams = new SearchParams();
        searchParams.setContext(context);
        // At least two places are needed: with fewer, get(1) throws IndexOutOfBoundsException.
        searchParams.setOriginIata(places.get(0).getCode());
        searchParams.setDestinationIata(places.get(1).getCode());
        searchParams.setDepartDate(format.format(day.getTime()));
        // The return is three days after departure, ten days from today.
        day.add(Calendar.DAY_OF_MONTH, 3);
        searchParams.setReturnDate(format.format(day.getTime()));
        searchParams.setAdults(1);
        searchParams.setChildren(0);
        searchParams.setInfants(0);
        searchParams.setTripClass(SearchParams.TRIP_CLASS_ECONOMY);
        searchParams.setRange(SearchParams.RANGE_EXACT);
        searchParams.setDirect(SearchParams.DIRECT_STOP_OVER);
        searchParams.setPreinitializeFilters(false);
        searchParams.setEnableApiAuth(true);
        System.out.println("tickets " + searchParams.getOriginIata() + " -> " + searchParams.getDestinationIata()
                + " on " + searchParams.getDepartDate() + ", back on " + searchParams.getReturnDate() + ":");
        // Progress is ignored; a cancel or an error writes a String, so await throws with that
        // text.
        new SearchTicketsTask().startTicketsSearch(searchParams, null, 1, new OnTicketsSearchListener() {
            @Override
            public void onSuccess(SearchData data) {
                result = data;
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onCanceled() {
                result = "search: canceled";
            }

            @Override
            public void onError(int exceptionCode, int responseCode, String searchId) {
                result = "search: error " + exceptionCode + ", response " + responseCode;
            }
        });
        SearchData searchData = (SearchData) await();
        TicketData cheapest = null;
        for (TicketData ticket : searchData.getTickets()) {
            System.out.println("  " + ticket.getTotal() + "  " + route(ticket.getDirectFlights()) + " / "
                    + route(ticket.getReturnFlights()) + "  " + ticket.getDurationInMinutes() + " min");
            // Strict less-than keeps the first of equal totals: for totals 300, 250, 250 the
            // second ticket wins.
            if (cheapest == null || ticket.getTotal() < cheapest.getTotal()) {
                cheapest = ticket;
            }
        }

        String gate = null;
        for (Map.Entry<String, Double> price : cheapest.getNativePrices().entrySet()) {
            // Picks the gate with the lowest native price by looking up the current best's price
            // each time; for {a: 120.0, b: 95.5} the result is b, and on a tie the entry iterated
            // first stays.
            if (gate == null || price.getValue() < cheapest.getNativePrices().get(gate)) {
                gate = price.getKey();
            }
        }
        BuyParams buyParams = new BuyParams();
        buyParams.setContext(context);
        buyParams.setSearchId(searchData.getSearchId());
        // String.valueOf turns whatever the order-URL map holds for the chosen gate into text.
        buyParams.setOrderUrl(String.valueOf(cheapest.getOrderUrls().get(gate)));
        buyParams.setUniqueness(true);
        // onCanceled leaves result null, so a cancel makes await time out after 30 seconds.
        new BuyQueryTask().startBuyQueryTask(buyParams, searchParams, "example", new OnBuyProcessListener() {
            @Override
            public void onSuccess(BuyData buyData, String source) {
                result = buyData;
            }

            @Override
            public void onError(int errorCode) {
                result = "booking link: error " + errorCode;
            }

            @Override
            public void onCanceled() {
            }
        });
        BuyData buyData = (BuyData) await();
        System.out.println("booking link of the cheapest, " + cheapest.getTotal() + " at "
                + searchData.getGateById(gate).getLabel() + ": " + buyData.getMethod() + " " + buyData.getUrl());
    }

    /**
     * Starts from the first flight's origin and appends each destination, so flights A to B and B
     * to C print "A-B-C"; an empty list throws at get(0).
     */
    private static String route(List<FlightData> flights) {
        StringBuilder sb = new StringBuilder(flights.get(0).getOrigin());
        for (FlightData flight : flights) {
            sb.append("-").append(flight.getDestination());
        }
        return sb.toString();
    }

    /**
     * Runs the main looper, as an app's would run, until a listener gives a result; an error
     * ends the example.
     */
    private Object await() throws InterruptedException {
        // Cleared so the previous step's answer is not read as this one's.
        result = null;
        // 600 rounds of 50 ms give the 30-second limit named in the message; each round idles the
        // main looper so callbacks posted to it run here.
        for (int i = 0; i < 600 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means no answer in time; any String but "received" is a listener's error text and
        // becomes the exception message.
        if (result == null || result instanceof String && !"received".equals(result)) {
            throw new IllegalStateException(result == null ? "no answer in 30 s" : (String) result);
        }
        return result;
    }
}
