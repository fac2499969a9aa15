package ru.cyvatix.core.buy.object;

/**
 * The booking link of a ticket: its url and HTTP method, or the server's error text.
 */
public class BuyData {

    private String url;
    private String method;
    private String error;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getError() {
        return error;
    }
}
