/*
 * Keeps the affiliate marker string: fetches it from the server when none is stored, caches it in
 * memory, and rebuilds it from the saved value plus the stored install referrer. init must run
 * first, because later methods use the context and params it stores. The stored marker can change
 * later by two server paths. One is a referrer postback, armed on first run when a referrer is
 * saved. The other is a token-based update, retried up to ATTEMPTS_TO_UPDATE_MARKER times once the
 * marketing tracker has started. Network calls run on new threads, and preferences keep the
 * marker, referrer, flags and attempt count between launches.
 */
package ru.cyvatix.core.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cyvatix.core.affiliate.AffiliateApi;
import ru.cyvatix.core.affiliate.object.MarkerData;
import ru.cyvatix.core.affiliate.params.AffiliateParams;
import ru.cyvatix.core.affiliate.params.UpdateMarkerByTokenParams;
import ru.cyvatix.core.affiliate.params.UpdateMarkerParams;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.http.exception.ConnectionException;
import ru.cyvatix.core.search.params.SearchParams;
import ru.cyvatix.core.utils.CoreCyvatixUtils;
import ru.cyvatix.core.utils.Log;

public class MarkerManager {

    /**
     * Key for the raw server marker, kept in the preferences from CoreCyvatixUtils.getPreferences,
     * not the default preferences.
     */
    public static final String PROPERTY_MARKER = "TAG_MARKER";
    /**
     * Default-preferences flag; true means the stored referrer still has to be reported to the
     * server by the postback.
     */
    public static final String PREF_NEED_UPDATE_MARKER = "PREF_NEED_UPDATE_MARKER";
    /**
     * Failed token-update attempts; once it reaches ATTEMPTS_TO_UPDATE_MARKER, updateMarker does
     * nothing, and markUpdateAttemptsExhausted writes that limit directly to stop updates.
     */
    public static final String PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT = "PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT";
    public static final int ATTEMPTS_TO_UPDATE_MARKER = 5;
    /**
     * Used by prepareAffiliateParams with a UTC time zone; a literal plus sign separates date and
     * time.
     */
    public static final String AFFILIATE_DATE_FORMAT = "yyyy-MM-dd+HH:mm:ss";

    /**
     * Written only once, by the first init that finds a non-null manifest referrer.
     */
    public static final String PREF_REFERRER = "referrer";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MarkerManager instance;

    //Affiliate fields
    private String token;
    private String referrer;
    /**
     * Built marker; null means the next getAffiliateMarker rebuilds it from preferences.
     */
    private String cachedMarker;
    /**
     * Cached text after the mobile_app prefix of the saved marker; resetMarker clears it with
     * cachedMarker.
     */
    private String tokenMd5;
    /**
     * Notified once by a fetch, then cleared.
     */
    private OnMarkerReceivedListener markerListener;
    /**
     * The object passed to init, reset and refilled for each fetch.
     */
    private AffiliateParams affiliateParams;
    private Context context;

    /**
     * Set before the postback thread starts and cleared when it ends, so repeated calls start no
     * second postback while one runs.
     */
    private boolean updateInProgress = false;
    /**
     * Token-based updates stay blocked until onMarketingTrackerInitFinished sets this.
     */
    private boolean trackerInitialized = false;

    private MarkerManager() {
    }

