/*
 * Checked exception for a 403 answer, carrying the status and the search id; SearchApi tests for
 * 403 before any other status.
 */
package ru.cyvatix.core.http.exception;

/**
 * The server refused the request's signature (403).
 */
public class WrongSignatureException extends Exception {

    private Integer responseCode;
    private String searchId;

    public WrongSignatureException(Integer responseCode, String searchId) {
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
