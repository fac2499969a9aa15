/*
 * Tests MarkerManager, the singleton that fetches, stores and composes the affiliate marker, and
 * AffiliateApi's referrer postback, against a MockWebServer. The stored marker lives in the
 * CoreCyvatixUtils preferences, while the referrer and the need-update flag live in the default
 * SharedPreferences. The helper methods read both directly to check what the manager wrote. Each
 * test resets the singleton first, since leftover state would change which requests go out.
 * Background work is awaited either by pumping the looper in idleUntil, or by sleeping and then
 * counting requests to show nothing more was sent.
 */
package ru.cyvatix.core.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ru.cyvatix.core.TestSupport;
import ru.cyvatix.core.affiliate.AffiliateApi;
import ru.cyvatix.core.affiliate.object.MarkerData;
import ru.cyvatix.core.affiliate.params.AffiliateParams;
import ru.cyvatix.core.search.params.SearchParams;
import ru.cyvatix.core.utils.CoreCyvatixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MarkerManagerTest {

    private MockWebServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private MarkerManager manager;
    /**
     * Counts onMarkerReceived calls; receivedFirstTime counts onMarkerReceivedFirstTime calls.
     */
    private int received;
    private int receivedFirstTime;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetMarkerManager();
        manager = MarkerManager.getInstance();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private SharedPreferences markerPreferences() {
        return CoreCyvatixUtils.getPreferences(context);
    }

    private SharedPreferences referrerPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String marker() {
        return markerPreferences().getString(MarkerManager.PROPERTY_MARKER, null);
    }

    private int updateAttempts() {
        return markerPreferences().getInt(MarkerManager.PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT, 0);
    }

    @Test
    public void initFetchesTheMarkerOnceStoresItAndTellsTheListener() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"marker\":\"mobile_app_abc\"}"));
        // The token comes from application metadata set here, as the later getToken assertion
        // shows.
        TestSupport.setMetaData(context, "tok", null);
        manager.setOnMarkerReceivedListener(new OnMarkerReceivedListener() {
            @Override
            public void onMarkerReceived() {
                received++;
            }

            @Override
            public void onMarkerReceivedFirstTime() {
                receivedFirstTime++;
            }
        });

        // With no stored marker, init sends one POST /marker and stores the marker from the
        // answer.
        manager.init(context, new AffiliateParams());
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received == 1;
            }
        });

        assertEquals(1, receivedFirstTime);
        assertEquals("tok", manager.getToken());
        assertEquals("mobile_app_abc", marker());
        assertEquals("mobile_app_abc", manager.getAffiliateMarker(context));
        RecordedRequest request = TestSupport.nextRequest(server);
        assertEquals("POST /marker HTTP/1.1", request.getRequestLine());
        // The body is form-encoded, with the install time's '+' and ':' percent-encoded, followed
        // by device, version and host fields.
        assertTrue(request.getBody().readUtf8().matches("installed_at=\\d{4}-\\d\\d-\\d\\d%2B\\d\\d%3A\\d\\d%3A\\d\\d"
                + "&device=[^&]+&version=[^&]+&host=test.app"));

        // A fresh singleton must read the stored marker back. After the sleep, a request count of
        // one shows init does not fetch again once a marker is stored.
        TestSupport.resetMarkerManager();
        MarkerManager.getInstance().init(context, new AffiliateParams());
        assertEquals("mobile_app_abc", MarkerManager.getInstance().getAffiliateMarker(context));
        Thread.sleep(200);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void referrerPostbackClearsItsFlagOnlyWhenAccepted() throws Exception {
        markerPreferences().edit().putString(MarkerManager.PROPERTY_MARKER, "mobile_app_abc").commit();
        referrerPreferences().edit().putString(MarkerManager.PREF_REFERRER, "ref&utm=1")
                .putBoolean(MarkerManager.PREF_NEED_UPDATE_MARKER, true).commit();
        // The first postback is answered with 404, so the flag must survive it.
        server.enqueue(new MockResponse().setResponseCode(404));

        manager.getAffiliateMarker(context);
        // The token abc matches the tail of the stored marker, and the referrer is sent only up to
        // its '&'.
        assertEquals("/marker/referrer?token=abc&referrer=ref", TestSupport.nextRequest(server).getPath());
        Thread.sleep(300);
        assertTrue(referrerPreferences().getBoolean(MarkerManager.PREF_NEED_UPDATE_MARKER, false));

        server.enqueue(new MockResponse());
        // Each poll calls getAffiliateMarker again, which retries the postback until the default
        // 200 answer clears the flag.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                manager.getAffiliateMarker(context);
                return !referrerPreferences().getBoolean(MarkerManager.PREF_NEED_UPDATE_MARKER, true);
            }
        });
    }

    @Test
    public void markerIsBuiltFromTheSavedOneTheReferrerAndTheSource() {
        // With nothing saved and no hardcoded marker, the result is null.
        assertNull(manager.getAffiliateMarker(context));
        markerPreferences().edit().putString(MarkerManager.PROPERTY_MARKER, "mobile_app.abc").commit();
        referrerPreferences().edit().putString(MarkerManager.PREF_REFERRER, "ref&utm=1").commit();
        // The referrer's text before '&' comes first, and the saved marker follows with its '.'
        // turned to '_'. The assertion pins the exact joined form.
        assertEquals("ref..mobile_app_abc", manager.getAffiliateMarker(context));

        // resetMarker drops the composed value, so the next call builds it again from the current
        // preferences.
        manager.resetMarker();
        referrerPreferences().edit().putString(MarkerManager.PREF_REFERRER, "a.b").commit();
        assertEquals("a.b.mobile_app_abc", manager.getAffiliateMarker(context));

        manager.resetMarker();
        referrerPreferences().edit().remove(MarkerManager.PREF_REFERRER).commit();
        // With no referrer, the saved marker is returned as stored, dot included.
        assertEquals("mobile_app.abc", manager.getAffiliateMarker(context));

        SearchParams params = new SearchParams();
        assertEquals("mobile_app.abc", manager.getMarkerWithSource(context, params));
        params.setSource("_list");
        // The source is appended as given; with no source set, nothing is added.
        assertEquals("mobile_app.abc_list", manager.getMarkerWithSource(context, params));

        MarkerData hardcoded = new MarkerData();
        hardcoded.setMarker("777");
        manager.saveHardcodedMarker(hardcoded, context);
        // A hardcoded marker takes precedence over the composed one.
        assertEquals("777", manager.getAffiliateMarker(context));
    }

    @Test
    public void updateByTokenCountsFailedAttemptsAndStopsAfterAnUpdate() throws Exception {
        markerPreferences().edit().putString(MarkerManager.PROPERTY_MARKER, "12345.mobile_app_abc").commit();
        manager.init(context, new AffiliateParams());
        // The token md5 is taken from the stored marker, here "abc" from "12345.mobile_app_abc".
        assertEquals("abc", manager.getTokenMd5());
        server.enqueue(new MockResponse().setBody("{\"marker\":\"12345.mobile_app_abc\"}"));
        server.enqueue(new MockResponse().setBody("{\"marker\":\"ref.mobile_app_abc\"}"));

        // After a search start and the tracker's init, the first answer repeats the stored marker,
        // and the test waits for the attempt counter to reach 1.
        manager.onSearchStarted(context);
        manager.onMarketingTrackerInitFinished(context);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateAttempts() == 1;
            }
        });
        // The update request puts the token md5 in the path.
        assertEquals("/marker/abc", TestSupport.nextRequest(server).getPath());

        manager.onSearchStarted(context);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // written after the marker
                return updateAttempts() == MarkerManager.ATTEMPTS_TO_UPDATE_MARKER;
            }
        });
        assertEquals("ref.mobile_app_abc", marker());
        // Once the counter is at ATTEMPTS_TO_UPDATE_MARKER, no further fetch is needed: the next
        // search start sends nothing, leaving the count at two.
        assertFalse(manager.needToRetrieveUpdatedMarker(context));
        manager.onSearchStarted(context);
        Thread.sleep(200);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void referrerPostbackSucceedsOnlyFor200And304() {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(304));
        server.enqueue(new MockResponse().setResponseCode(404));
        AffiliateApi api = new AffiliateApi();

        // A default 200 and then a 304 both count as accepted.
        assertTrue(api.updateMarker("ref", "abc", context));
        assertTrue(api.updateMarker("ref", "abc", context));
        assertFalse(api.updateMarker("ref", "abc", context));
        // A null token fails without a request, which is why the server sees only three.
        assertFalse(api.updateMarker("ref", null, context));
        assertEquals(3, server.getRequestCount());
    }
}
