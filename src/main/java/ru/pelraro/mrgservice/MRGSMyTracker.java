/*
 * Wraps the MyTracker SDK behind the service's extension-SDK base class, for analytics launch,
 * event and purchase tracking. The module first feeds string params through setParam, which store
 * the app id and the forwardMetrics flag, and then calls init. init creates and configures the
 * tracker with the last logged-in user's id, marks itself complete, notifies any listener, and
 * then sets the device open UDID later through a callback. trackEvent, trackLaunchManually,
 * onStart and setUserId check isEnable before touching the tracker. A single static instance is
 * kept, and each createInstance call replaces it.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyTracker extends MRGSExtSDK {
    /**
     * Holds the instance made by the latest createInstance call, so getInstance returns null until
     * the module has created one.
     */
    private static MRGSMyTracker self;
    private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";

    public interface MRGSMyTrackerListener {
        void onInitComplete(MRGSMyTracker tracker);
    }

    /**
     * Each call makes a fresh object, so the init flag, the listener and the launch-tracked flag
     * all start over.
     */
    static MRGSMyTracker createInstance() {
        self = new MRGSMyTracker();
        return self;
    }

    public static MRGSMyTracker getInstance() {
        return self;
    }

    @Override
    void init(Context context) {
        super.init(context);
        if (!isEnable()) return;

        // With no app id, or an empty one, the tracker is never created, mInitComplete stays false
        // and a registered listener is never called.
        if (mAppId != null && mAppId.length() > 0) {
            MyTracker.setDebugMode(isDebug());
            // The cast assumes the application context is an Application, which the SDK needs for
            // tracker creation.
            MyTracker.createTracker(mAppId, (Application) context.getApplicationContext());
            MyTrackerParams trackerParams = MyTracker.getTrackerParams();
            Optional<MRGSMap> last = MRGSUsers.instance().getLastLoggedInUser();
            if (trackerParams != null) {
                trackerParams.setDefaultVendorAppPackage();
                trackerParams.setMrgsAppId(MRGSApplication.instance().getAppId());
                // User ids are set only when a last logged-in user exists; otherwise none is set
                // until setUserId is called.
                if (last.isPresent()) {
                    MRGSLog.v("MRGSMyTracker setCustomUserId: " + MRGSUsers.instance().getUserIdFromUser(last.get()));
                    trackerParams.setMrgsUserId(MRGSUsers.instance().getUserIdFromUser(last.get()));
                    trackerParams.setCustomUserId(MRGSUsers.instance().getUserIdFromUser(last.get()));
                }
                // Automatic purchase tracking is switched off, so purchases reach the tracker only
                // through trackPurchaseEvent.
                trackerParams.setAutotrackingPurchaseEnabled(false);
            }
            MyTracker.initTracker();
            // The flag is set after initTracker so that a listener registered later through
            // setMyTrackerListener is called at once.
            mInitComplete = true;
            if (mTrackerListener != null) {
                mTrackerListener.onInitComplete(this);
            }

            // The open UDID comes back through a callback, so mrgsId may be applied after init
            // returns, and the params are fetched again when it does.
            MRGSDevice.CallbackOpenUDID callbackOpenUDID = new MRGSDevice.CallbackOpenUDID() {
                @Override
                public void result(String openUDID) {
                    MyTrackerParams trackerParams = MyTracker.getTrackerParams();
                    if (trackerParams != null) {
                        trackerParams.setMrgsId(openUDID);
                    }
                }
            };
            MRGSDevice.instance().getOpenUDID(callbackOpenUDID);
        } else
            MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
    }

    /**
     * Does nothing when the SDK is disabled or the tracker has no params object yet.
     */
    void setUserId(String userId) {
        if (isEnable()) {
            MyTrackerParams trackerParams = MyTracker.getTrackerParams();
            if (trackerParams != null) {
                trackerParams.setMrgsUserId(userId);
                trackerParams.setCustomUserId(userId);
            }
        }
    }

    /**
     * Records an "authorizeUser" event and then asks the tracker to flush queued events, logging
     * an error if flush reports false.
     */
    void authorizeUser(String userId) {
        trackEvent("authorizeUser", null);
        if (!MyTracker.flush())
            MRGSLog.error("Fail to flush MyTracker");
    }

    void registerUser(String userId) {
        trackEvent("registerUser", null);
    }

    @Override
    protected void setParam(String key, String value) {
        super.setParam(key, value);
        if ("appId".equals(key)) {
            mAppId = value;
        }
        if ("forwardMetrics".equals(key)) {
            // Any value other than exactly "true" turns forwarding off, so "TRUE" or "1" gives
            // false.
            mForwardMetrics = value.equals("true");
        }
    }

    @Override
    boolean isEnable() {
        // The SDK counts as enabled only when the base class enables it and the device API level
        // is at least Gingerbread.
        boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnable() && sdkSupported;
    }

    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        mTrackerListener = listener;
        // A listener set after init completes is called straight away on the caller's thread, so
        // it is notified whether it was set before or after init.
        if (mInitComplete) {
            mTrackerListener.onInitComplete(this);
        }
    }

    static void onReceive(Context context, Intent intent) {
        // Passes the broadcast on to the tracker's campaign receiver, which is found by class name
        // and called through reflection.
        MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS)
                .invokeMethod("onReceive",
                        new Class<?>[]{Context.class, Intent.class}, context, intent);
    }

    void onStart(Activity activity) {
        if (isEnable()) {
            trackLaunchManually(activity);
        }
    }

    void onStop(Activity activity) {
    }

    boolean forwardMetrics() {
        return mForwardMetrics;
    }

    public void trackEvent(String name, Map<String, String> params) {
        if (isEnable()) {
            MyTracker.trackEvent(name, params);
        }
    }

    public void trackLaunchManually(Activity activity) {
        // mManualTracked limits this to once per instance, so later onStart calls do not track or
        // flush again.
        if (isEnable() && !mManualTracked) {
            mManualTracked = true;
            MRGSLog.vp("MRGSMyTracker trackLaunchManually");
            com.my.tracker.MyTracker.trackLaunchManually(activity);
            if (!com.my.tracker.MyTracker.flush()) {
                MRGSLog.d("Can not flush MyTracker");
            }
        }
    }

    void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        // The purchase goes on only when all three strings are non-empty; parse errors and any
        // other throwable from the tracker call are logged and not rethrown.
        if (!checkPurchaseParams(skuDetails, purchaseData, dataSignature)) return;
        try {
            JSONObject skuJson = new JSONObject(skuDetails);
            JSONObject purchaseJson = new JSONObject(purchaseData);
            boolean send = com.my.tracker.MyTracker.trackPurchaseEvent(skuJson, purchaseJson, dataSignature);
            if (!send) {
                MRGSLog.error("MRGSMyTracker:trackPurchaseEvent error sending purchase event");
            }

        } catch (Throwable t) {
            MRGSLog.error("MRGSMyTracker:trackPurchaseEvent Can not parse billing data", t);

        }
    }

    private boolean checkPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        // The checks run in the order skuDetails, purchaseData, dataSignature, and only the first
        // empty one is logged.
        List<Map.Entry<String, String>> checks = Arrays.asList(new AbstractMap.SimpleEntry<>("skuDetails", skuDetails),
                new AbstractMap.SimpleEntry<>("purchaseData", purchaseData),
                new AbstractMap.SimpleEntry<>("dataSignature", dataSignature));
        for (Map.Entry<String, String> check : checks) {
            if (MRGSStringUtils.isEmpty(check.getValue())) {
                MRGSLog.error(String.format("MRGSMyTracker:trackPurchaseEvent error %s is empty", check.getKey()));
                return false;
            }
        }
        return true;
    }

    static String getCampaignReceiverClassName() {
        return CAMPAIGN_RECEIVER_CLASS;
    }

    /**
     * Forwarding stays on until a "forwardMetrics" param sets it to something other than "true".
     */
    private boolean mForwardMetrics = true;
    private String mAppId;
    private boolean mInitComplete = false;
    private MRGSMyTrackerListener mTrackerListener;
    private boolean mManualTracked = false;

    @Override
    String getSdkName() {
        // The module also uses this name as the key of this SDK's params bundle.
        return "MyTracker";
    }
}
