/*
 * Checked exception for a 5xx answer, carrying the status and the search id, which SearchApi
 * leaves null when the body was no search.
 */
package ru.cyvatix.core.http.exception;

/**
 * The server failed (5xx).
 */
public class ServerException extends Exception {

    private Integer responseCode;
    private String searchId;

    public ServerException(Integer responseCode, String searchId) {
        super("Response code " + responseCode);
        this.responseCode = responseCode;
        this.searchId = searchId;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getSearchId() {
        return searchId;
    }
}
