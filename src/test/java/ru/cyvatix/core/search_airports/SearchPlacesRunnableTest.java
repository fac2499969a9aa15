/*
 * Tests a place-name search runnable against a local mock HTTP server under Robolectric. Each test
 * queues a server response, then calls findPlaces, which starts the runnable on a new thread with
 * a listener that stores its result in the shared places and errorCode fields. It then waits until
 * one of those fields changes, and the test asserts on the parsed places, the request path or the
 * reported error code.
 */
package ru.cyvatix.core.search_airports;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import ru.cyvatix.core.TestSupport;
import ru.cyvatix.core.search_airports.interfaces.OnSearchPlacesListener;
import ru.cyvatix.core.search_airports.object.PlaceData;
import ru.cyvatix.core.search_airports.params.SearchByNameParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchPlacesRunnableTest {

    private MockWebServer server;
    private List<PlaceData> places;
    private int errorCode;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Blocks until the listener has answered; null places and zero errorCode mean no answer has
     * arrived yet.
     */
    private void findPlaces(String name) throws Exception {
        SearchByNameParams params = new SearchByNameParams();
        params.setName(name);
        params.setLocale("en");
        new Thread(new SearchPlacesRunnable(params, new Handler(Looper.getMainLooper()), new OnSearchPlacesListener() {
            @Override
            public void onSuccess(List<PlaceData> result) {
                places = result;
            }

            @Override
            public void onError(int exceptionCode, int responseCode, String searchId) {
                errorCode = exceptionCode;
            }
        })).start();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return places != null || errorCode != 0;
            }
        });
    }

    @Test
    public void placesFoundByNameReachTheListener() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"code\":\"LED\",\"name\":\"Pulkovo\",\"city_name\":\"Saint Petersburg\"}]"));

        findPlaces("Saint P");

        assertEquals(1, places.size());
        assertEquals("LED", places.get(0).getCode());
        assertEquals("Saint Petersburg", places.get(0).getCityName());
        RecordedRequest request = TestSupport.nextRequest(server);
        // The space in "Saint P" must be sent as '+' in the term query parameter, followed by the
        // locale.
        assertEquals("/places?term=Saint+P&locale=en", request.getPath());
    }

    @Test
    public void failedLookUpsReachOnError() throws Exception {
        // An HTTP 500 with a non-JSON body must produce a different error code than an unreachable
        // server.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>down</html>"));
        findPlaces("x");
        assertEquals(34, errorCode);
        assertNull(places);

        // Stopping the server makes the next lookup fail at connection level.
        server.shutdown();
        // Without this reset, the wait in findPlaces would end at once on the stale code from the
        // first lookup.
        errorCode = 0;
        findPlaces("x");
        assertEquals(35, errorCode);
    }
}
