/*
 * Handles install-referrer broadcasts in a fixed order. onReceive first hands the intent to
 * MyTracker (unless suppressed), then to an AppsFlyer receiver loaded by reflection, then to other
 * INSTALL_REFERRER receivers declared in the same package. It then splits the referrer query
 * string into key/value pairs, which replace the contents of the "ReferralParamsFile" preferences
 * before MRGService.instance().checkRefferer() is called. onVendorReceive builds a synthetic
 * referrer from a campaign code and sends it down the same path. Static helpers read the stored
 * pairs back, mark them as removed, or keep a raw referrer string in a separate preferences file.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String PREFS_FILE_NAME = "ReferralParamsFile";
    private static final String REFERRAL_FILE_NAME = "ReferralFile";
    private static final String INSTALL_REFERRER = "INSTALL_REFERRER";
    /**
     * Static guard shared by every instance: while it is set, any further onReceive call returns
     * at once without forwarding or storing anything.
     */
    private static boolean inWork = false;
    static final String PREF_DEL_FIELD = "_mrgs_removed";

    /**
     * Set only by onVendorReceive so that a synthetic referrer is not passed to MyTracker;
     * onReceive clears it right after checking it.
     */
    private boolean _ignoreMytracker = false;

    /**
     * Wraps the campaign code in an intent shaped like a Play Store referrer broadcast, so code
     * "abc" gives referrer "utm_source=abc". A fresh receiver then parses and stores it like a
     * real broadcast.
     */
    static void onVendorReceive(Context context, String vendorCamapignCode) {
        Intent intent = new Intent();
        intent.setAction("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "utm_source=" + vendorCamapignCode);

        MRGSBroadcastReceiver self = new MRGSBroadcastReceiver();
        self._ignoreMytracker = true;
        self.onReceive(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (inWork) return;
        inWork = true;

        MRGSLog.v("MRGSBroadcastReceiver has started processing refer" );

        // The application context is set before MRGService.instance() is checked; without an
        // instance nothing is forwarded, but the parsing below still runs.
        MRGService.setAppContext(context);
        if (MRGService.instance() != null) {
            // myTarget
            if (!_ignoreMytracker) {
                MRGSMyTracker.onReceive(context, intent);
            }
            // Reset here so the flag affects only the one call it was set for; the AppsFlyer
            // receiver and the other receivers in the package then get the same intent.
            _ignoreMytracker = false;
            // Appsflyer
            forwardToAppsFlyer(context, intent);

            // Forward another receivers
            forwardIntent(context, intent);
        }
        
        inWork = false;

        // Any failure in parsing, encoding or storing is logged and checkRefferer is skipped; the
        // finally block clears the guard in every outcome.
        try {
            try {
                // Querying the extras forces the Bundle to be unpacked, so extras that cannot be
                // read throw here and the method stops before parsing.
                Bundle extras = intent.getExtras();
                if(extras != null)
                    extras.containsKey(null);
            }
            catch( Exception e ) {
                MRGSLog.error(e);
                return;
            }
            Map<String, String> referralParams = new HashMap<>();

            String action = intent.getAction();
            // Only Play Store referrer broadcasts are parsed; intents with other actions have
            // still been forwarded above.
            if (!"com.android.vending.INSTALL_REFERRER".equals(action)) return;

            String referrerString = intent.getStringExtra("referrer");
            if (referrerString == null || referrerString.length() == 0) return;

            MRGSLog.v("MRGSBroadcastReceiver referrer is " + referrerString );

            // Each "&"-separated part is split at its first "=" only. So
            // "utm_source=abc&x=1=2&flag" yields utm_source to abc and x to "1=2", while "flag"
            // has no value and is dropped. The whole string is also kept, URL-encoded, under
            // raw_referrer.
            String[] params = referrerString.split("&");
            for (String param : params) {
                String[] pair = param.split("=", 2);
                if (pair.length >= 2) {
                    referralParams.put(pair[0], pair[1]);
                }
            }
            referralParams.put("raw_referrer", URLEncoder.encode(referrerString, "utf-8"));

            storeReferralParams(referralParams);

            MRGService.instance().checkRefferer();
        }
        catch (Throwable e) {
            MRGSLog.error(e);
        } finally {
            inWork = false;
        }
        MRGSLog.v("MRGSBroadcastReceiver has finished processing refer" );
    }

    /**
     * Resets the "MRGSIsRefferChecked" user default to false, then clears the params file and
     * writes every non-null value, so the file holds only the latest referrer's pairs. commit
     * writes synchronously; errors are logged, not thrown.
     */
    public static void storeReferralParams(Map<String, String> params) {
        try {
            MRGS.setUserDefaults("MRGSIsRefferChecked", false);
            SharedPreferences pref = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            for (String key: params.keySet()) {
                String v = params.get(key);
                if (v != null) editor.putString(key, v);
            }
            editor.commit();
        }
        catch (Throwable e) {
            MRGSLog.error(e);
        }
    }
    
    /**
     * Keeps one raw referrer under INSTALL_REFERRER in its own preferences file, clearing it
     * first, so only the last call's value remains.
     */
    public static void storeReferrer(String referrer) {
        try {
            SharedPreferences pref = MRGService.getSharedPreferences(REFERRAL_FILE_NAME);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.putString(INSTALL_REFERRER, referrer);
            editor.commit();
        }
        catch (Throwable e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Does not delete the stored pairs: it adds the "_mrgs_removed" key with value "true" and
     * saves asynchronously with apply. retrieveReferralParams therefore later returns that marker
     * alongside the old pairs.
     */
    public static void removeReferralParams() {
        try {
            SharedPreferences pref = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_DEL_FIELD,"true");
            editor.apply();
        }
        catch (Throwable e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Copies every non-null value from the params file into a new map. The map is empty if nothing
     * was stored, and on an error it holds the entries gathered so far.
     */
    public static Map<String,String> retrieveReferralParams() {
        Map<String, String> params = new HashMap<>();
        try {
            SharedPreferences pref = MRGService.getSharedPreferences(PREFS_FILE_NAME);
            Map<String,?> keys = pref.getAll();
            if (keys != null) {
                for (String key: keys.keySet()) {
                    String value = pref.getString(key, null);
                    if (value != null) {
                        params.put(key, value);
                    }
                }
            }
        }
        catch (Throwable e) {
            MRGSLog.error(e);
        }
        return params;
    }

    private static void forwardIntent(Context context, Intent intent) {
        try {
            // This intent is only used to find receivers registered in the app's own package; each
            // receiver is given the original intent with its extras.
            Intent forwardIntent = new Intent("com.android.vending.INSTALL_REFERRER");

            forwardIntent.setPackage(context.getPackageName());
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                List<ResolveInfo> list = pm.queryBroadcastReceivers(forwardIntent, 0);
                if (list != null) {
                    for (ResolveInfo ri: list) {
                        ActivityInfo ai = ri.activityInfo;
                        if (ai != null && ai.name != null) {
                            // Skips this class, the MyTracker receiver and the AppsFlyer receiver,
                            // because onReceive has already handed the intent to those directly.
                            if (!ai.name.equals(MRGSBroadcastReceiver.class.getName())
                                    && !ai.name.equals(MRGSMyTracker.getCampaignReceiverClassName())
                                    && !ai.name.equals("com.appsflyer.SingleInstallBroadcastReceiver") ) {
                                forwardIntentToReceiver(ai.name, context, intent);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            MRGSLog.error("Fail to load meta-data. Name not found.", e);
        }
    }

    /**
     * Runs only when both the analytics module class and the AppsFlyer receiver class are on the
     * classpath. The receiver is created and its onReceive(Context, Intent) is called by
     * reflection; any failure is only logged.
     */
    private static void forwardToAppsFlyer(Context context, Intent intent) {
        try {
            if( !MRGSReflection.isClassExists("ru.pelraro.mrgservice.MRGSAnalyticsModule") ) return;
            if( !MRGSReflection.isClassExists("com.appsflyer.SingleInstallBroadcastReceiver") ) return;
            MRGSReflection.Instance appsflyerReceiver = MRGSReflection.createInstance("com.appsflyer.SingleInstallBroadcastReceiver");
            appsflyerReceiver.invokeMethod("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
        } catch (Exception e) {
            MRGSLog.error("Error calling appsflyer receiver by reflection");
        }
    }

    /**
     * The receiver class needs a no-argument constructor; an object that is not a
     * BroadcastReceiver is created but not called. Load and construction errors are logged per
     * receiver, so the remaining receivers are still tried.
     */
    private static void forwardIntentToReceiver(String receiverClassName, Context context, Intent intent) {
        if (receiverClassName == null || receiverClassName.length() == 0) return;

        try {
            Class<?> cls = Class.forName(receiverClassName);
            Object obj = cls.newInstance();
            if (obj instanceof BroadcastReceiver) {
                BroadcastReceiver receiver = (BroadcastReceiver) obj;
                receiver.onReceive(context, intent);
            }
        }
        catch (Exception e) {
            MRGSLog.error(String.format("Cannot forward INSTALL_REFERRER to receiver '%s'.", receiverClassName), e);
        }
    }
}
