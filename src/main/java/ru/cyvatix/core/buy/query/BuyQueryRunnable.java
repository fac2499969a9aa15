/*
 * Runs one buy lookup on a worker thread and hands the outcome back through the Handler, so
 * listener callbacks run on the handler's thread. run calls BuyApi.getBuyData and posts either an
 * EndRunnable or an ErrorRunnable. cancelSearch, called from another thread, closes the connection
 * and clears the listener that both inner runnables read when they execute.
 */
package ru.cyvatix.core.buy.query;

import android.os.Handler;

import ru.cyvatix.core.buy.BuyApi;
import ru.cyvatix.core.buy.object.BuyData;
import ru.cyvatix.core.buy.params.BuyParams;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.search.params.SearchParams;

public class BuyQueryRunnable implements Runnable {

    /**
     * Volatile because run assigns it on the worker thread while cancelSearch reads it from the
     * caller's thread.
     */
    private volatile BuyApi buyApi;

    private SearchParams searchParams;
    private BuyParams buyParams;
    private OnBuyProcessListener listener;
    private BuyData buyData;
    private Handler handler;
    private String source;

    public BuyQueryRunnable(BuyParams params, Handler handler, SearchParams searchParams, String source, OnBuyProcessListener listener) {
        this.buyParams = params;
        this.handler = handler;
        this.searchParams = searchParams;
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        buyApi = new BuyApi();

        try {
            buyData = buyApi.getBuyData(buyParams, searchParams);
        } catch (ApiException e) {
            handler.post(new ErrorRunnable(ApiException.EXCEPTION_CODE));
        } catch (ConnectionException e) {
            handler.post(new ErrorRunnable(35));
        }

        // A failed fetch leaves buyData null, so this check also posts code 45 after the error
        // code posted above. A non-empty error text gives 45 as well.
        if (buyData == null || (buyData.getError() != null && !buyData.getError().equals(""))) {
            handler.post(new ErrorRunnable(45));
        } else {
            handler.post(new EndRunnable(buyData, source));
        }
    }

    /**
     * Nulling the listener makes already-posted End or Error runnables do nothing.
     */
    public void cancelSearch() {
        if (buyApi != null) {
            buyApi.closeConnection();
        }
        listener = null;
    }

    /**
     * Both result runnables are inner classes, so run reads the outer listener when it executes
     * rather than when it was posted.
     */
    public class EndRunnable implements Runnable {
        private BuyData buyData;
        private String source;

        public EndRunnable(BuyData buyData, String source) {
            this.buyData = buyData;
            this.source = source;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onSuccess(buyData, source);
            }
        }
    }

    public class ErrorRunnable implements Runnable {

        private int errorCode;

        public ErrorRunnable(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onError(errorCode);
            }
        }
    }
}
