package ru.cyvatix.core.http.api;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Base of the request params: holds the Context the request is made for and adds key-value
 * pairs, leaving out the null ones.
 */
public class ApiParams {

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null value is left out, so its key is absent from the query rather than sent empty.
     */
    protected void addParam(List<NameValuePair> params, String key, String value) {
        if (value != null) {
            params.add(new BasicNameValuePair(key, value));
        }
    }
}
