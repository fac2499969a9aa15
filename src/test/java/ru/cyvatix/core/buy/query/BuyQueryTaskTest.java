/*
 * Exercises BuyQueryTask against a MockWebServer: each test enqueues canned answers, starts a
 * query, and pumps the main looper through TestSupport.idleUntil until the listener has appended a
 * line to results. setUp resets the MarkerManager singleton and saves a hardcoded marker, so the
 * request path carries a known marker. The listener turns every callback into one string. Whole
 * callback sequences can then be compared as one list, including the onCanceled that a new start
 * sends first. A single task instance is reused within each test, which the resend and replacement
 * cases rely on.
 */
package ru.cyvatix.core.buy.query;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.cyvatix.core.TestSupport;
import ru.cyvatix.core.affiliate.object.MarkerData;
import ru.cyvatix.core.buy.object.BuyData;
import ru.cyvatix.core.buy.params.BuyParams;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.search.params.SearchParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyQueryTaskTest {

    /**
     * A well-formed booking answer with a url and a method; onSuccess turns it into "GET <url>
     * <source>".
     */
    private static final String LINK = "{\"url\":\"https://gate.example/book?id=7\",\"method\":\"GET\"}";

    private MockWebServer server;
    private final List<String> results = new ArrayList<String>();
    private final BuyQueryTask task = new BuyQueryTask();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetMarkerManager();
        server = TestSupport.startServer();
        MarkerData marker = new MarkerData();
        marker.setMarker("12345.mobile_app_a&b");
        MarkerManager.getInstance().saveHardcodedMarker(marker, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Each callback becomes one entry in results, so the order of entries is the order the task
     * called the listener.
     */
    private final OnBuyProcessListener listener = new OnBuyProcessListener() {
        @Override
        public void onSuccess(BuyData buyData, String source) {
            results.add(buyData.getMethod() + " " + buyData.getUrl() + " " + source);
        }

        @Override
        public void onError(int errorCode) {
            results.add("error " + errorCode);
        }

        @Override
        public void onCanceled() {
            results.add("canceled");
        }
    };

    private static BuyParams buyParams() {
        BuyParams params = new BuyParams();
        params.setContext(RuntimeEnvironment.getApplication());
        params.setSearchId("s1");
        params.setOrderUrl("7");
        // Uniqueness set to true shows up in the request path as unique=1.
        params.setUniqueness(true);
        return params;
    }

    private static SearchParams searchParams() {
        SearchParams searchParams = new SearchParams();
        searchParams.setSource("/app");
        return searchParams;
    }

    private String query(String source) throws Exception {
        task.startBuyQueryTask(buyParams(), searchParams(), source, listener);
        // A start first tells the listener it replaces onCanceled, so count from here.
        final int before = results.size();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > before;
            }
        });
        // The newest entry is the callback that ended this query, since the start's own onCanceled
        // was already counted in before.
        return results.get(results.size() - 1);
    }

    @Test
    public void bookingLinkReachesOnSuccessAndIsResent() throws Exception {
        server.enqueue(new MockResponse().setBody(LINK));

        assertEquals("GET https://gate.example/book?id=7 list", query("list"));
        // The path is built from search id s1 and order url 7. The marker and the search source
        // "/app" are encoded as one value, so '&' becomes %26 and '/' becomes %2F.
        assertEquals("/searches/s1/order_urls/7?marker=12345.mobile_app_a%26b%2Fapp&unique=1", TestSupport.nextRequest(server).getPath());

        // The next line reads the result with no idling, so resendBuyUrl calls onSuccess again
        // right away, with the same link and the source "list".
        task.resendBuyUrl();
        assertEquals("GET https://gate.example/book?id=7 list", results.get(1));
    }

    @Test
    public void anUnusableAnswerOrNoConnectionReachesOnErrorOnce() throws Exception {
        // Four unusable answers: one with an error field, one with no method, one with an empty
        // url and one that is not JSON. Each must end in error 34.
        server.enqueue(new MockResponse().setBody("{\"error\":\"expired\",\"url\":\"https://gate.example\",\"method\":\"GET\"}"));
        server.enqueue(new MockResponse().setBody("{\"url\":\"https://gate.example\"}"));
        server.enqueue(new MockResponse().setBody("{\"method\":\"GET\",\"url\":\"\"}"));
        server.enqueue(new MockResponse().setBody("<html>"));

        assertEquals("error 34", query("a"));
        assertEquals("error 34", query("a"));
        assertEquals("error 34", query("a"));
        assertEquals("error 34", query("a"));
        // With the server down the connection fails, which the test expects to surface as error 35
        // instead of 34.
        server.shutdown();
        assertEquals("error 35", query("a"));
        // Sleeping and then draining the main looper lets any late callback land, so the full list
        // proves each query reported exactly once.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 34, canceled, error 34, canceled, error 34, canceled, error 34, canceled, error 35]", results.toString());
    }

    @Test
    public void oneTaskRunsTwoQueriesInTurn() throws Exception {
        server.enqueue(new MockResponse().setBody(LINK));
        server.enqueue(new MockResponse().setBody(LINK));

        assertEquals("GET https://gate.example/book?id=7 first", query("first"));
        assertEquals("GET https://gate.example/book?id=7 second", query("second"));
    }

    @Test
    public void aQueryStartedBeforeTheLastOneRanReplacesItAndLeavesTheCallersExecutorRunning() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(LINK));
        }
        // The executor's only thread blocks on this gate, so the "queued" query cannot run until
        // countDown.
        final CountDownLatch gate = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return gate.await(10, TimeUnit.SECONDS);
            }
        });

        task.startBuyQueryTask(buyParams(), searchParams(), "own pool", listener);
        task.startBuyQueryTask(buyParams(), searchParams(), "queued", executor, listener);
        // Each start cancels the query before it, giving two canceled entries; only "last" goes on
        // to onSuccess.
        task.startBuyQueryTask(buyParams(), searchParams(), "last", listener);
        gate.countDown();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 3;
            }
        });

        assertEquals("[canceled, canceled, GET https://gate.example/book?id=7 last]", results.toString());
        // The task must leave a caller-supplied executor running; shutting it down is the caller's
        // job.
        assertFalse(executor.isShutdown());
        executor.shutdown();
    }
}
