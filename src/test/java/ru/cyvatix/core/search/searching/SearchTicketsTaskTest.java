/*
 * Tests SearchTicketsTask end to end against a MockWebServer. A search starts with params and a
 * step count, progress arrives through onProgressUpdate, and one of onSuccess, onError or
 * onCanceled ends it. The listener stores each ending in results, writing errors as
 * "exception/response/searchId", so tests compare plain strings. search() pumps the main looper
 * until a new entry appears and returns the first entry added by that start. The tests cover
 * failure codes, cancellation, reusing one task, and runs on a caller-supplied executor.
 */
package ru.cyvatix.core.search.searching;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.cyvatix.core.TestSupport;
import ru.cyvatix.core.search.object.SearchData;
import ru.cyvatix.core.search.params.SearchParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTicketsTaskTest {

    /**
     * The LED airport is null and SVO has no city, so the test can check how missing fields are
     * filled.
     */
    static final String SEARCH = "{\"search_id\":\"s1\",\"airports\":{\"SVO\":{\"name\":\"Sheremetyevo\"},\"LED\":null},"
            + "\"tickets\":[{\"total\":4200,\"native_prices\":{\"201\":4200},\"order_urls\":{\"201\":7},"
            + "\"direct_flights\":[{\"origin\":\"SVO\",\"destination\":\"LED\",\"departure\":1797751800,"
            + "\"arrival\":1797756900,\"duration\":85,\"airline\":\"NA\",\"number\":\"101\"}]}]}";

    private MockWebServer server;
    private final List<Object> results = new ArrayList<Object>();
    private int progress;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetMarkerManager();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static SearchParams searchParams() {
        SearchParams params = new SearchParams();
        params.setContext(RuntimeEnvironment.getApplication());
        params.setOriginIata("SVO");
        params.setDestinationIata("LED");
        params.setDepartDate("2026-12-20");
        params.setAdults(1);
        params.setChildren(0);
        params.setInfants(0);
        params.setRange(0);
        params.setPreinitializeFilters(false);
        params.setLocale("de");
        return params;
    }

    private final OnTicketsSearchListener listener = new OnTicketsSearchListener() {
        @Override
        public void onSuccess(SearchData data) {
            results.add(data);
        }

        @Override
        public void onProgressUpdate(int value) {
            progress = value;
        }

        @Override
        public void onCanceled() {
            results.add("canceled");
        }

        @Override
        public void onError(int exceptionCode, int responseCode, String searchId) {
            results.add(exceptionCode + "/" + responseCode + "/" + searchId);
        }
    };

    private void startSearch(SearchTicketsTask task, int totalSteps) {
        task.startTicketsSearch(searchParams(), null, totalSteps, listener);
    }

    private Object search(SearchTicketsTask task, int totalSteps) throws Exception {
        final int before = results.size();
        startSearch(task, totalSteps);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > before;
            }
        });
        // The entry at before is the first one this start produced, not whatever came after it.
        return results.get(before);
    }

    @Test
    public void searchReportsProgressThenTicketsWithAirportFieldsFilled() throws Exception {
        // The delayed body gives the task time to report progress before the answer arrives.
        server.enqueue(new MockResponse().setBody(SEARCH).setBodyDelay(300, TimeUnit.MILLISECONDS));

        SearchData data = (SearchData) search(new SearchTicketsTask(), 1);

        assertTrue(progress > 0);
        assertEquals(4200, (int) data.getTickets().get(0).getTotal());
        // Missing airport fields come back as "", even for an airport whose entry was null.
        assertEquals("", data.getAirportByIata("SVO").getCity());
        assertEquals("", data.getAirportNameByIata("LED"));
        RecordedRequest request = TestSupport.nextRequest(server);
        // The query string begins with the range parameter, with its brackets percent-encoded.
        assertTrue(request.getPath().startsWith("/searches?search%5Bparams_attributes%5D%5Brange%5D=0&"));
        // The locale is sent as Accept-Language.
        assertEquals("de", request.getHeader("Accept-Language"));
        assertTrue(request.getHeader("Client-Device-Info").contains("\"type\":\"search\""));
    }

    @Test
    public void eachFailureReachesOnErrorWithItsCode() throws Exception {
        // Each canned answer is used by one search below, in order, and pairs with one expected
        // code: a 403 that carries a search id, a 502, an empty ticket list, no tickets field, a
        // non-JSON body, a 404, and a connection dropped mid-body.
        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"search_id\":\"s2\"}"));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("Bad gateway"));
        server.enqueue(new MockResponse().setBody("{\"search_id\":\"s3\",\"tickets\":[]}"));
        server.enqueue(new MockResponse().setBody("{\"search_id\":\"s4\"}"));
        server.enqueue(new MockResponse().setBody("tickets: none"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        server.enqueue(new MockResponse().setBody(SEARCH).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));

        assertEquals("36/403/s2", search(new SearchTicketsTask(), 0));
        assertEquals("43/502/", search(new SearchTicketsTask(), 0));
        assertEquals("37/200/s3", search(new SearchTicketsTask(), 0));
        // With no tickets field, the expected response code is -1 although the server answered
        // 200.
        assertEquals("37/-1/", search(new SearchTicketsTask(), 0));
        assertEquals("34/200/", search(new SearchTicketsTask(), 0));
        assertEquals("34/404/", search(new SearchTicketsTask(), 0));
        assertEquals("39/-1/", search(new SearchTicketsTask(), 0));
        server.shutdown();
        // With the server down, no connection can be made, giving 35 with response code -1.
        assertEquals("35/-1/", search(new SearchTicketsTask(), 0));
    }

    @Test
    public void cancelTellsOnCanceledAndDropsTheResult() throws Exception {
        server.enqueue(new MockResponse().setBody(SEARCH).setBodyDelay(500, TimeUnit.MILLISECONDS));
        SearchTicketsTask task = new SearchTicketsTask();
        startSearch(task, 0);
        // Waiting for the request to reach the server makes sure cancel hits a search already in
        // flight.
        TestSupport.nextRequest(server);

        task.cancelCurrentSearch();
        // A second cancel must not add another entry.
        task.cancelCurrentSearch();
        // 800 ms outlasts the 500 ms delay, so a late answer would have landed if it were still
        // delivered.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[canceled]", results.toString());
    }

    @Test
    public void oneTaskRunsTwoSearchesInTurn() throws Exception {
        server.enqueue(new MockResponse().setBody(SEARCH));
        server.enqueue(new MockResponse().setBody(SEARCH));
        SearchTicketsTask task = new SearchTicketsTask();

        assertTrue(search(task, 0) instanceof SearchData);
        assertTrue(search(task, 0) instanceof SearchData);
    }

    @Test
    public void aFailedSearchOnTheCallersExecutorEndsItsThreadCleanlyAndLeavesTheExecutorRunning() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setResponseCode(502));
        final List<Throwable> failures = new Vector<Throwable>();
        // submit is wrapped so a RuntimeException thrown on a worker thread is recorded in
        // failures instead of being lost in the Future.
        ExecutorService executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public Future<?> submit(final Runnable task) {
                return super.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            failures.add(e);
                        }
                    }
                });
            }
        };
        SearchTicketsTask task = new SearchTicketsTask();

        startSearch(task, 0);
        // This second start replaces the first, which reports canceled; only the second gets its
        // 502 through as error 43.
        task.startTicketsSearch(searchParams(), null, 0, executor, listener);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 2;
            }
        });

        assertEquals("[canceled, 43/502/]", results.toString());
        assertFalse(executor.isShutdown());
        executor.shutdown();
        // Terminating within the timeout shows the task left no thread of the executor stuck.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals("[]", failures.toString());
    }
}
