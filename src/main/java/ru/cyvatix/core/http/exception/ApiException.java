package ru.cyvatix.core.http.exception;

/**
 * The server's answer could not be used: an unparseable body, or a status the caller has no
 * other exception for.
 */
public class ApiException extends Exception {

    /**
     * The code this exception is reported under to an error listener's onError.
     */
    public static final int EXCEPTION_CODE = 34;

    private Integer responseCode;
    private String searchId;

    /**
     * Without a response the code and search id stay null.
     */
    public ApiException() {
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(Integer responseCode, String searchId) {
        super("Response code " + responseCode);
        this.responseCode = responseCode;
        this.searchId = searchId;
    }

    public int getExceptionCode() {
        return EXCEPTION_CODE;
    }

    /**
     * Null when no response was read.
     */
    public Integer getResponseCode() {
        return responseCode;
    }

    public String getSearchId() {
        return searchId;
    }
}
