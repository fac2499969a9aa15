/*
 * Starts buy lookups, and each start cancels the previous lookup, wraps the caller's listener and
 * submits a BuyQueryRunnable to an executor. The Handler is bound to the thread that constructs
 * this object, so callbacks and finishQuery run there. On success or error the wrapper tears the
 * query down and shuts the pool down if it was created here. The last success is kept so that
 * resendBuyUrl can replay it.
 */
package ru.cyvatix.core.buy.query;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.cyvatix.core.buy.object.BuyData;
import ru.cyvatix.core.buy.params.BuyParams;
import ru.cyvatix.core.search.params.SearchParams;

public class BuyQueryTask {
    private BuyQueryRunnable queryRunnable;
    private Future<?> queryFuture;
    private ExecutorService executor;
    private Handler handler = new Handler();

    private OnBuyProcessListener listener;
    /**
     * True only when the pool was created by this class; finishQuery never shuts down an executor
     * supplied by the caller.
     */
    private boolean ownsExecutor = false;
    private BuyData buyData;

    private String source;

    public void startBuyQueryTask(BuyParams params, SearchParams searchParams, String source, ExecutorService executor, OnBuyProcessListener listener) {
        this.executor = executor;
        this.ownsExecutor = false;
        startBuyQueryTask(params, searchParams, source, listener);
    }

    public void startBuyQueryTask(BuyParams params, SearchParams searchParams, String source, OnBuyProcessListener listener) {
        // Tells the previous listener it was canceled and detaches the previous runnable before
        // the listener field is replaced.
        cancelCurrentSearch();

        this.listener = listener;
        queryRunnable = new BuyQueryRunnable(params, handler, searchParams, source, new OnBuyProcessListener() {
            @Override
            public void onSuccess(BuyData buyData, String source) {
                finishQuery();
                BuyQueryTask.this.buyData = buyData;
                BuyQueryTask.this.source = source;
                if (BuyQueryTask.this.listener != null) {
                    BuyQueryTask.this.listener.onSuccess(buyData, source);
                }
            }

            @Override
            public void onError(int errorCode) {
                finishQuery();
                if (BuyQueryTask.this.listener != null) {
                    BuyQueryTask.this.listener.onError(errorCode);
                }
            }

            @Override
            public void onCanceled() {
                finishQuery();
                if (BuyQueryTask.this.listener != null) {
                    BuyQueryTask.this.listener.onCanceled();
                }
            }
        });

        if (executor == null) {
            ownsExecutor = true;
            // Reuses any executor kept from an earlier call; a new cached pool is created only
            // when none is set.
            executor = Executors.newCachedThreadPool();
        }

        queryFuture = executor.submit(queryRunnable);
    }

    public void cancelCurrentSearch() {
        if (listener != null) {
            listener.onCanceled();
            listener = null;
        }

        cancelRunnable();
    }

    private void cancelRunnable() {
        if (queryRunnable != null) {
            queryRunnable.cancelSearch();
        }
    }

    public void resendBuyUrl() {
        if (listener != null) {
            // Replays the last successful result to the current listener; before any success,
            // buyData and source are null.
            listener.onSuccess(buyData, source);
        }
    }

    private void finishQuery() {
        // Passing false means the worker is not interrupted; it has already posted the result that
        // triggered this call.
        queryFuture.cancel(false);
        // Clears the runnable's listener, so any further posted result, such as a second error, is
        // dropped.
        cancelRunnable();
        if (ownsExecutor) {
            shutdownPool();
            executor = null;
            ownsExecutor = false;
        }
    }

    public void shutdownPool() {
        executor.shutdown();
        try {
            // Blocks the calling thread, with no practical time limit, until the submitted tasks
            // finish.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
