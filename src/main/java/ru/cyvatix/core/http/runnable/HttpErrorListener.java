/*
 * Receives a failed request's exception code, HTTP status and search id.
 */
package ru.cyvatix.core.http.runnable;

public interface HttpErrorListener {

    void onError(int exceptionCode, int responseCode, String searchId);
}
