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
     * Values accepted by the "billing" option. The default is BILLING_GOOGLE.
     */
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_CAFE_BAZAAR = "bazaar";
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_SAMSUNG = "samsung";
    /**
     * Used as Message.arg1 to tell server data and promo banner results apart in the handler.
     */
    private static int HANDLER_TYPE_SERVER_DATA = 1000;
    private static int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";
    private static MRGService _instance;
    private static boolean _isRun = false;
    private static MRGSServerData.MRGSServerDataDelegate _loadDelegate = null;
    static boolean _debug = false;
    /**
     * Holds the application context rather than an Activity, so it outlives individual screens.
     */
    private static Context mAppContext = null;
    private static final MRGSHostImpl _host = new MRGSHostImpl();
    private final MRGSActivityStack mActivityStack;
    /**
     * Number of started, not yet stopped activities. 0 means the app is in background.
     */
    private volatile int _activitiesCount;
    private Object mCleanStart;
    private MRGSMyTracker _myTracker;
    private int _serverTime;
    /**
     * Stores the context exactly as passed to service(), which may be an Activity.
     */
    private Context _context;
    private Handler _handler;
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
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> _transferManagerDelegates;
    private final List<ActivityResultListener> mResultListeners;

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

    public static synchronized MRGService instance() {
        MRGService mRGService;
        synchronized (MRGService.class) {
            if (_instance == null) {
                _instance = new MRGService();
                if (mAppContext == null) {
                    throw new RuntimeException(
                            "MRGS app context is null! Maybe you did not call MRGService.service() in your Application class.");
                }
                // Defaults are applied first, then any options found in the settings file override
                // them.
                _instance.resetOptions();
                MRGSSettings mRGSSettings = new MRGSSettings();
                if (mRGSSettings.readSettingFile(mAppContext)) {
                    _instance.updateOptions(mRGSSettings.getOptions());
                } else {
                    MRGSLog.error("Error in processing of file of settings!");
                }
            }
            mRGService = _instance;
        }
        return mRGService;
    }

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

    public Activity getCurrentActivity() {
        // Returns null when no started activity is on the stack.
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

    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret) {
        service(appContext, delegate, appId, appSecret, null);
    }

    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret, Bundle options) {
        service(appContext, delegate, appId, appSecret, options, null);
    }

    public static void service(Context appContext, MRGSServerData.MRGSServerDataDelegate delegate, String appId,
                               String appSecret, Bundle options, Bundle bundle) {
        long now = System.currentTimeMillis();
        MRGSLog.function();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", new Object[]{"4.0.1", "11183"}));
        MRGS.generateSessionId();
        // The application context must be set before instance() runs, because instance() throws
        // when no context is stored.
        setAppContext(appContext.getApplicationContext());
        _host.restore(mAppContext);
        instance();
        if (_instance != null) {
            // Both appId and appSecret must be non-empty, or initialization stops before any
            // module is set up.
            if (appId == null || appId.equals("") || appSecret == null || appSecret.length() == 0) {
                MRGSLog.error("error initialization MRGService, invalide params");
                return;
            }
            _instance._context = appContext;
            _loadDelegate = delegate;
            MRGSApplication.instance().setAppId(appId);
            MRGSApplication.instance().setAppSecret(appSecret);
            _instance._locations = false;
            MRGSSettings mRGSSettings = new MRGSSettings();
            if (!mRGSSettings.readSettingFile(mAppContext)) {
                MRGSLog.vp("MRGService.service can not read MRGService.xml!!!");
            }
            // Null or empty option bundles fall back to the settings file. A non-empty bundle
            // replaces the file's options instead of merging with them.
            if (options == null || options.isEmpty()) {
                MRGSLog.d("MRGService.service options bundle is empty. Got from settings file");
                options = mRGSSettings.getOptions();
            }
            if (bundle == null || bundle.isEmpty()) {
                MRGSLog.d("MRGService.service sdkBundle bundle is empty. Got from settings file");
                bundle = mRGSSettings.getExtSdkOptions();
            }
            _instance.updateOptions(options);
            _instance._moduleManager.initModules(_instance, options, bundle);
            // The handler must exist before MRGSTransferManager.run, since uploadFinished posts
            // ServerData and PromoBanners results through it.
            _instance.initHandler();
            MRGSCrashReports.subscribe(Thread.currentThread());
            MRGSLog.v("initialization MRGService!");
            // Throws on a version mismatch before _isRun is set, so onStart and onStop keep
            // refusing to work.
            checkMRGServiceDependencies();
            // onStart and onStop do nothing but log an error until this flag is set.
            _isRun = true;
            MRGSTransferManager.run(_instance);
            _instance.trackSource(appContext);
        } else {
            MRGSLog.v("error initialization MRGService!");
        }
        MRGSLog.v("[TIMING] MRGS.service() took " + String.valueOf(System.currentTimeMillis() - now) + " ms");
    }

    private void trackSource(Context context) {
        String str = null;
        // Sent at most until a Tracking request with VENDOR set gets an "OK" response. Until then
        // each service() call queues it again.
        if (!MRGS.getUserDefaults("MRGSIsSourceSent", false)) {
            // An utmSource option takes precedence over the string resource looked up in the
            // vendor app.
            if (this._utmSource == null || this._utmSource.length() <= 0) {
                try {
                    // Flag 4 is Context.CONTEXT_RESTRICTED. The resource is named after this app's
                    // package name, and getIdentifier returns 0 when no such string exists.
                    Context createPackageContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, 4);
                    String packageName = context.getPackageName();
                    int identifier = createPackageContext.getResources().getIdentifier(packageName, "string",
                            createPackageContext.getPackageName());
                    if (identifier > 0) {
                        str = createPackageContext.getResources().getString(identifier);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MRGSLog.v(String.format("Could not find source app %s", new Object[]{SOURCE_APP_PACKAGE_NAME}));
                }
            } else {
                str = this._utmSource;
            }
            if (str != null && str.length() > 0) {
                MRGSMap mRGSMap = new MRGSMap();
                mRGSMap.put("GET", new MRGSMap("action", "Tracking"));
                mRGSMap.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", str)));
                mRGSMap.put("SENDING_PARAMS",
                        new MRGSMap("SEND_NOW", Boolean.valueOf(true)).addObject("VENDOR", true));
                MRGSTransferManager.addToSendingBuffer(mRGSMap);
                MRGS.setUserDefaults("MRGSUtmSource", str);
                MRGSBroadcastReceiver.onVendorReceive(context, str);
            }
        }
    }

    public static SharedPreferences getSharedPreferences(Context context, String str) {
        return new MRGSSharedPreferences(context, str);
    }

    public static SharedPreferences getSharedPreferences(String str) {
        return new MRGSSharedPreferences(mAppContext, str);
    }

    private void initHandler() {
        // Handler(Callback) binds to the Looper of the calling thread, so service() must run on a
        // thread with a Looper. The delegate callbacks then run on that thread, not on the
        // transfer thread that delivers uploadFinished.
        this._handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                if (message.arg1 == MRGService.HANDLER_TYPE_SERVER_DATA) {
                    Object obj = message.obj;
                    if (!(obj == null || !(obj instanceof MRGSMap))) {
                        MRGService._loadDelegate.loadServerDataDidFinished((MRGSMap) obj);
                        return true;
                    }
                } else if (message.arg1 == MRGService.HANDLER_TYPE_SERVER_PROMOBANNER) {
                    Object obj2 = message.obj;
                    if (!(obj2 == null || !(obj2 instanceof MRGSMap))) {
                        MRGService._loadDelegate.loadPromoBannersDidFinished((MRGSMap) obj2);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns true only when referral parameters were queued for sending.
     */
    boolean checkRefferer() {
        if (this._context != null) {
            Map<String, String> retrieveReferralParams = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap mRGSMap = new MRGSMap();
            mRGSMap.putAll(retrieveReferralParams);
            if (mRGSMap.size() > 0) {
                // The "_mrgs_removed" marker means the referral was already handled, so nothing is
                // sent.
                if (mRGSMap.containsKey("_mrgs_removed")) {
                    return false;
                }
                MRGSMap mRGSMap2 = new MRGSMap();
                mRGSMap2.put("GET", new MRGSMap("action", "Tracking"));
                mRGSMap2.put("POST", new MRGSMap("tracking", mRGSMap));
                mRGSMap2.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.valueOf(true)));
                MRGSTransferManager.addToSendingBuffer(mRGSMap2);
                return true;
            }
        }
        return false;
    }

    /**
     * Billing and utmSource are not reset here. They keep their constructor defaults until an
     * option sets them.
     */
    private void resetOptions() {
        MRGSLog.function();
        _debug = false;
        this._locations = false;
        this._isTestDevice = false;
        this._isCrashReports = false;
    }

    /**
     * Only keys present in the bundle override current values. A null bundle changes nothing.
     */
    private void updateOptions(Bundle bundle) {
        MRGSLog.function();
        if (bundle != null) {
            if (bundle.containsKey("debug")) {
                // Each flag must be stored as a Boolean. A String such as "true" throws
                // ClassCastException, and a null value throws NullPointerException.
                _debug = ((Boolean) bundle.get("debug")).booleanValue();
            }
            if (bundle.containsKey("locations")) {
                this._locations = ((Boolean) bundle.get("locations")).booleanValue();
            }
            if (bundle.containsKey("testDevice")) {
                this._isTestDevice = ((Boolean) bundle.get("testDevice")).booleanValue();
            }
            if (bundle.containsKey("crashReports")) {
                this._isCrashReports = ((Boolean) bundle.get("crashReports")).booleanValue();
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
            // Reflection errors are thrown only in debug mode.
            MRGSReflection.THROW_EXCEPTIONS = _debug;
        }
    }

    private static void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("4.0.1")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    public int getServerTime() {
        // _serverTime holds the server clock minus the local clock, and 0 means no server time is
        // known. Example: currentTime 1000 arriving at local 990 stores 10, so a later local 1100
        // reports 1110.
        return this._serverTime != 0 ? MRGS.timeUnix() + this._serverTime : 0;
    }

    public void uploadFinished(String str, MRGSMap mRGSMap) {
        MRGSLog.function();
        MRGSLog.v("loadData = " + str);
        MRGSMap mRGSMap2 = MRGSJson.mapWithString(str);
        // Responses that fail to parse or carry no "action" are ignored entirely.
        if (mRGSMap2 != null && mRGSMap2.valueForKey("action") != null) {
            if (mRGSMap2.containsKey("isTest")) {
                String str2 = (String) mRGSMap2.get("isTest");
                // A test response can only turn debug on. It is never turned off here.
                boolean z = _debug || str2.equals("1");
                _debug = z;
            }
            String obj = mRGSMap2.valueForKey("action").toString();
            // Delegates registered for this action run before server time, promo code and server
            // data handling.
            callUploadFinishedOnDelegates(str, mRGSMap, obj);
            if (mRGSMap2.containsKey("currentTime")) {
                // Integer.parseInt throws NumberFormatException when currentTime is not an
                // integer.
                this._serverTime = Integer.parseInt(mRGSMap2.valueForKey("currentTime").toString()) - MRGS.timeUnix();
            }
            // Promo code actions are routed to MRGSPromoCodes and skip the tracking and server
            // data handling below.
            if (obj.equals("createPromoCode") || obj.equals("getAllPromoCodes")) {
                Object valueForKey = mRGSMap2.valueForKey("errorText");
                if (valueForKey != null) {
                    MRGSPromoCodes.instance().requestFail(valueForKey.toString());
                } else {
                    MRGSPromoCodes.instance().requestSuccess(mRGSMap2);
                }
            } else {
                if (obj.equals("Tracking") && mRGSMap2.containsKey("response") && mRGSMap2.get("response").equals("OK")) {
                    MRGSBroadcastReceiver.removeReferralParams();
                    MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                    Object fromPath = mRGSMap.getFromPath("SENDING_PARAMS", "VENDOR");
                    // The VENDOR flag is only put on requests by trackSource, so only a confirmed
                    // vendor source stops trackSource from sending again.
                    if (fromPath != null ? ((Boolean) fromPath).booleanValue() : false) {
                        MRGS.setUserDefaults("MRGSIsSourceSent", true);
                    }
                }
                // When errorText is present, the result is only logged, and ServerData and
                // PromoBanners are not delivered.
                Object valueForKey = mRGSMap2.valueForKey("errorText");
                if (valueForKey != null) {
                    String obj2 = valueForKey.toString();
                    MRGSLog.v("action = " + obj);
                    MRGSLog.v("errorText = " + obj2);
                } else if (obj.equals("ServerData")) {
                    if (_loadDelegate == null) {
                        MRGSLog.error("_loadDelegate is null");
                    } else if (mRGSMap2 != null) {
                        // Only response.client is handed to the delegate. Missing levels mean no
                        // callback at all.
                        MRGSMap mRGSMap3 = (MRGSMap) mRGSMap2.valueForKey("response");
                        if (mRGSMap3 != null) {
                            MRGSMap mRGSMap4 = (MRGSMap) mRGSMap3.valueForKey("client");
                            if (mRGSMap4 != null) {
                                Message message = new Message();
                                message.arg1 = HANDLER_TYPE_SERVER_DATA;
                                message.obj = mRGSMap4;
                                this._handler.sendMessage(message);
                            }
                        }
                    }
                } else if (obj.equals("PromoBanners")) {
                    if (_loadDelegate != null) {
                        // As for ServerData, a missing response means no callback.
                        MRGSMap promoResponse = (MRGSMap) mRGSMap2.valueForKey("response");
                        MRGSMap obj3 = promoResponse != null ? (MRGSMap) promoResponse.valueForKey("client") : null;
                        if (obj3 != null) {
                            Message message2 = new Message();
                            message2.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                            message2.obj = obj3;
                            this._handler.sendMessage(message2);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        }
    }

    private void callUploadFinishedOnDelegates(String str, MRGSMap mRGSMap, String str2) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(str2);
        if (list != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFinished(str, mRGSMap);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap mRGSMap, String str, MRGSMap mRGSMap2, String str2) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(str2);
        if (list != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFailed(mRGSMap, str, mRGSMap2);
            }
        }
    }

    public void uploadFailed(MRGSMap mRGSMap, String str, MRGSMap mRGSMap2) {
        MRGSLog.error("uploadFailed error = " + str);
        if (mRGSMap != null) {
            // A failed request is described as params.GET.action, and delegates are called only
            // when that whole path is present.
            MRGSMap mRGSMap3 = (MRGSMap) mRGSMap.valueForKey("params");
            if (mRGSMap3 != null) {
                mRGSMap3 = (MRGSMap) mRGSMap3.valueForKey("GET");
                if (mRGSMap3 != null) {
                    String str2 = (String) mRGSMap3.valueForKey("action");
                    MRGSLog.error("action = " + str2 + " uploadFailed error = " + str);
                    callUploadFailedOnDelegates(mRGSMap, str, mRGSMap2, str2);
                }
            }
        }
    }

    public static void mmCookieSend(String[] strArr) {
        MRGSMap mRGSMap = new MRGSMap();
        for (int i = 0; i < strArr.length; i++) {
            // Array elements are keyed by their index. For example, {"a","b"} becomes
            // {"0":"a","1":"b"}.
            mRGSMap.addObject("" + i, strArr[i]);
        }
        MRGSMap mRGSMap2 = new MRGSMap();
        mRGSMap2.put("GET", new MRGSMap("action", "mmCookieSend"));
        mRGSMap2.put("POST", new MRGSMap("cookie", mRGSMap));
        mRGSMap = new MRGSMap();
        mRGSMap.put("SEND_NOW", Boolean.valueOf(true));
        mRGSMap.put("SECURE", Boolean.valueOf(true));
        mRGSMap2.put("SENDING_PARAMS", mRGSMap);
        MRGSTransferManager.addToSendingBuffer(mRGSMap2);
    }

    public static void sendHandleException(String str) {
        sendHandleException(str, "UserException");
    }

    public static void sendHandleException(String str, String str2) {
        // No SENDING_PARAMS are set, unlike tracking requests, which ask for SEND_NOW.
        MRGSMap mRGSMap = new MRGSMap();
        mRGSMap.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap mRGSMap2 = new MRGSMap();
        mRGSMap2.put("Description", str);
        mRGSMap2.put("Reason", str2);
        mRGSMap.put("POST", mRGSMap2);
        MRGSTransferManager.addToSendingBuffer(mRGSMap);
    }

    public static void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    public static void markUserAsCheater(int want, int have, String str) {
        MRGSMap mRGSMap = new MRGSMap();
        MRGSMap mRGSMap2 = new MRGSMap();
        mRGSMap2.addObject("want", want);
        mRGSMap2.addObject("have", have);
        // The comment is omitted from the request when null.
        if (str != null) {
            mRGSMap2.addObject("comment", str);
        }
        mRGSMap.put("GET", new MRGSMap("action", "userCheater"));
        mRGSMap.put("POST", new MRGSMap("params", mRGSMap2));
        MRGSTransferManager.addToSendingBuffer(mRGSMap);
    }

    public void onStart(Activity activity) {
        if (getIsRunService()) {
            Activity peek = this.mActivityStack.peek();
            // A repeated onStart for the activity already on top is ignored and does not change
            // the counter.
            if (peek == null || !peek.equals(activity)) {
                long now = System.currentTimeMillis();
                MRGSLog.function();
                MRGSLog.v(activity.getClass().getName() + ".onStart()");
                this.mActivityStack.push(activity);
                // The first started activity starts the app session before the modules and tracker
                // see onStart. The counter is raised afterwards.
                if (this._activitiesCount == 0) {
                    onAppStart(activity);
                }
                this._moduleManager.onStart(activity);
                this._myTracker.onStart(activity);
                this._activitiesCount++;
                MRGSLog.v(
                        "[TIMING] MRGS.onStart() took " + String.valueOf(System.currentTimeMillis() - now) + " ms");
            } else {
                MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
            }
        } else {
            MRGSLog.error("MRGService.OnStart called before service init!");
        }
    }

    public void onStop(Activity activity) {
        if (getIsRunService()) {
            MRGSLog.v(activity.getClass().getName() + ".onStop()");
            this.mActivityStack.pop(activity);
            this._moduleManager.onStop(activity);
            this._myTracker.onStop(activity);
            // Every counted onStart needs a matching onStop. Reaching 0 ends the session after the
            // modules and tracker have stopped.
            this._activitiesCount--;
            if (this._activitiesCount == 0) {
                onAppStop(activity);
                return;
            }
            return;
        }
        MRGSLog.error("MRGService.OnStop called before service init!");
    }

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
        // _timeLastSendServerData starts at 0, so the first app start always loads server data.
        // Later starts reload only when more than 180 have passed, measured with MRGS.timeUnix().
        if (diffTime > 180) {
            this._timeLastSendServerData = timeUnix;
            MRGSServerData.instance().loadData();
        }
        MRGSUsers.instance().onResume();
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
                // Marks that an app start has already happened in this process, so later starts
                // are not reported as cold starts.
                MRGService.this.mCleanStart = new Object();
            }
        });
    }

    private void onAppStop(Activity activity) {
        MRGSLog.v("App is closing");
        MRGSDevice.instance().updateHwMemoryUse();
        MRGSApplication.instance().endSession();
        MRGSTransferManager.onPause();
        // Server time is forgotten while in background, so getServerTime returns 0 until a
        // response carries currentTime again.
        this._serverTime = 0;
        this._moduleManager.onAppStop(activity);
        if (this._locations) {
            MRGSLocationService.instance().onPause();
        }
        MRGSUsers.instance().onPause();
        this._isAppActive = false;
    }

    static void exception(Thread thread, Throwable th) {
        MRGSLog.error("[UncaughtException] " + th.getLocalizedMessage(), th);
        MRGSMap mRGSMap = new MRGSMap();
        // Captures the stack of every live thread, keyed by thread name. Threads sharing a name
        // overwrite each other.
        for (Thread thread2 : Thread.getAllStackTraces().keySet()) {
            String str = "";
            for (StackTraceElement stackTraceElement : thread2.getStackTrace()) {
                str = str + stackTraceElement + "\n";
            }
            MRGSMap mRGSMap2 = new MRGSMap();
            mRGSMap2.addObject("name", thread2.getName());
            mRGSMap2.addObject("priority", thread2.getPriority());
            mRGSMap2.addObject("state", thread2.getState().toString());
            mRGSMap2.addObject("stackTrace", str);
            mRGSMap.addObject(thread2.getName(), mRGSMap2);
        }
        MRGSLog.v(mRGSMap.toString());
        StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        stringWriter.toString();
        MRGSMap mRGSMap3 = new MRGSMap();
        mRGSMap3.addObject("ExceptionReason", th.getMessage());
        mRGSMap3.addObject("ExceptionBacktrace", stringWriter.toString());
        mRGSMap3.addObject("threadName", thread.getName());
        mRGSMap3.addObject("threadPriority", thread.getPriority());
        mRGSMap3.addObject("threadState", thread.getState().toString());
        mRGSMap3.addObject("otherThreads", mRGSMap);
        mRGSMap3.addObject("Reason", "UncaughtException");
        MRGSMap mRGSMap4 = new MRGSMap();
        mRGSMap4.put("GET", new MRGSMap("action", "HandleException"));
        mRGSMap4.put("POST", mRGSMap3);
        mRGSMap4.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.valueOf(false)));
        // Reads _instance, so the singleton must exist before this runs. Reports are queued
        // without SEND_NOW, and only when crashReports is enabled.
        if (_instance._isCrashReports) {
            MRGSTransferManager.addToSendingBuffer(mRGSMap4);
        }
    }

    public static void onActivityResult(Activity activity, int i, int i2, Intent intent) {
        // Goes through instance(), so it throws if no application context was set.
        instance().onActivityRes(activity, i, i2, intent);
    }

    private void onActivityRes(Activity activity, int i, int i2, Intent intent) {
        MRGSLog.v(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                new Object[]{activity.getComponentName().flattenToShortString(), Integer.valueOf(i),
                        Integer.valueOf(i2), intent}));
        synchronized (this.mResultListeners) {
            // Iterating over a copy lets a listener unregister itself inside its callback. The
            // lock is reentrant, so that call from the same thread does not block.
            for (ActivityResultListener listener : new ArrayList<>(this.mResultListeners)) {
                listener.onActivityResult(activity, i, i2, intent);
            }
        }
    }

    void registerResultListener(ActivityResultListener activityResultListener) {
        synchronized (this.mResultListeners) {
            // Duplicates are ignored, so each listener is called once per result.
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

    void registerTransferManagerDelegate(String str, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = this._transferManagerDelegates.get(str);
        if (list == null) {
            list = new LinkedList<>();
        }
        // The list is kept per action and skips duplicates, so a delegate registered twice is
        // called once.
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
        this._transferManagerDelegates.put(str, list);
    }

    interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Carries a fixed message stating that service() was never called.
     */
    public static class MRGServiceNotInitializedException extends Exception {
        MRGServiceNotInitializedException() {
            super("MRGService.service() method was not called!");
        }
    }
}
