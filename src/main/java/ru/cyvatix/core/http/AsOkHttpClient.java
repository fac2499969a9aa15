package ru.cyvatix.core.http;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.utils.Log;

/**
 * One request over OkHttp. close may be called from another thread to cancel a running call.
 */
public class AsOkHttpClient {

    /**
     * Content type for a form-encoded POST body.
     */
    public static final MediaType WWW_FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private final OkHttpClient client;
    private final Request request;
    /**
     * volatile because close reads it on another thread while sendRequest sets it.
     */
    private volatile Call call;
    /**
     * Set only by a successful sendRequest. The response getters need that to have happened first.
     */
    private Response response;

    private AsOkHttpClient(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Any failure to get a response, a cancel by close included, becomes a ConnectionException.
     */
    public void sendRequest() throws ConnectionException {
        // A new Call for each send. A close before this point has no call to cancel.
        call = client.newCall(request);
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Returns null when the body cannot be read.
     */
    public String getResponseBodyString() {
        try {
            // An OkHttp body can be read only once.
            return response.body().string();
        } catch (IOException e) {
            Log.e("apiDebug", "Failed to read response body: " + e.getMessage());
            return null;
        }
    }

    public int getResponseCode() {
        return response.code();
    }

    /**
     * Cancels the call, which also ends a read running on another thread; a body already read
     * with getResponseBodyString is closed by then.
     */
    public void close() {
        if (call != null) {
            call.cancel();
        }
    }

    public static class Builder {
        /**
         * Each builder has its own client, so an interceptor added here applies to this request
         * alone.
         */
        private final OkHttpClient client = new OkHttpClient();
        private final Request.Builder requestBuilder = new Request.Builder();

        public Builder url(String url) {
            requestBuilder.url(url);
            return this;
        }

        public Builder get() {
            requestBuilder.get();
            return this;
        }

        public Builder post(String body, MediaType mediaType) {
            requestBuilder.post(RequestBody.create(mediaType, body));
            return this;
        }

        public Builder addHeader(String name, String value) {
            requestBuilder.addHeader(name, value);
            return this;
        }

        /**
         * A null interceptor is left out.
         */
        public Builder interceptor(Interceptor interceptor) {
            if (interceptor != null) {
                client.interceptors().add(interceptor);
            }
            return this;
        }

        public AsOkHttpClient build() {
            return new AsOkHttpClient(client, requestBuilder.build());
        }
    }
}
