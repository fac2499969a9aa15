/*
 * Tests how SearchParams turns a search into request pairs and the checks built on them. The
 * signature is an MD5 over the token, the marker and the values in key order, joined by ':'. The
 * tests also cover the search hash kept until a route or passenger figure changes, and date
 * parsing. setUp resets MarkerManager and sets the token "tok" so signatures are predictable, and
 * md5 recomputes the expected hashes independently. roundTrip builds a full round-trip search that
 * each test then alters.
 */
package ru.cyvatix.core.search.params;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cyvatix.core.TestSupport;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.utils.CoreCyvatixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchParamsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetMarkerManager();
        MarkerManager.getInstance().setToken("tok");
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger drops leading zeros, so %032x pads the hex back to 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static SearchParams roundTrip() {
        SearchParams params = new SearchParams();
        params.setContext(RuntimeEnvironment.getApplication());
        params.setOriginIata("SVO");
        params.setDestinationIata("LED");
        params.setDepartDate("2026-12-20");
        params.setReturnDate("2026-12-23");
        params.setAdults(2);
        params.setChildren(1);
        params.setInfants(0);
        params.setTripClass(SearchParams.TRIP_CLASS_BUSINESS);
        params.setRange(5);
        params.setDirect(SearchParams.DIRECT_NONSTOP);
        params.setPreinitializeFilters(true);
        params.setLocale("en");
        return params;
    }

    /**
     * Pairs are collected into a map, so a repeated name keeps only its last value.
     */
    private static Map<String, String> sent(SearchParams params) {
        Map<String, String> sent = new HashMap<String, String>();
        for (NameValuePair pair : params.getKeyValueParams()) {
            sent.put(pair.getName(), pair.getValue());
        }
        return sent;
    }

    @Test
    public void signatureIsMd5OfTokenMarkerAndValuesInKeyOrder() throws Exception {
        CoreCyvatixUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MarkerManager.PROPERTY_MARKER, "mobile_app_abc").commit();
        SearchParams params = roundTrip();
        params.setSource("_list");

        Map<String, String> sent = sent(params);

        // adults, children, depart_date, destination_iata, direct, infants, origin_iata, range, return_date, trip_class
        assertEquals(md5("tok:mobile_app_abc_list:2:1:2026-12-20:LED:1:0:SVO:0:2026-12-23:1"), sent.get("signature"));
        // The marker sent is the saved marker with the source appended.
        assertEquals("mobile_app_abc_list", sent.get("search[marker]"));
        assertEquals("en", sent.get("locale"));
        // A copy must produce exactly the same pairs, signature included.
        assertEquals(sent, sent(params.getCopy()));
    }

    @Test
    public void oneWayPremiumEconomyWithoutMarkerIsSignedAsSent() throws Exception {
        SearchParams params = roundTrip();
        // An empty return date drops return_date from both the pairs and the signature.
        params.setReturnDate("");
        params.setTripClass(SearchParams.TRIP_CLASS_PREMIUM_ECONOMY);

        Map<String, String> sent = sent(params);

        assertFalse(sent.containsKey(SearchParams.SEARCH_PARAM_RETURN_DATE));
        assertEquals("W", sent.get(SearchParams.SEARCH_PARAM_TRIP_CLASS));
        // With no marker saved, the marker is sent empty, leaving "tok::" at the start of the
        // signed text.
        assertEquals("", sent.get("search[marker]"));
        assertEquals(md5("tok::2:1:2026-12-20:LED:1:0:SVO:0:W"), sent.get("signature"));
    }

    @Test
    public void searchHashIsKeptUntilARouteOrPassengerChanges() throws Exception {
        SearchParams params = roundTrip();
        String hash = params.generateSearchParamsHash();
        // The hash is an MD5 of passenger and class digits followed by destination, origin and the
        // two dates.
        assertEquals(md5("21010LEDSVO2026-12-202026-12-23"), hash);

        params.setDirect(SearchParams.DIRECT_STOP_OVER);
        // Changing the stop preference leaves the hash alone, while a different adult count
        // changes it.
        assertEquals(hash, params.generateSearchParamsHash());
        params.setAdults(1);
        assertNotEquals(hash, params.generateSearchParamsHash());
    }

    @Test
    public void datesAreParsedAndFormattedFromTheSearchFormat() {
        SearchParams params = roundTrip();

        // Dates are stored in year-month-day form and re-formatted with the given pattern.
        assertEquals("20.12.2026", params.getDepartDate(new SimpleDateFormat("dd.MM.yyyy")));
        assertEquals(Calendar.DECEMBER, params.getReturnCalendarObject().get(Calendar.MONTH));
        assertEquals(23, params.getReturnCalendarObject().get(Calendar.DAY_OF_MONTH));

        params.setDepartDate("20/12/2026");
        // A date in another form cannot be parsed, giving "" as text and null as an object; a null
        // return date behaves the same.
        assertEquals("", params.getDepartDate(new SimpleDateFormat("dd.MM.yyyy")));
        assertNull(params.getDepartDateObj());
        params.setReturnDate(null);
        assertNull(params.getReturnCalendarObject());
        assertEquals("", params.getReturnDate(new SimpleDateFormat("dd.MM.yyyy")));
    }
}
