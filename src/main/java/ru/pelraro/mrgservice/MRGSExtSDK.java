package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

/**
 * Base of the wrappers around outside SDKs. A wrapper takes its settings through setParam and is
 * enabled once init has given it a context.
 */
abstract class MRGSExtSDK {

    private Context _context = null;

    MRGSExtSDK() {
    }

    abstract String getSdkName();

    protected void setParam(String key, String value) {
        debug("setParam " + key + " = " + value);
    }

    boolean isEnable() {
        return _context != null;
    }

    void init(Context context) {
        _context = context;
    }

    boolean isDebug() {
        return MRGService._debug;
    }

    void debug(String message) {
        if (isDebug()) {
            Log.d(MRGSLog.LOG_TAG, getSdkName() + ": " + message);
        }
    }
}
