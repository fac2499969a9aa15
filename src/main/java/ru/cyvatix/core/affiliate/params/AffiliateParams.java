/*
 * Collects the install date, device and OS version set by the caller and turns them into form
 * parameters for the marker request. It also adds a store value and the host taken from
 * CoreDefined.
 */
package ru.cyvatix.core.affiliate.params;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.cyvatix.core.http.api.ApiParams;
import ru.cyvatix.core.http.exception.ApiException;
import ru.cyvatix.core.utils.CoreDefined;

public class AffiliateParams extends ApiParams {

    public final static String DATE_OF_INSTALLATION = "installed_at";
    public final static String DEVICE = "device";
    public final static String VERSION = "version";
    public final static String STORE="store";
    public final static String HOST = "host";
    private String dateOfInstall;
    private String device;
    private String version;

    public AffiliateParams() {
    }

    /**
     * Builds the pairs in a fixed order: installed_at, device, version, store, host. How a null
     * value is handled is left to addParam.
     */
    public List<NameValuePair> getKeyValueParams() throws ApiException {

        final List<NameValuePair> keyValue = new ArrayList<NameValuePair>();

        addParam(keyValue, DATE_OF_INSTALLATION, dateOfInstall);
        addParam(keyValue, DEVICE, device);
        addParam(keyValue, VERSION, version);
        addParam(keyValue, STORE, getStore());
        addParam(keyValue, HOST, CoreDefined.getHost());

        return keyValue;
    }

    public void setDateOfInstall(String dateOfInstall) {
        this.dateOfInstall = dateOfInstall;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOsVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null here; a subclass can override it to supply a store.
     */
    public String getStore() {
        return null;
    }

    /**
     * Clears only the caller-set fields; store and host are not kept as fields and are read fresh
     * on each build.
     */
    public void reset() {
        dateOfInstall = null;
        device = null;
        version = null;
    }

}
