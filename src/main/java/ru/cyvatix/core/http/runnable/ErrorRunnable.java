package ru.cyvatix.core.http.runnable;

/**
 * Posted to a Handler to tell the listener of an error on the handler's thread.
 */
public class ErrorRunnable implements Runnable {

    /**
     * The values are fixed at construction and handed to the listener unchanged.
     */
    private int exceptionCode;
    private int responseCode;
    private String searchId;
    private HttpErrorListener listener;

    public ErrorRunnable(int exceptionCode, int responseCode, String searchId, HttpErrorListener listener) {
        this.exceptionCode = exceptionCode;
        this.responseCode = responseCode;
        this.searchId = searchId;
        this.listener = listener;
    }

    @Override
    public void run() {
        // With no listener the error is dropped.
        if (listener != null) {
            listener.onError(exceptionCode, responseCode, searchId);
        }
    }
}
