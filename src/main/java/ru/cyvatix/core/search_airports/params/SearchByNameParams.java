/*
 * Builds the place lookup's query string from the typed name and a locale that defaults to the
 * device language.
 */
package ru.cyvatix.core.search_airports.params;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import ru.cyvatix.core.http.HttpUtils;
import ru.cyvatix.core.http.api.ApiParams;
import ru.cyvatix.core.locale.LocaleUtil;

/**
 * The name typed by the user, and the locale the places' names are wanted in.
 */
public class SearchByNameParams extends ApiParams {

    private String name;
    private String locale;

    public SearchByNameParams() {
        locale = LocaleUtil.getLocale();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * addParam leaves out null values: name "S" with locale "en" gives "?term=S&locale=en", and
     * with no name just "?locale=en".
     */
    public String getUrlParams() {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        addParam(paramList, "term", name);
        addParam(paramList, "locale", locale);
        return HttpUtils.convertParamsToUrl(paramList);
    }
}