    public static MarkerManager getInstance() {
        if (instance == null) {
            // Second null check inside the lock stops two threads that both saw null from building
            // two instances.
            synchronized (MarkerManager.class) {
                if (instance == null) {
                    instance = new MarkerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes instance, retreive marker from SharedPreferencs, or from cyvatix server if it's absent
     */
    public void init(Context context, AffiliateParams affiliateParams) {
        // Kept because getTokenMd5 and retrieveMarkerIfAbsent use this context, not a parameter.
        this.context = context;
        this.affiliateParams = affiliateParams;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // If reading fails, token and referrer keep whatever values they held before.
            token = metaData.getString("ru.cyvatix.api_token");
            referrer = metaData.getString("ru.cyvatix.marker");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("cyvatix_core", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            // metaData is null when the manifest declares none, so getString throws the
            // NullPointerException caught here.
            Log.e("cyvatix_core", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        if (token == null || token.isEmpty()) {
            Log.e("cyvatix_core", "Cyvatix sdk error: token is null or empty. You need to add your ru.cyvatix.api_token in android.manifest. Check manual for more information.");
        }

        if (referrer == null || referrer.isEmpty()) {
            Log.e("cyvatix_core", "Cyvatix sdk error: marker is null or empty. You need to add your ru.cyvatix.marker in android.manifest. Check manual for more information");
        }

        // An empty referrer is still saved; only null skips saving.
        if (referrer != null) {
            saveInitialReferrer(context);
        }

        Log.d("marker", "Marker Manager init");
        // Starts a background fetch only when no marker is stored yet.
        retrieveMarkerIfAbsent();
    }

    /**
     * @return Affiliate token
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return Affiliate base marker
     */
    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }


    /**
     * Parses prefences to prepate marker
     *
     * @param context Application or Activity context
     * @param params  If contains source - marker with source will be returned.
     * @return Ready to use affiliate marker or null
     */
    public String getMarkerWithSource(Context context, SearchParams params) {
        String marker = getAffiliateMarker(context.getApplicationContext());

        // params must be non-null whenever a marker exists, since getSource is called on it.
        if (marker == null || params.getSource() == null) {
            return marker;
        } else {
            // No separator is added: marker "123..mobile_app_abc" with source "x" gives
            // "123..mobile_app_abcx".
            marker += params.getSource();
            return marker;
        }
    }

    /**
     *
     * @return installreferrer
     */
    public String getsInstallReferrer(Context context) {
        // Empty string rather than null; otherwise the stored referrer cut at its first '&'.
        if (getStoredReferrer(context) == null) {
            return "";
        } else {
            return getStoredReferrer(context);
        }
    }

    private void retrieveMarkerIfAbsent() {
        String marker = getAffiliateMarker(context);
        // An empty stored marker also triggers a fetch.
        if (marker == null || marker.length() == 0) {
            Log.d("marker", "No saved marker. Retrieving from server started");
            fetchMarkerFromServer(context);
        }
    }

    /**
     * Parses prefences to prepate marker
     *
     * @param context Application or Activity context
     * @return Ready to use affiliate marker or null
     */
    public String getAffiliateMarker(Context context) {
        if (cachedMarker == null) {
            String savedMarker = readSavedMarker(context);
            if (savedMarker == null) {
                Log.i("marker", "Marker: null");
                return null;
            }
            // Also starts a pending referrer postback, if one is armed.
            sendUpdateMarkerPostbackIfReferrerReceived(context);
            boolean containsMobileapp = savedMarker.contains("mobile_app_");
            // Net effect: the marker is kept as is unless it starts with "mobile_app." and
            // contains no "mobile_app_" anywhere; only such markers get the referrer prefix.
            if (containsMobileapp || !containsMobileapp && !savedMarker.startsWith("mobile_app_") && !savedMarker.startsWith("mobile_app.")) {
                Log.i("marker", "Marker: " + savedMarker);
                cachedMarker = savedMarker;
                return cachedMarker;
            } else {
                String referrer = getStoredReferrer(context);
                if (referrer != null) {
                    // Example: saved "mobile_app.abc" becomes "mobile_app_abc"; referrer "123"
                    // gives "123..mobile_app_abc", and referrer "1.2" gives "1.2.mobile_app_abc".
                    savedMarker = savedMarker.replace("mobile_app.", "mobile_app_");
                    if (referrer.contains(".")) {
                        cachedMarker = referrer + "." + savedMarker;
                    } else {
                        cachedMarker = referrer + ".." + savedMarker;
                    }
                    Log.i("marker", "Marker: " + cachedMarker);
                } else {
                    // With no stored referrer, the dotted form is cached unchanged.
                    cachedMarker = savedMarker;
                    Log.i("marker", "Marker: " + cachedMarker);
                }
            }
        }
        // Runs again on the cached path; if the call above already started a postback,
        // updateInProgress is true and this one does nothing.
        sendUpdateMarkerPostbackIfReferrerReceived(context);
        return cachedMarker;
    }

    public void sendUpdateMarkerPostbackIfReferrerReceived(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only saveInitialReferrer sets this flag to true.
        boolean needUpdate = preferences.getBoolean(PREF_NEED_UPDATE_MARKER, false);
        if (needUpdate && !updateInProgress) {
            String referrer = getStoredReferrer(context);
            String savedMarker = readSavedMarker(context);
            if (referrer != null && savedMarker != null) {
                // A marker without the mobile_app prefix has no token to report, so the flag is
                // cleared without a request.
                if (!savedMarker.startsWith("mobile_app_") && !savedMarker.startsWith("mobile_app.")) {
                    preferences.edit().putBoolean(PREF_NEED_UPDATE_MARKER, false).commit();
                } else {
                    // replace removes every occurrence, not only the prefix: "mobile_app_abc"
                    // becomes "abc".
                    String updateMarker = savedMarker.replace("mobile_app.", "");
                    updateMarker = updateMarker.replace("mobile_app_", "");
                    final UpdateMarkerParams updateParams = new UpdateMarkerParams();
                    updateParams.setReferrer(referrer);
                    updateParams.setToken(updateMarker);
                    updateInProgress = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (new AffiliateApi()
                                .updateMarker(updateParams.getReferrer(), updateParams.getToken(), context)) {
                                // The flag is cleared only on success, so a failed postback is
                                // tried again on a later getAffiliateMarker call.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NEED_UPDATE_MARKER, false).commit();
                                // Drops the caches so the next read rebuilds the marker from
                                // preferences.
                                resetMarker();
                            }

                            // Reset whether or not the request succeeded.
                            updateInProgress = false;
                        }
                    }).start();
                }
            }
        }
    }

    public void resetMarker() {
        cachedMarker = null;
        tokenMd5 = null;
    }

    private String getStoredReferrer(Context context) {
        String referrer = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REFERRER, null);
        if (referrer != null) {
            // The lookahead matches at the first '&' and .* takes the rest, so "abc&utm=1" becomes
            // "abc"; a value without '&' is unchanged.
            referrer = Pattern.compile("(?=&)(.*)").matcher(referrer).replaceAll("");
        }
        return referrer;
    }

    /**
     * Sends asynchronous request to cyvatix server to get marker.
     */
    private void fetchMarkerFromServer(final Context context) {
        final AffiliateParams params = prepareAffiliateParams(context);
        // The Handler binds to the looper of the calling thread (init's thread), which must have
        // one; listener callbacks run there.
        final Handler handler = new Handler();
        final Runnable markerReceivedRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is notified once and dropped, so a listener set afterwards hears
                // nothing from this fetch.
                if (markerListener != null) {
                    markerListener.onMarkerReceived();
                    markerListener = null;
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                int cnt = 0;
                // Retries without limit until the server returns a non-empty marker; exceptions
                // and empty answers both lead to another attempt.
                while (true) {
                    Log.d("marker", "Retrieving marker. Attempt " + (cnt + 1));
                    try {
                        MarkerData data = new AffiliateApi().getMarker(params);
                        if (data != null && data.getMarker() != null && data.getMarker().length() > 0) {
                            if (data != null) {
                                try {
                                    String savedMarker = readSavedMarker(context);
                                    // Read before the marker is saved, and posted before
                                    // markerReceivedRunnable drops the listener.
                                    if (savedMarker == null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (markerListener != null) {
                                                    markerListener.onMarkerReceivedFirstTime();
                                                }
                                            }
                                        });
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // Saving also rebuilds cachedMarker through getAffiliateMarker.
                                saveMarker(data, context);
                                handler.post(markerReceivedRunnable);
                                Log.d("marker", "Marker: " + data.getMarker());
                            } else {
                                Log.d("marker", "Marker: null");
                                return;
                            }
                            return;
                        }
                    } catch (ApiException e) {
                        Log.e("marker", "Exception while retreiving marker: " + e.getMessage());
                    } catch (ConnectionException e) {
                        Log.e("marker", "Exception while retreiving marker: " + e.getMessage());
                    }
                    try {
                        // The delay grows linearly: 0 s after the first attempt, then 1 s, 2 s and
                        // so on.
                        Thread.sleep(cnt * 1000);
                    } catch (InterruptedException e) {
                    }
                    cnt++;
                }
            }
        }).start();
    }

    public void updateMarker(Context context) {
        // Four gates: a non-null context, an initialized tracker, fewer than five recorded
        // failures, and a saved marker with a mobile_app token.
        if (context != null && trackerInitialized && needToRetrieveUpdatedMarker(context) && getTokenMd5() != null) {
            final Context ctx = context;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("marker", "Trying to update marker");
                    UpdateMarkerByTokenParams params = new UpdateMarkerByTokenParams();
                    params.setToken(getTokenMd5());
                    MarkerData data = null;
                    AffiliateApi api = new AffiliateApi();
                    try {
                        data = api.updateMarkerByToken(params);
                    } catch (ApiException e) {
                        e.printStackTrace();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                    // Getting back the marker already stored also counts as a failure, so repeats
                    // use up the five attempts.
                    if (data == null || data.getMarker() == null || data.getMarker().length() <= 0
                        || readSavedMarker(ctx).equals(data.getMarker())) {
                        incrementUpdateAttempts(ctx);
                    } else {
                        Log.d("marker", "Updated marker: " + data.getMarker());
                        saveMarker(data, ctx);
                        // Success sets the counter to the limit, so no more token updates run.
                        markUpdateAttemptsExhausted(ctx);
                        // Must follow saveMarker, whose getAffiliateMarker call returned the old
                        // cache; clearing here makes the next read use the new marker.
                        resetMarker();
                    }
                }
            }).start();
        }
    }

    private void incrementUpdateAttempts(Context context) {
        // A missing counter counts as 0; each failure adds one until needToRetrieveUpdatedMarker
        // turns false at 5.
        int updateAttemptsCount = CoreCyvatixUtils.getPreferences(context).getInt(PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT, 0);
        Log.d("marker", "Attempt " + (updateAttemptsCount + 1) + " to update marker failed.");
        CoreCyvatixUtils.getPreferences(context).edit().putInt(PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT, updateAttemptsCount + 1).commit();
    }

    public boolean needToRetrieveUpdatedMarker(Context context) {
        return CoreCyvatixUtils.getPreferences(context).getInt(PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT, 0) < ATTEMPTS_TO_UPDATE_MARKER;
    }

    public void onMarketingTrackerInitFinished(Context context) {
        // Set before updateMarker, which returns at once while this is false.
        trackerInitialized = true;
        updateMarker(context);
    }

    public void onSearchStarted(Context context) {
        updateMarker(context);
    }

    private void saveInitialReferrer(Context c) {
        // First time only: later referrers neither replace the stored one nor re-arm the postback.
        if (!PreferenceManager.getDefaultSharedPreferences(c).contains(PREF_REFERRER)) {
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(PREF_REFERRER, referrer).putBoolean(PREF_NEED_UPDATE_MARKER, true).commit();
            // The referrer postback path takes over, so token-based updates are disabled by
            // setting the attempt count to the limit.
            doNotRetrieveUpdatedMarkerFromServer(c);
        }
    }

    /**
     * Prepares affiliate params for retrieving marker from server
     */
    private AffiliateParams prepareAffiliateParams(Context context) {
        // Changes the shared object from init in place; init must have run so it is non-null.
        AffiliateParams report = affiliateParams;
        report.reset();
        report.setContext(context);

        Long dateOfInstallMilsec = CoreCyvatixUtils.getAppInstallDate(context);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateOfInstallMilsec);
        SimpleDateFormat sdf = new SimpleDateFormat(AFFILIATE_DATE_FORMAT);
        // The install time is formatted in UTC, whatever the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        report.setDateOfInstall(sdf.format(c.getTime()));
        if (Build.MANUFACTURER == null || Build.MODEL == null) {
            report.setDevice("android");
        } else {
            String deviceName = null;
            try {
                // URL-encoded with spaces turned into plus signs, e.g. manufacturer "Acme" and
                // model "X 1" give "Acme_X+1".
                deviceName = URLEncoder.encode(Build.MANUFACTURER + "_" + Build.MODEL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Falls back to "android" when encoding failed.
            if (deviceName == null) {
                try {
                    report.setDevice(URLEncoder.encode("android", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                report.setDevice(deviceName);
            }
        }
        report.setOsVersion(Build.VERSION.RELEASE);
        Log.d("marker", "store: " + report.getStore());
        return report;
    }

    /**
     * Sets flag to skip retrieving updated marker from server
     */
    public void doNotRetrieveUpdatedMarkerFromServer(Context context) {
        Log.d("marker", "Setting flag to skip retrieving updated marker from server.");
        // Uses the same exhausted-counter state that a successful token update leaves.
        markUpdateAttemptsExhausted(context);
    }

    private void markUpdateAttemptsExhausted(Context context) {
        CoreCyvatixUtils.getPreferences(context).edit().putInt(PROPERTY_MARKER_UPDATE_ATTEMPTS_COUNT, ATTEMPTS_TO_UPDATE_MARKER).commit();
    }

    private void saveMarker(MarkerData data, Context context) {
        // commit writes synchronously, so readSavedMarker sees the value right away.
        CoreCyvatixUtils.getPreferences(context).edit().putString(PROPERTY_MARKER, data.getMarker()).commit();
        // Refills cachedMarker only when it is null; otherwise the old cache is returned and kept.
        getAffiliateMarker(context);
    }

    public String getTokenMd5() {
        if (tokenMd5 != null) {
            return tokenMd5;
        }
        // Uses the context stored by init.
        String marker = readSavedMarker(context);
        if (marker == null) {
            return null;
        }
        // The lookbehind finds the text after "mobile_app_" or after "mobile_app" plus any one
        // character, since the regex dot is unescaped; "123..mobile_app_abc" yields "abc".
        Matcher matcher = Pattern.compile("(?<=(mobile_app_|mobile_app.)).*").matcher(marker);
        // Stays null when nothing matches, so the next call repeats the lookup.
        tokenMd5 = null;
        if (matcher.find()) {
            tokenMd5 = matcher.group();
        }
        return tokenMd5;
    }

    public void saveHardcodedMarker(MarkerData data, Context context) {
        // Reset first so that the getAffiliateMarker call inside saveMarker rebuilds the cache
        // from the new value.
        resetMarker();
        saveMarker(data, context);
    }

    public void setOnMarkerReceivedListener(OnMarkerReceivedListener l) {
        // Replaces any earlier listener; only one is held.
        markerListener = l;
    }

    /**
     * Returns saved marker or null
     */
    private String readSavedMarker(Context context) {
        // null when no marker has been saved yet.
        return CoreCyvatixUtils.getPreferences(context).getString(PROPERTY_MARKER, null);
    }
}
