package ru.cyvatix.core.http.exception;

/**
 * No response could be had: no connection, a timeout, or a canceled call.
 */
public class ConnectionException extends Exception {

    /**
     * Wraps the IOException that OkHttp threw, a cancel included.
     */
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
