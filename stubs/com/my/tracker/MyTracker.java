/* Stand-in for the myTracker analytics SDK (com.my.tracker), which no package serves. It keeps the
 * tracker's parameters and the events tracked since the last flush, writes each to android.util.Log
 * under "MyTracker", and sends nothing anywhere. Only the members that MRGSMyTracker calls. */
package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MyTracker {

    private static final String TAG = "MyTracker";
    private static boolean debugMode;
    private static String trackerId;
    private static MyTrackerParams trackerParams;
    private static boolean initialized;
    private static final List<String> pending = new ArrayList<>();

    private MyTracker() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void createTracker(String id, Application application) {
        trackerId = id;
        trackerParams = new MyTrackerParams();
    }

    /** The tracker's parameters, or null before createTracker. */
    public static MyTrackerParams getTrackerParams() {
        return trackerParams;
    }

    public static void initTracker() {
        initialized = trackerId != null;
    }

    public static void trackEvent(String name, Map<String, String> params) {
        track("event " + name + (params != null ? " " + params : ""));
    }

    public static void trackLaunchManually(Activity activity) {
        track("launch " + activity.getClass().getName());
    }

    public static boolean trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String signature) {
        return track("purchase " + skuDetails + " " + purchaseData);
    }

    /** Hands on the events kept so far; false when the tracker was not initialised. */
    public static synchronized boolean flush() {
        if (!initialized) {
            return false;
        }
        for (String event : pending) {
            Log.i(TAG, "flush " + event);
        }
        pending.clear();
        return true;
    }

    private static synchronized boolean track(String event) {
        if (!initialized) {
            return false;
        }
        if (debugMode) {
            Log.d(TAG, event);
        }
        pending.add(event);
        return true;
    }
}
