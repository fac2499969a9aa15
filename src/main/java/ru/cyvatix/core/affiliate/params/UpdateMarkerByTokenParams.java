package ru.cyvatix.core.affiliate.params;

/**
 * The token that the updated marker is asked for by.
 */
public class UpdateMarkerByTokenParams {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
