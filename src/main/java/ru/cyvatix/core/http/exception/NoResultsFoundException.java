/*
 * Checked exception for a search answered with an empty ticket list, carrying the HTTP status and
 * the search id so the caller can report both.
 */
package ru.cyvatix.core.http.exception;

/**
 * The search answered with an empty ticket list.
 */
public class NoResultsFoundException extends Exception {

    private Integer responseCode;
    private String searchId;

    public NoResultsFoundException(Integer responseCode, String searchId) {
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
