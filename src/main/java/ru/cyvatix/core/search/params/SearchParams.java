/*
 * Holds the parameters of a route search (origin and destination codes, dates, passenger counts,
 * cabin class, stop mode, range) and turns them into request data: a name/value list, a URL query,
 * a map, an MD5 signature and a cached MD5 search hash. Setters for every field that feeds the
 * hash clear the cached searchHash, so generateSearchParamsHash recomputes it on its next call.
 * The signature is rebuilt on each request from the MarkerManager token, the marker and the
 * parameter values sorted by key name. Dates are stored as yyyy-MM-dd text and parsed on demand
 * into Date, Calendar or another format.
 */
package ru.cyvatix.core.search.params;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.NameValuePair;

import ru.cyvatix.core.http.HttpUtils;
import ru.cyvatix.core.http.api.ApiParams;
import ru.cyvatix.core.http.utils.CoreDateUtils;
import ru.cyvatix.core.locale.LocaleUtil;
import ru.cyvatix.core.marker.MarkerManager;
import ru.cyvatix.core.utils.CoreDefined;

public class SearchParams extends ApiParams {
    public static final int DIRECT_STOP_OVER = 0;
    public static final int DIRECT_NONSTOP = 1;
    public static final int RANGE_EXACT = 0;
    public static final String ACCEPT_LANGUAGE_KEY = "Accept-Language";
    public static final String SEARCH_PARAM_TRIP_CLASS = "search[params_attributes][trip_class]";
    public static final String SEARCH_PARAM_RETURN_DATE = "search[params_attributes][return_date]";
    public static final String SEARCH_PARAM_ORIGIN_NAME = "search[params_attributes][origin_iata]";
    public static final String SEARCH_PARAM_INFANTS = "search[params_attributes][infants]";
    public static final String SEARCH_PARAM_DESTINATION_NAME = "search[params_attributes][destination_iata]";
    public static final String SEARCH_PARAM_DEPART_DATE = "search[params_attributes][depart_date]";
    public static final String SEARCH_PARAM_CHILDREN = "search[params_attributes][children]";
    public static final String SEARCH_PARAM_ADULTS = "search[params_attributes][adults]";
    public static final int TRIP_CLASS_ECONOMY = 0;
    public static final int TRIP_CLASS_BUSINESS = 1;
    /**
     * A negative class code that getTripClassString sends as the letter below instead of a number.
     */
    public static final int TRIP_CLASS_PREMIUM_ECONOMY = -1;
    public static final String TRIP_CLASS_PREMIUM_ECONOMY_VALUE = "W";
    /**
     * Pattern for the stored departDate and returnDate strings and for parsing them back into
     * dates.
     */
    public static final String SEARCH_PARAMS_DATE_FORMAT = "yyyy-MM-dd";
    private Integer adults;
    private Boolean preinitializeFilters;
    private Integer children;
    private Integer infants;
    private Integer tripClass;
    private Integer range;
    private Integer direct;
    private String originIata;
    private String destinationIata;
    private String departDate;
    private String returnDate;
    private Boolean enableApiAuth;
    /**
     * Cached result of generateSearchParamsHash; null or empty means it must be computed again.
     */
    private String searchHash;
    private String source;
    /**
     * Starts as LocaleUtil's locale at construction and is sent as the locale request parameter.
     */
    private String locale;

    public SearchParams() {
        locale = LocaleUtil.getLocale();
    }

    public Integer getRange() {
        return range;
    }

    /**
     * Calls toString on range, so range must be set before any request data or the signature is
     * built, since all of them call this.
     */
    public String getRangeString() {
        return range.toString();
    }

    public void setRange(final Integer range) {
        searchHash = null;
        this.range = range;
        this.range = RANGE_EXACT;
    }

    public String getOriginIata() {
        return originIata;
    }

    public void setOriginIata(final String originIata) {
        searchHash = null;
        this.originIata = originIata;
    }

    public String getDestinationIata() {
        return destinationIata;
    }

    public void setDestinationIata(final String destinationIata) {
        searchHash = null;
        this.destinationIata = destinationIata;
    }

    public Integer getDirect() {
        return direct;
    }

    /**
     * String.valueOf turns an unset direct into the text "null" rather than a null reference; the
     * other count getters below behave the same way.
     */
    public String getDirectString() {
        return String.valueOf(direct);
    }

