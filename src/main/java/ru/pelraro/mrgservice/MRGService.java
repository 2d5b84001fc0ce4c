/*
 * Runs the SDK as a lazily created singleton: the static service() call checks the app id and
 * secret, merges option bundles with a settings file, starts the modules and the transfer manager,
 * and sets the running flag. Host activities then forward onStart and onStop, and a count of
 * started activities fires app-start work when it leaves zero and app-stop work when it returns to
 * zero. The transfer manager reports replies back through uploadFinished and uploadFailed, which
 * update a server time offset, mark tracking as sent and post ServerData and PromoBanners results
 * through a Handler to the static load delegate. Static helpers queue outgoing requests as maps
 * with GET, POST and optional SENDING_PARAMS parts. setAppContext must run before instance(), and
 * service() does this itself.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/// Main MRGService class.
public class MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Billing identifiers; _billing starts as "google" and is replaced only when the options
     * bundle carries a "billing" key.
     */
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_CAFE_BAZAAR = "bazaar";
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_SAMSUNG = "samsung";
    /**
     * Values put in Message.arg1 so the handler callback can tell a server-data reply from a
     * promo-banner reply.
     */
    private static int HANDLER_TYPE_SERVER_DATA = 1000;
    private static int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;
    /**
     * Package whose string resources trackSource reads to find a utm source for this app.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";
    private static MRGService _instance;
    /**
     * Becomes true only at the end of a service() call that passed the id and secret checks;
     * onStart and onStop do nothing but log while it is false.
     */
    private static boolean _isRun = false;
    /**
     * Static, so one delegate serves the singleton; the handler calls it, so it must be set before
     * any ServerData or PromoBanners reply arrives.
     */
    private static MRGSServerData.MRGSServerDataDelegate _loadDelegate = null;
    /**
     * Read from the "debug" option, and also switched on by a server reply with isTest "1";
     * nothing in this class switches it off except resetOptions or a later "debug" option.
     */
    static boolean _debug = false;
    /**
     * Holds the application context, never an activity; instance() throws while it is null.
     */
    private static Context mAppContext = null;
    private static final MRGSHostImpl _host = new MRGSHostImpl();
    private final MRGSActivityStack mActivityStack;
    /**
     * Number of activities that got onStart without a matching onStop; leaving 0 runs onAppStart
     * and returning to 0 runs onAppStop.
     */
    private volatile int _activitiesCount;
    /**
     * Stays null until the first background metric run finishes, which lets later app starts in
     * the same process take a different metric branch.
     */
    private Object mCleanStart;
    private MRGSMyTracker _myTracker;
    /**
     * Seconds to add to local unix time to get server time; 0 means no reply has set it since the
     * last app stop.
     */
    private int _serverTime;
    private Context _context;
    private Handler _handler;
    /**
     * Unix time of the last ServerData load, used to hold reloads to at most one per 180 seconds.
     */
    private long _timeLastSendServerData;
    boolean _locations;
    boolean _isTestDevice;
    boolean _isCrashReports;
    String _billing;
    boolean _isAppActive;
    String _utmSource;
    String _pushNotifications;
    boolean _isLocalPushEnabled;
    private final MRGSGoogleAnalytics _googleAnalytics = new MRGSGoogleAnalytics();
    CountDownTimer _watchDogTimer;
    long _watchDogTimerInterval;
    private MRGSModulesManager _moduleManager;
    /**
     * Extra reply listeners keyed by action name, filled by registerTransferManagerDelegate and
     * called before the built-in handling of each reply.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> _transferManagerDelegates;
    /**
     * Guarded by synchronizing on the list itself in every method that reads or changes it.
     */
    private final List<ActivityResultListener> mResultListeners;

    /**
     * Sets the defaults; instance() then applies resetOptions and the settings file on top of
     * them.
     */
    private MRGService() {
        this.mActivityStack = new MRGSActivityStack();
        this.mCleanStart = null;
        this._timeLastSendServerData = 0;
        this._myTracker = null;
        this._serverTime = 0;
        this._context = null;
        this._handler = null;
        this._locations = false;
        this._isTestDevice = false;
        this._isCrashReports = false;
        this._billing = "google";
        this._isAppActive = false;
        this._utmSource = null;
        this._watchDogTimer = null;
        this._watchDogTimerInterval = 0;
        this._moduleManager = new MRGSModulesManager();
        this._transferManagerDelegates = new HashMap<>();
        this.mResultListeners = new ArrayList<>();
        this._myTracker = new MRGSMyTracker();
    }

    /**
     * Builds the singleton on first call, then resets the option flags and applies the options
     * from the settings file. Later calls return the same object without rereading settings.
     */
    public static synchronized MRGService instance() {
        if (_instance == null) {
            _instance = new MRGService();
            if (mAppContext == null) {
                throw new RuntimeException(
                        "MRGS app context is null! Maybe you did not call MRGService.service() in your Application class.");
            }
            _instance.resetOptions();
            MRGSSettings settings = new MRGSSettings();
            // If the settings file cannot be read, the flags stay at the values resetOptions gave
            // them.
            if (settings.readSettingFile(mAppContext)) {
                _instance.updateOptions(settings.getOptions());
            } else {
                MRGSLog.error("Error in processing of file of settings!");
            }
        }
        return _instance;
    }

    /**
     * Keeps the application context of whatever is passed in, so an activity is not held here; a
     * null argument is only logged and any earlier context is kept.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            mAppContext = context.getApplicationContext();
        } else {
            MRGSLog.error("setAppContext value is null!!!");
        }
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * The most recently started activity still on the stack, as pushed by onStart and removed by
     * onStop.
     */
    public Activity getCurrentActivity() {
        return this.mActivityStack.peek();
    }

    public static boolean getIsRunService() {
        return _isRun;
    }

    public static MRGSHost getMRGSHost() {
        return _host;
    }

    public static void useSSL(boolean isSSL) {
        _host.setUseSSL(isSSL);
    }

    @Deprecated
    public Context getContext() {
        return this._context;
    }

    /**
     * Passes null option bundles, which service() replaces with the settings file values.
     */
    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret) {
        service(appContext, delegate, appId, appSecret, null);
    }

    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret, Bundle options) {
        service(appContext, delegate, appId, appSecret, options, null);
    }

    /**
     * The app context and host settings are set up before instance() is called, since instance()
     * needs the context. The singleton therefore exists even when the credential check below
     * fails. Options are applied before modules start, and the handler exists before the transfer
     * manager runs. The version check can throw before _isRun is set.
     */
    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret, Bundle options, Bundle bundle) {
        long now = System.currentTimeMillis();
        MRGSLog.function();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "4.0.1", "11183"));
        MRGS.generateSessionId();
        setAppContext(appContext.getApplicationContext());
        _host.restore(mAppContext);
        instance();
        if (_instance != null) {
            // A null or empty id or secret returns early with _isRun still false, so later
            // activity callbacks only log errors.
            if (appId == null || appId.equals("") || appSecret == null || appSecret.length() == 0) {
                MRGSLog.error("error initialization MRGService, invalide params");
                return;
            }
            _instance._context = appContext;
            _loadDelegate = delegate;
            MRGSApplication.instance().setAppId(appId);
            MRGSApplication.instance().setAppSecret(appSecret);
            // Location tracking is cleared on each service() call and comes back only if the
            // options carry "locations".
            _instance._locations = false;
            MRGSSettings settings = new MRGSSettings();
            if (!settings.readSettingFile(mAppContext)) {
                MRGSLog.vp("MRGService.service can not read MRGService.xml!!!");
            }
            // A bundle passed by the caller wins over the settings file; only a null or empty one
            // falls back to the file.
            if (options == null || options.isEmpty()) {
                MRGSLog.d("MRGService.service options bundle is empty. Got from settings file");
                options = settings.getOptions();
            }
            if (bundle == null || bundle.isEmpty()) {
                MRGSLog.d("MRGService.service sdkBundle bundle is empty. Got from settings file");
                bundle = settings.getExtSdkOptions();
            }
            _instance.updateOptions(options);
            _instance._moduleManager.initModules(_instance, options, bundle);
            // Must come before the transfer manager runs, because uploadFinished sends ServerData
            // and PromoBanners results through this handler.
            _instance.initHandler();
            MRGSCrashReports.subscribe(Thread.currentThread());
            MRGSLog.v("initialization MRGService!");
            checkMRGServiceDependencies();
            _isRun = true;
            // The transfer manager reports every reply to this instance through uploadFinished or
            // uploadFailed.
            MRGSTransferManager.run(_instance);
            _instance.trackSource(appContext);
        } else {
            MRGSLog.v("error initialization MRGService!");
        }
        MRGSLog.v("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - now) + " ms");
    }

    /**
     * Sends the install source once. MRGSIsSourceSent is set only when uploadFinished sees an OK
     * Tracking reply to a request flagged VENDOR, so a failed send is tried again on the next
     * service() call. An explicit utmSource option takes precedence over looking it up in the
     * vendor app.
     */
    private void trackSource(Context context) {
        String source = null;
        if (!MRGS.getUserDefaults("MRGSIsSourceSent", false)) {
            if (this._utmSource == null || this._utmSource.length() <= 0) {
                try {
                    // The resource is named after this app's package name, and getIdentifier returns
                    // 0 when no such string exists.
                    Context vendorContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME,
                            Context.CONTEXT_RESTRICTED);
                    // For example, for an app package "a.b" this looks for a string resource named
                    // "a.b" in the vendor app.
                    String packageName = context.getPackageName();
                    int identifier = vendorContext.getResources().getIdentifier(packageName, "string",
                            vendorContext.getPackageName());
                    if (identifier > 0) {
                        source = vendorContext.getResources().getString(identifier);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MRGSLog.v(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
                }
            } else {
                source = this._utmSource;
            }
            // A missing or empty source sends nothing and leaves the sent flag unset.
            if (source != null && source.length() > 0) {
                MRGSMap request = new MRGSMap();
                request.put("GET", new MRGSMap("action", "Tracking"));
                request.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
                // VENDOR marks this request so that uploadFinished can recognise it and record
                // that the source was sent.
                request.put("SENDING_PARAMS",
                        new MRGSMap("SEND_NOW", true).addObject("VENDOR", true));
                MRGSTransferManager.addToSendingBuffer(request);
                MRGS.setUserDefaults("MRGSUtmSource", source);
                MRGSBroadcastReceiver.onVendorReceive(context, source);
            }
        }
    }

    /**
     * Both overloads wrap the preferences in MRGSSharedPreferences; the second uses the stored
     * application context, so it needs setAppContext first.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return new MRGSSharedPreferences(context, name);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return new MRGSSharedPreferences(mAppContext, name);
    }

    /**
     * A Handler built without an explicit Looper uses the Looper of the current thread, so the
     * delegate callbacks run on the thread that called service(), and that thread must have a
     * Looper.
     */
    private void initHandler() {
        this._handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                if (message.arg1 == MRGService.HANDLER_TYPE_SERVER_DATA) {
                    if (message.obj instanceof MRGSMap) {
                        MRGService._loadDelegate.loadServerDataDidFinished((MRGSMap) message.obj);
                        return true;
                    }
                } else if (message.arg1 == MRGService.HANDLER_TYPE_SERVER_PROMOBANNER) {
                    if (message.obj instanceof MRGSMap) {
                        MRGService._loadDelegate.loadPromoBannersDidFinished((MRGSMap) message.obj);
                        return true;
                    }
                }
                // Returning false for an unknown type or a non-map payload passes the message to
                // the Handler's own handleMessage, which does nothing here.
                return false;
            }
        });
    }

    /**
     * Queues the referral parameters stored by the broadcast receiver as a Tracking request. It
     * returns true only when a request was queued, and false when service() has not set a context,
     * when there are no parameters, or when the "_mrgs_removed" key is present.
     */
    boolean checkRefferer() {
        if (this._context != null) {
            MRGSMap tracking = new MRGSMap();
            tracking.putAll(MRGSBroadcastReceiver.retrieveReferralParams());
            if (tracking.size() > 0) {
                if (tracking.containsKey("_mrgs_removed")) {
                    return false;
                }
                MRGSMap request = new MRGSMap();
                request.put("GET", new MRGSMap("action", "Tracking"));
                request.put("POST", new MRGSMap("tracking", tracking));
                request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
                MRGSTransferManager.addToSendingBuffer(request);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears only the boolean flags; billing, utm source and push settings keep their values.
     */
    private void resetOptions() {
        MRGSLog.function();
        _debug = false;
        this._locations = false;
        this._isTestDevice = false;
        this._isCrashReports = false;
    }

    /**
     * Only keys present in the bundle overwrite fields, so later bundles layer over earlier ones.
     * The Boolean and String casts mean a value of the wrong type throws ClassCastException.
     */
    private void updateOptions(Bundle bundle) {
        MRGSLog.function();
        if (bundle != null) {
            if (bundle.containsKey("debug")) {
                _debug = (Boolean) bundle.get("debug");
            }
            if (bundle.containsKey("locations")) {
                this._locations = (Boolean) bundle.get("locations");
            }
            if (bundle.containsKey("testDevice")) {
                this._isTestDevice = (Boolean) bundle.get("testDevice");
            }
            if (bundle.containsKey("crashReports")) {
                this._isCrashReports = (Boolean) bundle.get("crashReports");
            }
            if (bundle.containsKey("billing")) {
                this._billing = (String) bundle.get("billing");
            }
            if (bundle.containsKey("utmSource")) {
                this._utmSource = bundle.getString("utmSource");
            }
            if (bundle.containsKey("pushNotifications")) {
                this._pushNotifications = bundle.getString("pushNotifications");
            }
            if (bundle.containsKey("localPushNotifications")) {
                this._isLocalPushEnabled = bundle.getBoolean("localPushNotifications");
            }
            // THROW_EXCEPTIONS follows the debug flag only when a bundle is applied, so a debug
            // change made by a server isTest reply does not reach it.
            MRGSReflection.THROW_EXCEPTIONS = _debug;
        }
    }

    /**
     * Throws so that initialization stops before _isRun is set when the dependency library reports
     * a different version.
     */
    private static void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("4.0.1")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Adds the stored offset to local unix time; for example, an offset of 10 and a local time of
     * 1000 give 1005... that is, 1010; with no offset stored it returns 0 rather than local time.
     */
    public int getServerTime() {
        return this._serverTime != 0 ? MRGS.timeUnix() + this._serverTime : 0;
    }

    /**
     * Parses a server reply and handles it by its action. Listeners registered for the action run
     * first. Then the server time offset is updated, promo-code actions go to MRGSPromoCodes, and
     * ServerData and PromoBanners replies without errorText are posted to the handler. A reply
     * that does not parse, or has no action, is ignored.
     */
    public void uploadFinished(String data, MRGSMap params) {
        MRGSLog.function();
        MRGSLog.v("loadData = " + data);
        MRGSMap answer = MRGSJson.mapWithString(data);
        if (answer != null && answer.valueForKey("action") != null) {
            if (answer.containsKey("isTest")) {
                String isTest = (String) answer.get("isTest");
                // An isTest of "1" can only turn debug on; any other value leaves the flag as it
                // was.
                _debug = _debug || isTest.equals("1");
            }
            String action = answer.valueForKey("action").toString();
            callUploadFinishedOnDelegates(data, params, action);
            if (answer.containsKey("currentTime")) {
                // Stores server minus local time; a currentTime of 1700 with a local time of 1690
                // stores 10, which getServerTime adds back.
                this._serverTime = Integer.parseInt(answer.valueForKey("currentTime").toString()) - MRGS.timeUnix();
            }
            if (action.equals("createPromoCode") || action.equals("getAllPromoCodes")) {
                Object errorText = answer.valueForKey("errorText");
                if (errorText != null) {
                    MRGSPromoCodes.instance().requestFail(errorText.toString());
                } else {
                    MRGSPromoCodes.instance().requestSuccess(answer);
                }
            } else {
                // Only an OK Tracking reply clears the stored referral parameters, and only a
                // request flagged VENDOR also marks the utm source as sent.
                if (action.equals("Tracking") && answer.containsKey("response") && answer.get("response").equals("OK")) {
                    MRGSBroadcastReceiver.removeReferralParams();
                    MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                    Object vendor = params.getFromPath("SENDING_PARAMS", "VENDOR");
                    if (vendor != null ? (Boolean) vendor : false) {
                        MRGS.setUserDefaults("MRGSIsSourceSent", true);
                    }
                }
                // An errorText stops ServerData and PromoBanners delivery, but the Tracking
                // bookkeeping above has already run.
                Object errorText = answer.valueForKey("errorText");
                if (errorText != null) {
                    MRGSLog.v("action = " + action);
                    MRGSLog.v("errorText = " + errorText);
                } else if (action.equals("ServerData")) {
                    if (_loadDelegate == null) {
                        MRGSLog.error("_loadDelegate is null");
                    } else if (answer != null) {
                        // Only the response.client sub-map reaches the delegate; a reply without
                        // it produces no callback.
                        MRGSMap response = (MRGSMap) answer.valueForKey("response");
                        if (response != null) {
                            MRGSMap client = (MRGSMap) response.valueForKey("client");
                            if (client != null) {
                                // Posting through the handler makes the delegate run on the
                                // handler's thread instead of the thread that called
                                // uploadFinished.
                                Message message = new Message();
                                message.arg1 = HANDLER_TYPE_SERVER_DATA;
                                message.obj = client;
                                this._handler.sendMessage(message);
                            }
                        }
                    }
                } else if (action.equals("PromoBanners")) {
                    if (_loadDelegate != null) {
                        // As for ServerData, a missing response means no callback.
                        MRGSMap promoResponse = (MRGSMap) answer.valueForKey("response");
                        MRGSMap promoClient = promoResponse != null ? (MRGSMap) promoResponse.valueForKey("client") : null;
                        if (promoClient != null) {
                            Message message2 = new Message();
                            message2.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                            message2.obj = promoClient;
                            this._handler.sendMessage(message2);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        }
    }

    /**
     * Calls the listeners registered for this action, in the order they were registered; an action
     * with no listeners does nothing.
     */
    private void callUploadFinishedOnDelegates(String data, MRGSMap params, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(action);
        if (list != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFinished(data, params);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap netParams, String message, MRGSMap netObject, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(action);
        if (list != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFailed(netParams, message, netObject);
            }
        }
    }

    /**
     * Finds the failed action at netParams.params.GET.action; if any level is missing, only the
     * first error line is logged and no listener is called.
     */
    public void uploadFailed(MRGSMap netParams, String message, MRGSMap netObject) {
        MRGSLog.error("uploadFailed error = " + message);
        if (netParams != null) {
            MRGSMap params = (MRGSMap) netParams.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap) params.valueForKey("GET");
                if (get != null) {
                    String action = (String) get.valueForKey("action");
                    MRGSLog.error("action = " + action + " uploadFailed error = " + message);
                    callUploadFailedOnDelegates(netParams, message, netObject, action);
                }
            }
        }
    }

    /**
     * Cookies are keyed by their index as strings, "0", "1" and so on; the request is flagged
     * SECURE and SEND_NOW.
     */
    public static void mmCookieSend(String[] cookies) {
        MRGSMap cookie = new MRGSMap();
        for (int i = 0; i < cookies.length; i++) {
            cookie.addObject("" + i, cookies[i]);
        }
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "mmCookieSend"));
        request.put("POST", new MRGSMap("cookie", cookie));
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        request.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public static void sendHandleException(String description) {
        sendHandleException(description, "UserException");
    }

    /**
     * No SENDING_PARAMS part is added, so the transfer manager's defaults decide when this is
     * sent.
     */
    public static void sendHandleException(String description, String reason) {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap post = new MRGSMap();
        post.put("Description", description);
        post.put("Reason", reason);
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public static void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    /**
     * The comment key is added only when a comment is given.
     */
    public static void markUserAsCheater(int want, int have, String comment) {
        MRGSMap request = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject("want", want);
        params.addObject("have", have);
        if (comment != null) {
            params.addObject("comment", comment);
        }
        request.put("GET", new MRGSMap("action", "userCheater"));
        request.put("POST", new MRGSMap("params", params));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * A repeated onStart for the activity already on top is ignored, so it is neither pushed twice
     * nor counted twice. The first activity to start runs onAppStart before the module and tracker
     * callbacks, and the count goes up afterwards.
     */
    public void onStart(Activity activity) {
        if (getIsRunService()) {
            Activity top = this.mActivityStack.peek();
            if (top == null || !top.equals(activity)) {
                long now = System.currentTimeMillis();
                MRGSLog.function();
                MRGSLog.v(activity.getClass().getName() + ".onStart()");
                this.mActivityStack.push(activity);
                if (this._activitiesCount == 0) {
                    onAppStart(activity);
                }
                this._moduleManager.onStart(activity);
                this._myTracker.onStart(activity);
                this._activitiesCount++;
                MRGSLog.v(
                        "[TIMING] MRGS.onStart() took " + (System.currentTimeMillis() - now) + " ms");
            } else {
                MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
            }
        } else {
            MRGSLog.error("MRGService.OnStart called before service init!");
        }
    }

    /**
     * Removes this activity from the stack, and runs onAppStop once the count returns to 0 after
     * the module and tracker callbacks.
     */
    public void onStop(Activity activity) {
        if (getIsRunService()) {
            MRGSLog.v(activity.getClass().getName() + ".onStop()");
            this.mActivityStack.pop(activity);
            this._moduleManager.onStop(activity);
            this._myTracker.onStop(activity);
            this._activitiesCount--;
            if (this._activitiesCount == 0) {
                onAppStop(activity);
                return;
            }
            return;
        }
        MRGSLog.error("MRGService.OnStop called before service init!");
    }

    /**
     * Resumes the transfer manager and session, and reloads ServerData at most once per 180
     * seconds. For example, if the last load was at 1000, a start at 1150 gives 150 and skips the
     * load, while a start at 1200 gives 200 and loads. The first start loads because the stored
     * time begins at 0.
     */
    private void onAppStart(Activity activity) {
        MRGSLog.v("App is starting");
        this._isAppActive = true;
        MRGSTransferManager.onResume();
        MRGSApplication.instance().startSession();
        if (this._locations) {
            MRGSLocationService.instance().onResume();
        }
        this._moduleManager.onAppStart(activity);
        long timeUnix = MRGS.timeUnix();
        long diffTime = timeUnix - this._timeLastSendServerData;
        MRGSLog.v("diffTime = " + diffTime);
        if (diffTime > 180) {
            this._timeLastSendServerData = timeUnix;
            MRGSServerData.instance().loadData();
        }
        MRGSUsers.instance().onResume();
        // Registration and the metric run on a background thread; a successful registration is
        // checked first, so it wins over the null-marker branch.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                // The last metric argument tells a first install, a cold start and a resume apart
                if (MRGSApplication.instance().registerApplication()) {
                    MRGSMetrics.addMetric(-1, 1, 0, 1);
                } else if (MRGService.this.mCleanStart == null) {
                    MRGSMetrics.addMetric(-1, 1, 0, 3);
                } else {
                    MRGSMetrics.addMetric(-1, 1, 0, 2);
                }
                // Set after the metric is sent, so only the first background run in this process
                // can see the marker as null.
                MRGService.this.mCleanStart = new Object();
            }
        });
    }

    /**
     * Undoes onAppStart: it ends the session, pauses transfers and location updates, and drops the
     * server time offset so getServerTime returns 0 until a new reply arrives.
     */
    private void onAppStop(Activity activity) {
        MRGSLog.v("App is closing");
        MRGSDevice.instance().updateHwMemoryUse();
        MRGSApplication.instance().endSession();
        MRGSTransferManager.onPause();
        // Zeroing the offset also stops getServerTime from using a value measured before the app
        // went to the background.
        this._serverTime = 0;
        this._moduleManager.onAppStop(activity);
        if (this._locations) {
            MRGSLocationService.instance().onPause();
        }
        MRGSUsers.instance().onPause();
        this._isAppActive = false;
    }

    /**
     * Builds a crash report with the throwing thread's stack trace and the name, priority, state
     * and stack of every live thread. It is queued with SEND_NOW false, and only when crash
     * reports are enabled; otherwise it is only logged.
     */
    static void exception(Thread thread, Throwable throwable) {
        MRGSLog.error("[UncaughtException] " + throwable.getLocalizedMessage(), throwable);
        MRGSMap otherThreads = new MRGSMap();
        for (Thread other : Thread.getAllStackTraces().keySet()) {
            String stackTrace = "";
            for (StackTraceElement stackTraceElement : other.getStackTrace()) {
                stackTrace = stackTrace + stackTraceElement + "\n";
            }
            MRGSMap threadInfo = new MRGSMap();
            threadInfo.addObject("name", other.getName());
            threadInfo.addObject("priority", other.getPriority());
            threadInfo.addObject("state", other.getState().toString());
            threadInfo.addObject("stackTrace", stackTrace);
            otherThreads.addObject(other.getName(), threadInfo);
        }
        MRGSLog.v(otherThreads.toString());
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        MRGSMap report = new MRGSMap();
        report.addObject("ExceptionReason", throwable.getMessage());
        report.addObject("ExceptionBacktrace", stringWriter.toString());
        report.addObject("threadName", thread.getName());
        report.addObject("threadPriority", thread.getPriority());
        report.addObject("threadState", thread.getState().toString());
        report.addObject("otherThreads", otherThreads);
        report.addObject("Reason", "UncaughtException");
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "HandleException"));
        request.put("POST", report);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", false));
        if (_instance._isCrashReports) {
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    /**
     * Goes through instance(), so it needs the app context set and creates the singleton if
     * service() has not run yet.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        instance().onActivityRes(activity, requestCode, resultCode, data);
    }

    private void onActivityRes(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.v(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (this.mResultListeners) {
            // Iterating over a copy lets a listener register or unregister during its callback;
            // the lock is re-entrant on the same thread, and the copy prevents a
            // ConcurrentModificationException.
            for (ActivityResultListener listener : new ArrayList<>(this.mResultListeners)) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * A listener already in the list is not added again, so each one is called once per result.
     */
    void registerResultListener(ActivityResultListener activityResultListener) {
        synchronized (this.mResultListeners) {
            if (!this.mResultListeners.contains(activityResultListener)) {
                this.mResultListeners.add(activityResultListener);
            }
        }
    }

    void unregisterResultListener(ActivityResultListener activityResultListener) {
        synchronized (this.mResultListeners) {
            this.mResultListeners.remove(activityResultListener);
        }
    }

    public void sendGAScreen(String screenName) {
        _googleAnalytics.screen(screenName);
    }

    public boolean isAppActive() {
        return this._isAppActive;
    }

    /**
     * Creates the action's list on first use and ignores a delegate already in it, so each
     * delegate is called once per reply of that action.
     */
    void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(action);
        if (list == null) {
            list = new LinkedList<>();
        }
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
        this._transferManagerDelegates.put(action, list);
    }

    /**
     * Implemented by code that wants the results forwarded from onActivityResult.
     */
    interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Carries a fixed message saying service() was not called.
     */
    public static class MRGServiceNotInitializedException extends Exception {
        MRGServiceNotInitializedException() {
            super("MRGService.service() method was not called!");
        }
    }
}
