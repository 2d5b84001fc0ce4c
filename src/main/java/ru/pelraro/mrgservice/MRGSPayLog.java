package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Collects the steps of a purchase. The collected lines go to the server as a HandleException
 * report when a purchase fails (sendToServer), and are dropped when it ends well (clear).
 */
class MRGSPayLog {

    private static final String TAG = "MRGSPayLog";
    private static final MRGSPayLog _instance = new MRGSPayLog();

    private final StringBuilder _log = new StringBuilder();
    private boolean _sendForce = false;

    static MRGSPayLog instance() {
        return _instance;
    }

    static void log(String tag, String message) {
        log(tag, message, null);
    }

    static void log(String tag, String message, MRGSPurchaseItem item) {
        String line = "[" + tag + "] " + message + (item != null ? " item = " + item.sku : "");
        MRGSLog.v(TAG + " " + line);
        synchronized (_instance) {
            _instance._log.append(MRGS.timeUnix()).append(' ').append(line).append('\n');
        }
    }

    /** Marks the log to be sent even when the purchase ends well. */
    static void setSendForce() {
        synchronized (_instance) {
            _instance._sendForce = true;
        }
    }

    static String convert(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    synchronized void clear() {
        if (_sendForce) {
            sendToServer("forced");
            return;
        }
        _log.setLength(0);
    }

    synchronized void sendToServer(String reason) {
        if (_log.length() > 0) {
            MRGService.sendHandleException(_log.toString(), "PayLog: " + reason);
        }
        _log.setLength(0);
        _sendForce = false;
    }
}