    public void setDirect(final Integer direct) {
        this.direct = direct;
    }

    public Integer getTripClass() {
        return tripClass;
    }

    /**
     * Also writes the field: an unset class is stored as economy the first time it is read.
     * Premium economy (-1) becomes "W" and any other code its number, so business (1) gives "1".
     */
    public String getTripClassString() {
        if (tripClass == null) {
            tripClass = TRIP_CLASS_ECONOMY;
        }
        return tripClass == TRIP_CLASS_PREMIUM_ECONOMY ? TRIP_CLASS_PREMIUM_ECONOMY_VALUE : String.valueOf(tripClass);
    }

    public void setTripClass(final Integer tripClass) {
        searchHash = null;
        this.tripClass = tripClass;
    }

    public String getDepartDate() {
        searchHash = null;
        return departDate;
    }

    public void setDepartDate(final String departDate) {
        searchHash = null;
        this.departDate = departDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(final String returnDate) {
        searchHash = null;
        // Empty text is stored as null, so both mean no return leg and the return date is left out
        // of the search hash and the signature.
        if (returnDate == null || returnDate.isEmpty()) {
            this.returnDate = null;
        } else {
            this.returnDate = returnDate;
        }
    }

    public Integer getInfants() {
        return infants;
    }

    public String getInfantsString() {
        return String.valueOf(infants);
    }

    public void setInfants(final Integer infants) {
        searchHash = null;
        this.infants = infants;
    }

    public String getChildrenString() {
        return String.valueOf(children);
    }

    public Integer getChildren() {
        return children;
    }

    public void setChildren(final Integer children) {
        searchHash = null;
        this.children = children;
    }

    public Integer getAdults() {
        return adults;
    }

    public String getAdultsString() {
        return String.valueOf(adults);
    }

    public void setAdults(final Integer adults) {
        searchHash = null;
        this.adults = adults;
    }

    public Boolean getPreinitializeFilters() {
        return preinitializeFilters;
    }

    /**
     * Calls toString, so preinitializeFilters must be set before getKeyValueParams or getHashMap
     * runs.
     */
    public String getPreinitializeFiltersString() {
        return preinitializeFilters.toString();
    }

    public void setPreinitializeFilters(final Boolean preinitializeFilters) {
        this.preinitializeFilters = preinitializeFilters;
    }

    public Boolean getEnableApiAuth() {
        return enableApiAuth;
    }

    public String getEnableApiAuthString() {
        return String.valueOf(enableApiAuth);
    }

    public void setEnableApiAuth(final Boolean enableApiAuth) {
        this.enableApiAuth = enableApiAuth;
    }

    /**
     * Collects the values keyed by request parameter name, then builds
     * token:marker:value:value:... in ascending key order and hashes it. The order is adults,
     * children, depart_date, destination_iata, direct, infants, origin_iata, range, return_date,
     * trip_class, so token T with no marker, 1 adult, 0 children, direct 1, 0 infants, range 0,
     * class 0 and no return gives T::1:0:depart:destination:1:0:origin:0:0.
     */
    private String buildSignatureBase() {
        StringBuilder sb = new StringBuilder();
        Map<String, String> signatureParams = new TreeMap<String, String>();
        if (getRangeString() != null) {
            signatureParams.put("search[params_attributes][range]", getRangeString());
        }
        if (getOriginIata() != null) {
            signatureParams.put(SEARCH_PARAM_ORIGIN_NAME, getOriginIata());
        }
        if (getDestinationIata() != null) {
            signatureParams.put(SEARCH_PARAM_DESTINATION_NAME, getDestinationIata());
        }
        if (getDirectString() != null) {
            signatureParams.put("search[params_attributes][direct]", getDirectString());
        }
        if (getTripClassString() != null) {
            signatureParams.put(SEARCH_PARAM_TRIP_CLASS, getTripClassString());
        }
        if (getDepartDate() != null) {
            signatureParams.put(SEARCH_PARAM_DEPART_DATE, getDepartDate());
        }
        if (getReturnDate() != null) {
            signatureParams.put(SEARCH_PARAM_RETURN_DATE, getReturnDate());
        }
        if (getInfantsString() != null) {
            signatureParams.put(SEARCH_PARAM_INFANTS, getInfantsString());
        }
        if (getChildrenString() != null) {
            signatureParams.put(SEARCH_PARAM_CHILDREN, getChildrenString());
        }
        if (getAdultsString() != null) {
            signatureParams.put(SEARCH_PARAM_ADULTS, getAdultsString());
        }

        sb.append(MarkerManager.getInstance().getToken()).append(":");
        String marker = MarkerManager.getInstance().getMarkerWithSource(getContext(), this);
        // A null or empty marker leaves this section blank, giving two colons in a row after the
        // token.
        if (marker != null && marker.length() != 0) {
            sb.append(marker);
        }
        sb.append(":");
        // Copying the keys into a TreeSet keeps the same ascending order the TreeMap already has.
        SortedSet<String> keys = new TreeSet<String>(signatureParams.keySet());
        for (String key : keys) {
            sb.append(signatureParams.get(key)).append(":");
        }

        // Drops the colon the loop leaves after the last value before hashing.
        return Md5Util.md5(sb.substring(0, sb.length() - 1));
    }

    /**
     * Produces hash which is MD5(adults+children+infants+tripclass+range+destination+origin+departdate[+returndate]).
     * If hash already exists, returns previously created hash.
     *
     * @return search params hash.
     */
    public String generateSearchParamsHash() {
        if (searchHash != null && !searchHash.equals("")) {
            return searchHash;
        }
        // The counts are unboxed by Integer.toString, so adults, children, infants, tripClass and
        // range must all be non-null. The parts are joined without separators, for example 1
        // adult, 0 children, 0 infants, class 0, range 0 give "10000" followed by destination,
        // origin and depart date.
        String stringBase = Integer.toString(adults) + Integer.toString(children) + Integer.toString(infants) + Integer.toString(tripClass) + Integer.toString(range) + destinationIata + originIata + departDate;
        if (returnDate != null) {
            stringBase += returnDate;
        }
        try {
            // If hashing throws, the stack trace is printed and searchHash keeps its old null or
            // empty value, which is then returned.
            this.searchHash = Md5Util.md5(stringBase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchHash;
    }

    private String getSignature() {
        return buildSignatureBase();
    }

    /**
     * Encodes the same list getKeyValueParams builds, so the query carries a freshly computed
     * signature.
     */
    public String getUrlParams() {
        List<NameValuePair> paramList = getKeyValueParams();
        return HttpUtils.convertParamsToUrl(paramList);
    }

    /**
     * Builds the full request list from the current field values; the signature is computed at
     * call time, so any change made before this call is signed.
     */
    public List<NameValuePair> getKeyValueParams() {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        addParam(paramList, "search[params_attributes][range]", getRangeString());
        addParam(paramList, SEARCH_PARAM_ORIGIN_NAME, getOriginIata());
        addParam(paramList, SEARCH_PARAM_DESTINATION_NAME, getDestinationIata());
        addParam(paramList, SEARCH_PARAM_TRIP_CLASS, getTripClassString());
        addParam(paramList, "search[params_attributes][direct]", getDirectString());
        addParam(paramList, SEARCH_PARAM_DEPART_DATE, getDepartDate());
        addParam(paramList, SEARCH_PARAM_RETURN_DATE, getReturnDate());
        addParam(paramList, SEARCH_PARAM_INFANTS, getInfantsString());
        addParam(paramList, SEARCH_PARAM_CHILDREN, getChildrenString());
        addParam(paramList, SEARCH_PARAM_ADULTS, getAdultsString());
        addParam(paramList, "search[preinitialize_filters]", getPreinitializeFiltersString());
        addParam(paramList, "enable_api_auth", getEnableApiAuthString());
        addParam(paramList, "signature", getSignature());
        addParam(paramList, "search[host]", CoreDefined.getHost());
        addParam(paramList, "locale", locale);

        // The marker is fetched again here, separately from the signature; a null marker is sent
        // as an empty value so the key is always present.
        String marker = MarkerManager.getInstance().getMarkerWithSource(getContext(), this);
        if (marker != null) {
            addParam(paramList, "search[marker]", marker);
        } else {
            addParam(paramList, "search[marker]", "");
        }

        return paramList;
    }

    public String getDepartDate(SimpleDateFormat dateFormat) {
        return formatDate(dateFormat, departDate);
    }

    public Date getDepartDateObj() {
        return CoreDateUtils.parseDateString(departDate, SEARCH_PARAMS_DATE_FORMAT);
    }

    public Date getReturnDateObj() {
        return CoreDateUtils.parseDateString(returnDate, SEARCH_PARAMS_DATE_FORMAT);
    }

    public String getReturnDate(SimpleDateFormat dateFormat) {
        return formatDate(dateFormat, returnDate);
    }

    /**
     * The stored date must be yyyy-MM-dd. Unparseable text or a null date gives an empty string.
     */
    private String formatDate(SimpleDateFormat dateFormat, String date) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable parse state.
        SimpleDateFormat searchDateFormat = new SimpleDateFormat(SEARCH_PARAMS_DATE_FORMAT);
        String res = "";
        Date formatedDate;
        try {
            formatedDate = searchDateFormat.parse(date);
        } catch (ParseException | NullPointerException e) {
            return res;
        }
        // Reformats the parsed day with the caller's pattern, for example from yyyy-MM-dd to
        // dd.MM.yyyy.
        res = dateFormat.format(formatedDate);
        return res;
    }

    public Calendar getDepartCalendarObject() {
        Calendar calendar;
        // An unset date yields a null Calendar instead of a parse attempt.
        if (departDate == null) {
            calendar = null;
        } else {
            // Calendar.getInstance uses the default time zone and locale, and its fields are then
            // set from the parsed date.
            calendar = Calendar.getInstance();
            calendar.setTime(CoreDateUtils.parseDateString(departDate, SEARCH_PARAMS_DATE_FORMAT));
        }
        return calendar;
    }

    public Calendar getReturnCalendarObject() {
        Calendar calendar;
        if (returnDate == null) {
            calendar = null;
        } else {
            calendar = Calendar.getInstance();
            calendar.setTime(CoreDateUtils.parseDateString(returnDate, SEARCH_PARAMS_DATE_FORMAT));
        }
        return calendar;
    }

    /**
     * Holds the same entries as getKeyValueParams except locale and marker, with no order. The
     * count, class, direct and flag strings are never null, so only origin, destination, the dates
     * and host can be left out.
     */
    public HashMap<String, String> getHashMap() {
        HashMap<String, String> res = new HashMap<String, String>();
        putIfNotNull(res, "search[params_attributes][range]", getRangeString());
        putIfNotNull(res, SEARCH_PARAM_ORIGIN_NAME, getOriginIata());
        putIfNotNull(res, SEARCH_PARAM_DESTINATION_NAME, getDestinationIata());
        putIfNotNull(res, SEARCH_PARAM_TRIP_CLASS, getTripClassString());
        putIfNotNull(res, "search[params_attributes][direct]", getDirectString());
        putIfNotNull(res, SEARCH_PARAM_DEPART_DATE, getDepartDate());
        putIfNotNull(res, SEARCH_PARAM_RETURN_DATE, getReturnDate());
        putIfNotNull(res, SEARCH_PARAM_INFANTS, getInfantsString());
        putIfNotNull(res, SEARCH_PARAM_CHILDREN, getChildrenString());
        putIfNotNull(res, SEARCH_PARAM_ADULTS, getAdultsString());
        putIfNotNull(res, "search[preinitialize_filters]", getPreinitializeFiltersString());
        putIfNotNull(res, "enable_api_auth", getEnableApiAuthString());
        putIfNotNull(res, "signature", getSignature());
        putIfNotNull(res, "search[host]", CoreDefined.getHost());
        return res;
    }

    private void putIfNotNull(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    public SearchParams getCopy() {
        // The new object gets LocaleUtil's locale first, which the copied locale below replaces.
        SearchParams copy = new SearchParams();
        copy.setContext(getContext());
        copy.setPreinitializeFilters(getPreinitializeFilters());
        // Copying through the setters leaves the copy's searchHash null, so it computes its own
        // hash on first use.
        copy.setTripClass(getTripClass());
        copy.setRange(getRange());
        copy.setDirect(getDirect());
        copy.setAdults(getAdults());
        copy.setChildren(getChildren());
        copy.setInfants(getInfants());
        // Return date goes through the setter again, where an empty value is still stored as null.
        copy.setDepartDate(getDepartDate());
        copy.setReturnDate(getReturnDate());
        copy.setOriginIata(getOriginIata());
        copy.setDestinationIata(getDestinationIata());
        copy.setEnableApiAuth(getEnableApiAuth());
        copy.setSource(getSource());
        copy.setLocale(getLocale());
        return copy;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
