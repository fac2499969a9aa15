/*
 * Checks the figures TicketData derives from a search answer parsed by Gson: transfer counts,
 * durations, stop-over minimum and maximum, rating, totals and price. It also checks that writing
 * a ticket to a Parcel and reading it back through CREATOR keeps them. SEARCH holds one round trip
 * with a stop on the way out and one nonstop one-way. withStopOf rewrites the stop length in the
 * JSON to vary the rating. SearchData's gate and airport lookups are checked against the same
 * answer.
 */
package ru.cyvatix.core.search.object;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TicketDataTest {

    // SVO 06:15-07:50 KZN, 110 minutes' stop, KZN 09:40-12:00 LED; back LED 10:00-11:25 SVO
    private static final String SEARCH = "{\"search_id\":\"s1\","
            + "\"airports\":{\"KZN\":{\"name\":\"Kazan\",\"city\":\"Kazan\"}},"
            + "\"gates_info\":[{\"id\":\"201\",\"label\":\"Skyfare\"},{\"id\":\"202\",\"label\":\"TicketBay\"}],"
            + "\"tickets\":[{\"total\":4400.5,\"native_prices\":{\"201\":4400.5},\"order_urls\":{\"201\":7},\"main_airline\":\"VW\","
            + "\"direct_flights\":["
            + "{\"origin\":\"SVO\",\"destination\":\"KZN\",\"departure\":1797747300,\"arrival\":1797753000,\"duration\":95,\"delay\":0,\"airline\":\"VW\",\"number\":\"220\"},"
            + "{\"origin\":\"KZN\",\"destination\":\"LED\",\"departure\":1797759600,\"arrival\":1797768000,\"duration\":140,\"delay\":110,\"airline\":\"VW\",\"number\":\"221\"}],"
            + "\"return_flights\":["
            + "{\"origin\":\"LED\",\"destination\":\"SVO\",\"departure\":1798020000,\"arrival\":1798025100,\"duration\":85,\"airline\":\"NA\",\"number\":\"102\"}]},"
            + "{\"total\":4200,\"native_prices\":{\"202\":4200},\"order_urls\":{\"202\":8},"
            + "\"direct_flights\":["
            + "{\"origin\":\"SVO\",\"destination\":\"LED\",\"departure\":1797751800,\"arrival\":1797756900,\"duration\":85,\"airline\":\"NA\",\"number\":\"101\"}]}]}";

    private static SearchData search() {
        return new Gson().fromJson(SEARCH, SearchData.class);
    }

    private static TicketData withStopOf(int minutes) {
        // Only the second outward leg carries "delay":110, so the replace changes just that stop.
        return new Gson().fromJson(SEARCH.replace("\"delay\":110", "\"delay\":" + minutes), SearchData.class).getTickets().get(0);
    }

    @Test
    public void ticketWithAStopHasItsFiguresAndSurvivesAParcel() {
        TicketData ticket = search().getTickets().get(0);
        // The filtered total is what getPrice reports (4400), while getTotal gives 4401 from the
        // raw 4400.5.
        ticket.setTotalWithFilters(4400.0);

        Parcel parcel = Parcel.obtain();
        ticket.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TicketData copy = TicketData.CREATOR.createFromParcel(parcel);

        for (TicketData t : new TicketData[]{ticket, copy}) {
            assertEquals(1, t.getTransferCount());
            assertEquals(0, t.getReturnTransferCount());
            // Outward duration sums leg durations and the stop: 95 + 110 + 140 = 345.
            assertEquals(95 + 110 + 140, t.getDirectDurationInMinutes());
            // The whole trip adds the 85-minute return leg: 345 + 85 = 430.
            assertEquals(345 + 85, t.getDurationInMinutes());
            // With a single stop, the minimum and maximum stop-over are both 110.
            assertEquals(110, (int) t.getDirectMinAndMaxStopOverDurationInMinutes().get(TicketData.MIN));
            assertEquals(110, (int) t.getDirectMinAndMaxStopOverDurationInMinutes().get(TicketData.MAX));
            assertEquals("SVO", t.getOriginIata());
            assertEquals("LED", t.getDestinationIata());
            assertEquals(1798025100L, (long) t.getReturnArrival());
            assertEquals(4401, (int) t.getTotal());
            assertEquals(4400, t.getPrice());
            assertEquals(7, (int) t.getOrderUrls().get("201"));
            assertEquals("VW", t.getMainAirline());
        }
        // The id built from the parcelled copy must match the original's, so every field it uses
        // must survive the parcel.
        assertEquals(ticket.generateId(1, 0, 0), copy.generateId(1, 0, 0));
        assertEquals(Integer.valueOf(110), copy.getDirectFlights().get(1).getDelay());
    }

    @Test
    public void oneWayTicketHasNoReturnFiguresAndParcelsBackAsOneWay() {
        // straight from a search: no filtered total yet
        TicketData ticket = search().getTickets().get(1);

        Parcel parcel = Parcel.obtain();
        ticket.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TicketData copy = TicketData.CREATOR.createFromParcel(parcel);

        assertTrue(copy.withoutReturn());
        assertEquals(0, copy.getTransferCount());
        assertEquals(85, copy.getDurationInMinutes());
        // With no stop, the minimum stays at Integer.MAX_VALUE, and a ticket with no return has no
        // return stop-over map at all.
        assertEquals(Integer.MAX_VALUE, (int) copy.getDirectMinAndMaxStopOverDurationInMinutes().get(TicketData.MIN));
        assertNull(copy.getReturnMinAndMaxStopOverDurationInMinutes());
        assertTrue(copy.isCorrect(false));
        // The same one-way ticket passes isCorrect(false) but fails isCorrect(true).
        assertFalse(copy.isCorrect(true));
    }

    @Test
    public void ratingWeighsDurationAndPriceAndPenalisesShortStops() {
        TicketData withStop = withStopOf(110);
        TicketData direct = search().getTickets().get(1);

        // (345 + 85) / 85 minutes times 4401 / 4200
        assertEquals(430.0 / 85 * 4401 / 4200, withStop.getRating(direct), 1e-4);
        // A ticket rated against itself scores exactly 1.
        assertEquals(1.0, direct.getRating(direct), 1e-9);

        // A 45-minute stop gives 95 + 45 + 140 + 85 = 365 minutes and adds 2 on top of the
        // duration-times-price ratio.
        assertEquals(2 + 365.0 / 85 * 4401 / 4200, withStopOf(45).getRating(direct), 1e-4);
        // The first argument of generateId changes the id.
        assertNotEquals(withStop.generateId(1, 0, 0), withStop.generateId(2, 0, 0));
    }

    @Test
    public void searchLooksUpGatesAirportsAndMissingEntries() {
        SearchData data = search();
        TicketData ticket = data.getTickets().get(0);

        assertEquals("TicketBay", data.getGateById("202").getLabel());
        assertNull(data.getGateById("999"));
        assertEquals("Kazan", data.getCityNameByIata("KZN"));
        // SEARCH carries no cache time, so 15 comes from SearchData itself.
        assertEquals(15, (int) data.getSearchCacheTime());

        HashMap<String, AirportData> airports = new HashMap<String, AirportData>();
        // Every airport on the ticket is added (SVO, KZN and LED, three in all); only KZN is found
        // in the search's airports, so SVO maps to null.
        ticket.addMissingAirportsToHashMap(airports, data.getAirports());
        assertEquals(3, airports.size());
        assertEquals("Kazan", airports.get("KZN").getName());
        assertTrue(airports.containsKey("SVO") && airports.get("SVO") == null);
    }
}
