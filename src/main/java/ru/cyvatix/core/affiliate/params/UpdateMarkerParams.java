package ru.cyvatix.core.affiliate.params;

/**
 * The referrer postback: the install referrer, and the marker's id as its token.
 */
public class UpdateMarkerParams {

    private String referrer;
    private String token;

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
