/*
 * Declares a host configuration: a settable host, server addresses derived from it in plain and
 * SSL form, an SSL switch, and saving and restoring through a Context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

public interface MRGSHost {

    String getHost();
    void setHost(String newHost);

    String getGEO();
    String getMRGSHost();
    String getSSLMRGSHost();
    String getAPI();
    String getSSLAPI();
    String getGDPR();
    boolean isSSL();
    void setUseSSL(boolean ussl);

    void save(Context context);
    void restore(Context context);

}
