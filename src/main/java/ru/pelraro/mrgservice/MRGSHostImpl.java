/*
 * Holds the parts of the service's base address and builds full request addresses from them: a
 * scheme chosen by the SSL flag, then the host, then one path per endpoint. The full-address
 * getters are built on each other, so getAPI, getGEO and getGDPR all follow the flag through
 * getMRGSHost, while getSSLAPI always uses the secure scheme. Only the host and the flag can be
 * kept between runs, through save and restore on the same private preferences file.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

final class MRGSHostImpl implements MRGSHost {

    static final String SETTINGS = "HOST_SETTINGS";
    static final String HOST = "HOST";
    static final String SSL = "SSL";

    /**
     * Ends in a slash, so the endpoint paths below are appended with no separator; a host passed
     * to setHost needs the same trailing slash.
     */
    private String _host = "mrgs.my.com/";
    private String _pubApi = "pub/api.php";
    private String _scheme = "http://";
    private String _schemeSSL = "https://";
    private String _geoip = "country";
    private String _gdpr = "pub/gdpr.php";
    private boolean _useSSL;


    @Override
    public void setUseSSL(boolean useSSL) {
        _useSSL = useSSL;
    }

    @Override
    public boolean isSSL() {
        return _useSSL;
    }

    @Override
    public String getHost() {
        return _host;
    }

    @Override
    public void setHost(String host){
        _host = host;
    }

    public String getPubApi() {
        return _pubApi;
    }

    public String getGEOAPI() {
        return _geoip;
    }

    public void setPubApi(String api){
        _pubApi = api;
    }

    public void setGDPRApi(String gdpr) {
        _gdpr = gdpr;
    }

    public String getGDPRAPI() {
        return _gdpr;
    }

    public String getScheme() {
        return _scheme;
    }

    public String getSchemeSSL() {
        return _schemeSSL;
    }

    @Override
    public String getMRGSHost() {
        // With the flag off this is the plain scheme followed by the host, and with it on the
        // secure scheme; both scheme strings already hold the "://" part.
        return (_useSSL ? getSchemeSSL() : getScheme()) + getHost();
    }

    @Override
    public String getSSLMRGSHost() {
        return getSchemeSSL() + getHost();
    }

    @Override
    public String getSSLAPI() {
        return getSSLMRGSHost() + getPubApi();
    }

    @Override
    public String getAPI(){
        return getMRGSHost() + getPubApi();
    }

    @Override
    public String getGEO() {
        return getMRGSHost() + getGEOAPI();
    }

    @Override
    public String getGDPR() {
        return getMRGSHost() + getGDPRAPI();
    }


    @Override
    public void save(Context context) {
        // Paths set through setPubApi or setGDPRApi are not written, so a new instance falls back
        // to their defaults. A null context skips the write without any error.
        if(context != null) {
            SharedPreferences.Editor ed = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit();
            ed.putString(HOST, _host);
            ed.putBoolean(SSL, _useSSL);
            ed.apply();
        }
    }

    @Override
    public void restore(Context context) {
        if(context != null) {
            SharedPreferences ed = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            // The current field values act as defaults, so keys that were never saved leave the
            // object unchanged.
            _useSSL = ed.getBoolean(SSL, _useSSL);
            _host = ed.getString(HOST, _host);
        }
    }

}
