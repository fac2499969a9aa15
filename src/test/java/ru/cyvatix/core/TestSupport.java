package ru.cyvatix.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.utils.CoreDefined;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's part (manifest meta-data, the API address) and a wait that
 * runs the paused main looper.
 */
public class TestSupport {

    /**
     * MarkerManager is a process-wide singleton: each test starts from a new one.
     */
    public static void resetMarkerManager() throws Exception {
        // Looks up the private static field by its name "instance". Renaming that field breaks
        // this.
        Field instance = MarkerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A server on loopback that CoreDefined's URLs point at.
     */
    public static MockWebServer startServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        CoreDefined.setApiUrl(url.substring(0, url.length() - 1));
        CoreDefined.setHost("test.app");
        return server;
    }

    /**
     * The next request the server got; fails after ten seconds rather than waiting for ever.
     */
    public static RecordedRequest nextRequest(MockWebServer server) throws InterruptedException {
        // takeRequest returns null on timeout, which the assert turns into a failure.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    public static void setMetaData(Context context, String token, String marker) {
        Bundle metaData = new Bundle();
        metaData.putString("ru.cyvatix.api_token", token);
        metaData.putString("ru.cyvatix.marker", marker);
        // Robolectric's own package info for the app, changed in place.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /**
     * Runs what worker threads post to the main looper until the condition holds; fails after
     * ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from the start.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted callbacks run before the check, so a result they set is seen in the same
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met at the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // A short pause lets worker threads post their results.
            Thread.sleep(20);
        }
    }
}
