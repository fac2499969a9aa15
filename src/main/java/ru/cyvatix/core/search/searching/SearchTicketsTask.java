/*
 * Runs one ticket search at a time by submitting a real search runnable and a timed progress
 * runnable to a thread pool, with both reporting back through a Handler. The caller's listener is
 * wrapped so that any terminal callback first tears down the search, then informs the caller once
 * and forgets it. If no pool is supplied, the task creates one and owns it, and shuts that pool
 * down when the search ends. Starting a new search cancels the previous one first.
 */
package ru.cyvatix.core.search.searching;

import android.os.Handler;

import com.squareup.okhttp.Interceptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.cyvatix.core.search.object.SearchData;
import ru.cyvatix.core.search.params.SearchParams;

public class SearchTicketsTask {

    /**
     * Shared by every instance, and written only by SearchingRunnable when the API reports an
     * error.
     */
    private static String lastSearchStatusCode;
    /**
     * A no-argument Handler binds to the looper of the thread constructing this task, so every
     * posted callback runs on that thread.
     */
    private Handler handler = new Handler();
    private OnTicketsSearchListener listener;
    private SearchingRunnable searchingRunnable;
    private UpdateProgressRunnable updateProgressRunnable;
    private ExecutorService executorService;
    /**
     * True only while the pool was created by this task; only an owned pool is shut down when a
     * search ends.
     */
    private boolean ownsPool = false;
    private Future<?> searchFuture;
    private Future<?> progressFuture;

    /**
     * Uses the caller's pool; ownsPool stays false, so finishing a search never shuts this pool
     * down.
     */
    public void startTicketsSearch(SearchParams params, Interceptor interceptor, int totalSteps,
                                   ExecutorService executorService, OnTicketsSearchListener listener) {
        this.executorService = executorService;
        this.ownsPool = false;
        startTicketsSearch(params, interceptor, totalSteps, listener);
    }

    public void startTicketsSearch(SearchParams params, Interceptor interceptor, int totalSteps,
                                   OnTicketsSearchListener listener) {
        // Any running search is cancelled and its listener told onCanceled before the new listener
        // replaces it.
        cancelCurrentSearch();
        this.listener = listener;
        // The search runnable reports through this wrapper: success, cancel and error each finish
        // the search, then clear the caller's listener, so later terminal callbacks are dropped.
        searchingRunnable = new SearchingRunnable(params, interceptor, handler, new OnTicketsSearchListener() {
            @Override
            public void onSuccess(SearchData data) {
                finishSearch();
                if (SearchTicketsTask.this.listener != null) {
                    SearchTicketsTask.this.listener.onSuccess(data);
                    SearchTicketsTask.this.listener = null;
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                // Progress is forwarded without clearing the listener.
                if (SearchTicketsTask.this.listener != null) {
                    SearchTicketsTask.this.listener.onProgressUpdate(progress);
                }
            }

            @Override
            public void onCanceled() {
                finishSearch();
                if (SearchTicketsTask.this.listener != null) {
                    SearchTicketsTask.this.listener.onCanceled();
                    SearchTicketsTask.this.listener = null;
                }
            }

            @Override
            public void onError(int exceptionCode, int responseCode, String searchId) {
                finishSearch();
                if (SearchTicketsTask.this.listener != null) {
                    SearchTicketsTask.this.listener.onError(exceptionCode, responseCode, searchId);
                    SearchTicketsTask.this.listener = null;
                }
            }
        });
        // When no pool was supplied, a cached pool is created and marked as owned.
        if (executorService == null) {
            ownsPool = true;
            executorService = Executors.newCachedThreadPool();
        }
        // The progress runnable gets the caller's listener directly, not the wrapper, so its ticks
        // stop only when cancelRunnables clears that runnable's own reference.
        updateProgressRunnable = new UpdateProgressRunnable(totalSteps, this.listener, handler);
        // Both runnables run side by side; progress is a timed animation with no link to the
        // request's real state.
        searchFuture = executorService.submit(searchingRunnable);
        progressFuture = executorService.submit(updateProgressRunnable);
    }

    /**
     * Tells the current listener about the cancel itself, then clears both runnables' listener
     * references so no late result or tick is delivered.
     */
    public void cancelCurrentSearch() {
        if (listener != null) {
            listener.onCanceled();
            listener = null;
        }
        cancelRunnables();
    }

    private void cancelRunnables() {
        if (searchingRunnable != null) {
            searchingRunnable.cancelSearch();
        }

        if (updateProgressRunnable != null) {
            updateProgressRunnable.cancelSearch();
        }
    }

    /**
     * Called from a terminal callback on the handler thread. Futures are cancelled without
     * interrupting, and the runnables are flagged first so the progress loop exits and an owned
     * pool's shutdown can complete.
     */
    private void finishSearch() {
        searchFuture.cancel(false);
        progressFuture.cancel(false);
        cancelRunnables();
        // A pool created here is dropped once shut down, so a later start on this task makes a
        // new one.
        if (ownsPool) {
            shutdownPool();
            executorService = null;
            ownsPool = false;
        }
    }

    /**
     * Static, so the value is the last one set by any search in the process.
     */
    public static void setLastSearchStatusCode(String statusCode) {
        lastSearchStatusCode = statusCode;
    }

    public static String getLastTicketsSearchStatusCode() {
        return lastSearchStatusCode;
    }

    /**
     * Refuses new tasks, then blocks with no practical time limit until submitted tasks end; an
     * interrupt while waiting is re-flagged on the thread.
     */
    public void shutdownPool() {
        executorService.shutdown();
        try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
