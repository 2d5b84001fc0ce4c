/*
 * Collects device, display, network and identity details for an Android app and packages them into
 * MRGSMap payloads for the service. A lazily created singleton caches most values in fields after
 * the first read. Creating it resets those caches and starts a background advertising-id fetch.
 * getSendDictionary first resolves the device id through getOpenUDID, which may finish later on
 * another thread, and then reads every other getter into one map. Slow lookups such as total RAM,
 * root detection, geocoding and the advertising id run through MRGSThreadUtil or AsyncTask, so
 * their first reads can return null, false or defaults until background work writes volatile
 * fields.
 */
package ru.pelraro.mrgservice;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Only one instance exists, reached through instance(); the constructor is private.
 */
public class MRGSDevice {
    private static final String ODIN1_CHAR_SET = "iso-8859-1";
    private static final String ODIN1_SHA1_ALGORITHM = "SHA-1";
    private static final String TAG = "MRGSDevice";
    private static MRGSDevice _instance;
    /**
     * Set only by useOldUDIDMethod and never cleared; when true, getOpenUDID answers with the
     * stored legacy id instead of calling generateMrgsDeviceId.
     */
    private static boolean _oldUDID = false;
    private String _advertisingId;
    /**
     * Volatile because retrieveAdvertisingId writes it on a background thread while getters and
     * getSendDictionary read it elsewhere; true means a fetch produced a non-null id, or the
     * system predates Gingerbread.
     */
    private volatile boolean _advertisingIdSet;
    private String _memoryUse = null;
    private String _IMEI = null;
    private DisplayMetrics _displayMetrics = null;
    private int _applicationWidth = 0;
    private int _applicationHeight = 0;
    private int _screenWidth = 0;
    private int _screenHeight = 0;
    private float _screenScaledDensity = 0.0f;
    private float _screenDpiX = 0.0f;
    private float _screenDpiY = 0.0f;
    private String _name = null;
    /**
     * Package-visible device id, filled by generateMrgsDeviceId's synchronous path or by
     * getOpenUDIDOld; once set, getOpenUDID returns it directly.
     */
    String _openUDID = null;
    String _platform = null;
    private String _model = null;
    private String _systemName = null;
    private String _systemVersion = null;
    private String _openUDIDOld = null;
    private String _macAddressMD5 = null;
    private String _macAddress = null;
    private String _BuildSerial = null;
    private String _androidId = null;
    private int _reachability = 0;
    private String _carrier = null;
    /**
     * _memoryMax stays null until the background /proc/meminfo read finishes; _memoryMaxRunning
     * keeps getHwMemoryMax from starting a second read meanwhile.
     */
    private volatile String _memoryMax = null;
    private volatile boolean _memoryMaxRunning = false;
    private String _odin1;
    /**
     * Null means the root check has not started; isRooted sets false before launching it, and the
     * background task may later set true.
     */
    private volatile Boolean mIsRooted = null;

    public interface CallbackOpenUDID {
        void result( String value );
    }

    public interface Callback {
        void callback( Object value );
    }

    private MRGSDevice() {
    }

    /**
     * Synchronized so concurrent first calls create a single instance; update runs once inside the
     * lock and only schedules the advertising-id fetch without waiting for it.
     */
    public static synchronized MRGSDevice instance() {
        if ( _instance == null ) {
            _instance = new MRGSDevice();
            _instance.update();
        }
        return _instance;
    }

    private void initialization() {
        _IMEI = null;
        _BuildSerial = null;
        _macAddress = null;
        _macAddressMD5 = null;
        _carrier = null;
        _model = null;
        _name = null;
        _openUDID = null;
        _platform = null;
        _reachability = 0;
        _screenDpiX = 0.0f;
        _screenDpiY = 0.0f;
        _screenHeight = 0;
        _screenWidth = 0;
        _screenScaledDensity = 0.0f;
        _systemVersion = null;
        _memoryMax = null;
        _memoryMaxRunning = false;
        _memoryUse = null;
        // Before Gingerbread the advertising id is treated as settled with a null value, so
        // neither update nor getAdvertisingIdCallback tries to fetch it.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
            _advertisingIdSet = true;
        }
        else {
            _advertisingIdSet = false;
        }
        _advertisingId = null;
    }

    @Deprecated
    public static void useOldUDIDMethod() {
        // The flag is static, so it affects every later getOpenUDID call in the process; ids
        // already handed out are not changed.
        _oldUDID = true;
    }

    private DisplayMetrics getDisplayMetrics() {
        // Cached after the first non-null read; if no context is available yet, null is returned
        // and later calls try again.
        if ( _displayMetrics != null ) {
            return _displayMetrics;
        }
        try {
            Context context = getContext();
            if ( context != null ) {
                Context appContext = context.getApplicationContext();
                if ( appContext != null ) {
                    _displayMetrics = appContext.getResources().getDisplayMetrics();
                }
            }
        }
        catch ( Throwable t ) {
            Log.e( TAG, "getDisplayMetrics exception " + t.getMessage(), t );
        }

        return _displayMetrics;
    }

    private void update() {
        initialization();
        // retrieveAdvertisingId does nothing on the UI thread, so the fetch is handed to a
        // background thread here.
        if ( !_advertisingIdSet ) {
            MRGSThreadUtil.invokeInBackground( new Runnable() {

                @Override
                public void run() {
                    retrieveAdvertisingId();
                }
            } );
        }
    }

    public void getSendDictionary( final Callback callback ) {
        // All fields are gathered only after the device id resolves; when that goes through the
        // advertising-id AsyncTask, this callback and the caller's callback run later and possibly
        // on another thread.
        getOpenUDID( new CallbackOpenUDID() {

            @Override
            public void result( String openUDID ) {
                MRGSMap send = new MRGSMap();
                send.addObject( "openUDID", openUDID );
                send.addObject( "odin1", MRGSDevice.this.getODIN1() );
                send.addObject( "udid", MRGSDevice.instance().getOldOpenUDID() );
                // advertisingIdentifier is omitted until retrieveAdvertisingId has stored a
                // non-null id.
                if (_advertisingIdSet)
                    send.addObject( "advertisingIdentifier", _advertisingId);
                send.addObject( "language", MRGSDevice.this.getLanguage() );
                send.addObject( "country", MRGSDevice.this.getCountry() );
                send.addObject( "systemVersion", MRGSDevice.this.getSystemVersion() );
                send.addObject( "name", MRGSDevice.this.getName() );
                send.addObject( "model", MRGSDevice.this.getModel() );
                send.addObject( "localizedModel", MRGSDevice.this.getModel() );
                send.addObject( "systemName", MRGSDevice.this.getSystemName() );
                send.addObject( "macAddress", MRGSDevice.this.getMacAddressWiFiMD5() );
                send.addObject( "macAddressWiFi", MRGSDevice.this.getMacAddressWiFi() );
                send.addObject( "deviceSerial", MRGSDevice.this.getBuildSerial() );
                send.addObject( "IMEI", MRGSDevice.this.getIMEI() );
                send.addObject( "googleAccountPrimary", MRGSDevice.this.getGoogleAccountPrimary() );
                // memoryMax can be null on the first call, because getHwMemoryMax only starts its
                // background read then.
                send.addObject( "memoryMax", MRGSDevice.this.getHwMemoryMax() );
                send.addObject( "memoryUse", MRGSDevice.this.getHwMemoryUse() );
                send.addObject( "screenWidth", MRGSDevice.this.getScreenWidth() );
                send.addObject( "screenHeight", MRGSDevice.this.getScreenHeight() );
                send.addObject( "applicationWidth", MRGSDevice.this.getApplicationWidth() );
                send.addObject( "applicationHeight", MRGSDevice.this.getApplicationHeight() );
                // screenScale is always the constant 1; density is carried by scaleDensity and the
                // dpi fields.
                send.addObject( "screenScale", 1 );
                send.addObject( "scaleDensity", MRGSDevice.this.getScreenScaleDensity() );
                send.addObject( "screenDpiX", MRGSDevice.this.getScreenDpiX() );
                send.addObject( "screenDpiY", MRGSDevice.this.getScreenDpiY() );
                send.addObject( "currentTime", MRGS.timeUnix() );
                send.addObject( "timeZone", MRGSDevice.this.getTimeZone() );
                send.addObject( "platform", MRGSDevice.this.getPlatform() );
                send.addObject( "reachability", MRGSDevice.this.getReachability() );
                send.addObject( "carrier", MRGSDevice.this.getCarrier() );
                if ( getTestDevice() )
                    send.addObject( "testDevice", 1 );
                // The first isRooted call starts the check and reports false, so an early payload
                // sends jailbreak "0" regardless of the device.
                boolean isJailbreak = isRooted();
                send.addObject( "jailbreak", isJailbreak ? "1" : "0" );
                callback.callback( send );
            }
        } );
    }

    /**
     * Resolves the location to an address in the background and queues it for sending.
     */
    void locationManagerUpdate( final Location newLocation ) {
        MRGSThreadUtil.invokeInBackground( new Runnable() {
            @Override
            public void run() {
                // Locale.ENGLISH asks the geocoder for English place names whatever the device
                // locale; at most one address is requested.
                Geocoder geocoder = new Geocoder( getContext(), Locale.ENGLISH );
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation( newLocation.getLatitude(), newLocation.getLongitude(), 1 );
                }
                catch ( IOException e ) {
                    // After logging, an IOException abandons the update, so nothing is queued.
                    Log.e( MRGSLog.LOG_TAG, e.getMessage(), e );
                    MRGSLog.error( "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 Geocoder" );
                    return;
                }
                catch ( NullPointerException e ) {
                    // A null pointer here ends the task silently without sending anything.
                    return;
                }

                // Coordinates are sent even when no address comes back; the address fields are
                // added only for a non-empty result.
                MRGSMap post = new MRGSMap();
                post.addObject( "latitude", toString( Double.valueOf( newLocation.getLatitude() ) ) );
                post.addObject( "longitude", toString( Double.valueOf( newLocation.getLongitude() ) ) );
                if ( addresses != null && addresses.size() > 0 ) {
                    Address address = addresses.get( 0 );
                    // Address lines are read by index: 0 as Street, 1 as City and 3 as ZIP;
                    // toString turns a null line into an empty string.
                    post.addObject( "City", toString( address.getAddressLine( 1 ) ) );
                    post.addObject( "Country", toString( address.getCountryName() ) );
                    post.addObject( "CountryCode", toString( address.getCountryCode() ) );
                    // Name and State are always sent as empty strings.
                    post.addObject( "Name", "" );
                    post.addObject( "State", "" );
                    post.addObject( "ZIP", toString( address.getAddressLine( 3 ) ) );
                    post.addObject( "Street", toString( address.getAddressLine( 0 ) ) );
                    post.addObject( "SubAdministrativeArea", toString( address.getSubAdminArea() ) );
                    post.addObject( "SubThoroughfare", toString( address.getSubThoroughfare() ) );
                    post.addObject( "Thoroughfare", toString( address.getThoroughfare() ) );
                }

                // The action goes in the GET part and the fields in the POST part, and the whole
                // request is handed to MRGSTransferManager.addToSendingBuffer.
                MRGSMap request = new MRGSMap();
                request.put( "GET", new MRGSMap( "action", "deviceLocation" ) );
                request.put( "POST", post );
                MRGSTransferManager.addToSendingBuffer( request );
            }

            // Doubles go through Double.toString, e.g. 55.75 becomes "55.75"; null becomes an
            // empty string, so every key still has a value.
            String toString( Object o ) {
                if ( o == null )
                    return "";
                if ( o instanceof Double )
                    return Double.toString( ( ( Double ) o ).doubleValue() );
                return o.toString();
            }
        } );
    }

    /**
     * 0 - not connected, 2 - connected via mobile, Wi-Fi or Ethernet, 1 - connected otherwise.
     */
    public int getReachability() {
        // Recomputed on every call; _reachability only keeps the latest value.
        _reachability = isConnected( getContext() );
        return _reachability;
    }

    private int isConnected( Context context ) {

        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        boolean connected = false;
        boolean fastInternet = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later each Network is inspected; fastInternet is overwritten by
            // every connected one, so the type of the last connected network in iteration order
            // decides between 2 and 1.
            for (Network network: cm.getAllNetworks()) {
                NetworkInfo netInfo = cm.getNetworkInfo(network);
                if (netInfo != null && netInfo.isConnected()) {
                    connected = true;
                    fastInternet = isFastInternet(netInfo.getType());
                }

            }
        }else {
            // Older systems use getAllNetworkInfo, which can return null, hence the check.
            NetworkInfo[] netInfoArray = cm.getAllNetworkInfo();

            if (netInfoArray != null) {
                for (NetworkInfo netInfo : netInfoArray) {
                    if (netInfo.isConnected()) {
                        connected = true;
                        fastInternet = isFastInternet(netInfo.getType());
                    }
                }
            }
        }
        // Example: a connected Wi-Fi network seen last gives 2; a connected Bluetooth network seen
        // last gives 1; nothing connected gives 0.
        if (connected)
            return fastInternet ? 2 : 1;
        else
            return 0;
    }

    /**
     * Mobile, Wi-Fi and Ethernet count as fast; every other connection type, including VPN and
     * Bluetooth, counts as slow.
     */
    private static boolean isFastInternet(int type) {
        return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }

    public int getStatusBarHeight() {
        // Estimates 25 dp in pixels, rounded up: density 2.75 gives ceil(68.75) = 69; without
        // metrics it returns 0.
        if ( getDisplayMetrics() != null )
            return ( int ) Math.ceil( 25 * getDisplayMetrics().density );
        return 0;
    }

    public int getApplicationWidth() {
        // Zero doubles as "not read yet", so the value is cached only once metrics were available;
        // until then each call retries.
        if ( _applicationWidth == 0 ) {
            if ( getDisplayMetrics() != null )
                _applicationWidth = getDisplayMetrics().widthPixels;
        }
        return _applicationWidth;
    }

    public int getApplicationHeight() {
        if ( _applicationHeight == 0 ) {
            if ( getDisplayMetrics() != null )
                _applicationHeight = getDisplayMetrics().heightPixels;
        }
        return _applicationHeight;
    }

    public int getScreenWidth() {
        // Screen size is taken as the application size from the display metrics; the _screen
        // fields just mirror it.
        _screenWidth = getApplicationWidth();
        return _screenWidth;
    }

    public int getScreenHeight() {
        _screenHeight = getApplicationHeight();
        return _screenHeight;
    }

    public float getScreenScaleDensity() {
        // Same zero-as-unset caching as the width getters, so a metrics value of zero is read
        // again on each call.
        if ( _screenScaledDensity == 0 ) {
            if ( getDisplayMetrics() != null )
                _screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return _screenScaledDensity;
    }

    public float getScreenDpiX() {
        if ( _screenDpiX == 0 ) {
            if ( getDisplayMetrics() != null )
                _screenDpiX = getDisplayMetrics().xdpi;
        }
        return _screenDpiX;
    }

    public float getScreenDpiY() {
        if ( _screenDpiY == 0 ) {
            if ( getDisplayMetrics() != null )
                _screenDpiY = getDisplayMetrics().ydpi;
        }
        return _screenDpiY;
    }

    public String getName() {
        if ( _name == null ) {
            // The device name is the manufacturer-and-model string from getModel.
            _name = getModel();
        }
        return _name;
    }

    public String getPlatform() {
        if ( _platform == null ) {
            _platform = "Android";
        }
        return _platform;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G930F".
     */
    public String getModel() {
        if ( _model == null ) {
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    public String getSystemName() {
        if ( _systemName == null ) {
            _systemName = "Android";
        }
        return _systemName;
    }

    public String getSystemVersion() {
        if ( _systemVersion == null )
            _systemVersion = Build.VERSION.RELEASE;
        return _systemVersion;
    }

    boolean getTestDevice() {
        // Reads the flag directly from MRGService's instance, so the testDevice key follows that
        // field at the moment the payload is built.
        return MRGService.instance()._isTestDevice;
    }

    @Deprecated
    public String getOpenUDIDOld() {
        // The target SDK check only logs; the id is returned either way. A null context raises the
        // NullPointerException caught below.
        int sdk = 0;
        try {
            sdk = getContext().getApplicationInfo().targetSdkVersion;
            // LOLLIPOP_MR1 is API 22, so the warning appears for apps targeting 23 or higher.
            if ( sdk > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                Log.e( TAG, "Invalid call of getOpenUDIDOld on targetSdkVersion = " + sdk );
            }
        }
        catch ( NullPointerException e ) {

            Log.e( TAG, e.getMessage() );
        }


        // Shares _openUDID with getOpenUDID, so whichever path sets it first decides the value
        // both return.
        if ( _openUDID == null ) {
            _openUDID = generateMailRuId();
        }
        return _openUDID;
    }

    public void getOpenUDID( CallbackOpenUDID callback ) {
        Log.d( TAG, "getOpenUDID() called with: " + "callback = [" + callback + "] " + "_openUDID = " + ( _openUDID == null ? "null" : _openUDID ) );
        // There are three routes. A cached _openUDID answers synchronously. Otherwise the newer
        // derivation runs, unless useOldUDIDMethod was called, in which case the legacy id is
        // returned synchronously.
        if ( _openUDID != null ) {
            callback.result( _openUDID );
        }
        else if ( !_oldUDID ) {
            generateMrgsDeviceId( callback );
        }
        else {
            callback.result( getOldOpenUDID() );
        }
    }

    /**
     * Takes the cached device id, otherwise derives it from the device identifiers
     * or, when IMEI and account are empty, from the advertising id.
     */
    private void generateMrgsDeviceId( final CallbackOpenUDID callbackOpenUDID ) {
        // The primary account string is the MRGSIDCache key, so a cached id is looked up per
        // account.
        final String googleAccountPrimary = getGoogleAccountPrimary();

        String result = MRGSIDCache.getOpenUDID( googleAccountPrimary );

        Log.d( TAG, "generateMrgsDeviceId() called with: " + "callbackOpenUDID = [" + callbackOpenUDID + "] " + "result = " + ( result != null ? result : "null" ) );
        if ( result == null ) {
            String androidId = getAndroidId();
            String IMEI = getIMEI();
            String BuildSerial = getBuildSerial();

            // When both IMEI and account are empty, the id comes from the advertising id. As
            // written, getIMEI and getGoogleAccountPrimary both return empty strings, so this
            // branch is the one taken.
            if ( IMEI.equals( "" ) && googleAccountPrimary.equals( "" ) ) {
                if ( !isAdvertisingIdSet() ) {
                    // The advertising id is not known yet, so the result arrives asynchronously;
                    // the early return keeps the callback at the end of the method from also
                    // firing.
                    getAdvertisingIdCallback( new CallbackOpenUDID() {
                        @Override
                        public void result( String s ) {
                            // A missing or empty advertising id falls back to _openUDID, then to
                            // the legacy id; this path caches the id in MRGSIDCache but does not
                            // set _openUDID.
                            if ( s == null || s.equals( "" ) ) {
                                if ( _openUDID != null )
                                    s = _openUDID;
                                else
                                    s = getOldOpenUDID();
                            }
                            MRGSIDCache.setOpenUDID( googleAccountPrimary, s );
                            MRGSLog.v( "generateMrgsDeviceId: " + s );
                            callbackOpenUDID.result( s );
                        }
                    } );
                    return;
                }
                else {
                    // The id is already settled; before Gingerbread it is null, and that null is
                    // then cached and passed on.
                    result = getAdvertisingId();
                }
            }
            else {
                // The four strings are joined without separators before hashing, e.g. "abc" + "" +
                // "XYZ" + "" hashes "abcXYZ".
                result = MRGS.md5( androidId + IMEI + BuildSerial + googleAccountPrimary );
            }
            MRGSIDCache.setOpenUDID( googleAccountPrimary, result );
            _openUDID = result;
        }

        MRGSLog.v( "generateMrgsDeviceId: " + result );
        callbackOpenUDID.result( result );
    }

    /**
     * Legacy derivation used by getOpenUDIDOld: it uses the same cache key and MD5 input as
     * generateMrgsDeviceId but never falls back to the advertising id.
     */
    String generateMailRuId() {
        String googleAccountPrimary = getGoogleAccountPrimary();
        String result = MRGSIDCache.getOpenUDID( googleAccountPrimary );
        if ( result == null ) {
            result = MRGS.md5( getAndroidId() + getIMEI() + getBuildSerial() + googleAccountPrimary );
            MRGSIDCache.setOpenUDID( googleAccountPrimary, result );
        }
        return result;
    }

    private String getOldOpenUDID() {
        // Cached per instance; the value persisted under the "OpenUdid" user default keeps it
        // stable across launches.
        if ( _openUDIDOld == null ) {
            _openUDIDOld = generateOpenUDIDOld();
        }
        return _openUDIDOld;
    }

    private String generateOpenUDIDOld() {
        String openUdid = MRGS.getUserDefaults( "OpenUdid", null );
        if ( openUdid == null ) {
            String identificator = getAndroidId();
            // Missing, known-invalid or too short Android IDs are replaced by a random id
            if ( identificator == null || identificator.equals( "9774d56d682e549c" ) || identificator.length() < 15 ) {
                SecureRandom random = new SecureRandom();
                // 64 random bits printed in hex; BigInteger drops leading zeros, so the result can
                // be shorter than 16 characters.
                openUdid = new BigInteger( 64, random ).toString( 16 );
            }
            else
                openUdid = identificator;
            // The value is stored whichever source was chosen, so later launches read it back
            // instead of recomputing it.
            MRGS.setUserDefaults( "OpenUdid", openUdid );
        }
        return openUdid;
    }

    /**
     * Receives the account name from getGoogleAccountAsync; it gets an empty string on systems
     * before N or when the chooser is cancelled.
     */
    public static interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived( String googleAccount );
    }


    /**
     * MD5 of the Wi-Fi MAC address.
     */
    public String getMacAddressWiFiMD5() {
        // getMacAddressWiFi returns "" rather than null on failure, so an empty MAC is hashed and
        // cached as well.
        if ( _macAddressMD5 == null ) {
            String mac = getMacAddressWiFi();
            if ( mac != null )
                _macAddressMD5 = MRGS.md5( mac );
        }
        return _macAddressMD5;
    }

    /**
     * Wi-Fi MAC address in upper case, or an empty string if unavailable.
     */
    public String getMacAddressWiFi() {
        try {
            // Only a successful read is cached; a failure returns an empty string and is retried
            // on the next call.
            if ( _macAddress == null ) {
                WifiManager manager;
                try {
                    Context context = getContext();
                    manager = ( WifiManager ) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
                }
                catch ( java.lang.Exception e ) {
                    return "";
                }
                // Any exception here, for example from a null connection info or MAC, drops to the
                // outer catch and yields an empty string.
                _macAddress = ( manager.getConnectionInfo() ).getMacAddress().toUpperCase();
            }
            return _macAddress;
        }
        catch ( java.lang.Exception e ) {
        }
        return "";
    }

    /**
     * Build.SERIAL, or "sdk < 9" on older systems.
     */
    public String getBuildSerial() {
        if ( _BuildSerial == null ) {
            // Build.SERIAL exists only from API 9 (Gingerbread), hence the placeholder text on
            // older systems.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
                _BuildSerial = Build.SERIAL;
            }
            else {
                _BuildSerial = "sdk < 9";
            }
        }
        return _BuildSerial;
    }

    /**
     * IMEI is not collected; always an empty string.
     */
    public String getIMEI() {
        // The field is overwritten on every call, so it never holds anything but the empty string.
        _IMEI = "";
        return _IMEI;
    }

    public void getGoogleAccountAsync( final Activity activity, final MRGSGoogleAccountListener listener ) {
        // Before N the account comes back synchronously from getGoogleAccountPrimary; from N on,
        // the system account chooser is shown and the answer arrives through the activity result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            listener.onGoogleAccountReceived( getGoogleAccountPrimary() );
        } else {
            // The listener is registered before the chooser starts, so it is in place when the
            // result arrives; it removes itself on the first result carrying the request code.
            MRGService.instance().registerResultListener( new MRGService.ActivityResultListener() {
                @Override
                public void onActivityResult( Activity resultActivity, int requestCode, int resultCode, Intent data ) {
                    if ( requestCode == GOOGLE_ACCOUNT_REQUEST_CODE ) {
                        MRGService.instance().unregisterResultListener( this );
                        // An OK result without data, or any result code other than OK or CANCELED,
                        // unregisters the listener without calling it back.
                        if ( resultCode == Activity.RESULT_OK && data != null ) {
                            String s = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
                            listener.onGoogleAccountReceived( s );
                        } else if ( resultCode == Activity.RESULT_CANCELED ) {
                            listener.onGoogleAccountReceived( "" );
                            MRGSLog.v( "getGoogleAccountAsync user canceled account choosing" );
                        }
                    }
                }
            } );

            // Restricts the chooser to accounts of type "com.google"; the other arguments are left
            // null.
            Intent intent = AccountManager.newChooseAccountIntent( null, null, new String[]{ "com.google" }, null, null, null, null );
            activity.startActivityForResult( intent, GOOGLE_ACCOUNT_REQUEST_CODE );
        }
    }

    /**
     * Evaluates to 10012; onActivityResult matches results against this value.
     */
    private static final int GOOGLE_ACCOUNT_REQUEST_CODE = 1001 * 10 + 2;

    /**
     * Always returns an empty string, which generateMrgsDeviceId and generateMailRuId use as the
     * cache key and hash input.
     */
    public String getGoogleAccountPrimary() {
        return "";
    }

    public String getAndroidId() {
        if ( _androidId == null ) {
            // A null ANDROID_ID is stored as an empty string, so the concatenated hash inputs
            // never contain the text "null".
            _androidId = Settings.Secure.getString( getContext().getContentResolver(), Settings.Secure.ANDROID_ID );
            if ( _androidId == null )
                _androidId = "";
        }
        return _androidId;
    }

    /**
     * SIM operator name, or an empty string.
     */
    public String getCarrier() {
        if ( _carrier == null ) {
            try {
                // Any failure, including a missing context or telephony service, is logged and
                // leaves the value null; it is then stored as an empty string and cached.
                _carrier = ( ( TelephonyManager ) getContext().getSystemService( Context.TELEPHONY_SERVICE ) ).getSimOperatorName();
            }
            catch ( java.lang.Throwable e ) {
                Log.e( "MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e );
            }
            if ( _carrier == null )
                _carrier = "";
        }
        return _carrier;
    }


    /**
     * Offset from UTC, e.g. "+0400".
     */
    public String getTimeZone() {
        // Offset in minutes at the current instant, so daylight saving is included. Example: UTC+4
        // gives 240, printed "+0400"; UTC-5:30 gives -330, sign "-", hour abs(-5) = 5, minute
        // abs(-30) = 30, printed "-0530".
        int offset = TimeZone.getDefault().getOffset( ( new Date() ).getTime() ) / 1000 / 60;
        String sign = offset >= 0 ? "+" : "-";
        int hour = Math.abs( offset / 60 );
        int min = Math.abs( offset % 60 );
        // Locale.ENGLISH keeps the digits ASCII regardless of the device locale.
        return String.format( Locale.ENGLISH, "%s%02d%02d", sign, hour, min );
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Country code in upper case: network country, then SIM country, then the locale's country.
     */
    public String getCountry() {
        String country = "";
        try {
            TelephonyManager telephonyManager = ( TelephonyManager ) getContext().getSystemService( Context.TELEPHONY_SERVICE );

            if ( telephonyManager != null ) {
                // Network country comes first, then SIM country, then the default locale; each
                // step runs only if the previous one gave null or empty.
                country = telephonyManager.getNetworkCountryIso();
                if ( country == null || country.length() < 1 )
                    country = telephonyManager.getSimCountryIso();
            }
        }
        catch ( java.lang.Throwable e ) {
            Log.e( "MRGSDevice::getCountry", "Throwable " + e.getMessage(), e );
        }

        if ( ( country == null || country.length() < 1 ) && Locale.getDefault() != null )
            country = Locale.getDefault().getCountry();
        // Telephony ISO codes are lower case, so upper-casing gives all three sources one form,
        // e.g. "de" becomes "DE".
        return country != null ? country.toUpperCase() : "";
    }

    /**
     * Total PSS of the first running app process, in MB.
     */
    public String getHwMemoryUse() {
        if ( _memoryUse == null ) {
            ActivityManager mActivityManager = ( ActivityManager ) getContext().getSystemService( Context.ACTIVITY_SERVICE );
            List<ActivityManager.RunningAppProcessInfo> pids = mActivityManager.getRunningAppProcesses();
            if ( pids != null ) {
                Map<Integer, String> pidMap = new TreeMap<Integer, String>();
                // Only the first entry of the running-process list is measured, so the TreeMap
                // holds a single pid.
                ActivityManager.RunningAppProcessInfo myAppInfo = pids.get( 0 );
                pidMap.put( myAppInfo.pid, myAppInfo.processName );

                int totalMem = 0;
                for ( int pid : pidMap.keySet() ) {
                    Debug.MemoryInfo[] memInfos = mActivityManager.getProcessMemoryInfo( new int[]{ pid } );
                    if ( memInfos != null )
                        for ( Debug.MemoryInfo memInfo : memInfos )
                            totalMem = ( ( memInfo.getTotalPss() / 1024 ) );
                }
                _memoryUse = "" + totalMem;
            }
            else
                _memoryUse = "0";
        }
        return _memoryUse;
    }

    String updateHwMemoryUse() {
        // Clearing the cache makes the following getHwMemoryUse read fresh numbers.
        _memoryUse = null;
        return getHwMemoryUse();
    }

    /**
     * Total RAM in MB, read from /proc/meminfo in the background; null until it is known.
     */
    public String getHwMemoryMax() {
        // Returns at once while a read is running or once a value exists; the first call therefore
        // returns null, and a later call sees the result.
        if ( _memoryMax != null || _memoryMaxRunning )
            return _memoryMax;
        _memoryMaxRunning = true;
        MRGSThreadUtil.invokeInBackground( new Runnable() {
            @Override
            public void run() {
                Long mem_usage = ( long ) 0;
                RandomAccessFile reader = null;
                try {
                    reader = new RandomAccessFile( "/proc/meminfo", "r" );
                    long[] mem_raw = new long[4];
                    // Reads the first four lines of /proc/meminfo, each shaped "Label: value kB";
                    // e.g. "MemTotal: 2048000 kB" yields 2048000.
                    for ( int i = 0; i < 4; i++ ) {
                        String load = reader.readLine();
                        String[] tmp = load.split( ":" );
                        tmp[1] = tmp[1].replace( "kB", "" ).trim();
                        mem_raw[i] = Long.parseLong( tmp[1] );

                    }
                    // Only the first line, converted from kB to MB (2048000 / 1024 = 2000),
                    // becomes _memoryMax; the free amount and the percentage are only logged.
                    mem_usage = mem_raw[0] / 1024;
                    Long mem_free = ( mem_raw[1] + mem_raw[2] + mem_raw[3] ) / 1024;
                    Long mem_used = mem_usage - mem_free;

                    float per = mem_used.floatValue() / mem_usage.floatValue();
                    int percent = ( int ) ( per * 100 );

                    MRGSLog.v( "total " + mem_usage + " free " + mem_free + " rate " + percent );

                }
                catch ( Exception ex ) {
                    Log.e( MRGSLog.LOG_TAG, ex.getMessage(), ex );
                }
                finally {
                    try {
                        if ( reader != null )
                            reader.close();
                    }
                    catch ( IOException e ) {
                        Log.e( MRGSLog.LOG_TAG, e.getMessage(), e );
                    }

                    // Set in finally so every run ends: a read that fails before the total is
                    // computed stores "0", and the running flag is cleared either way.
                    _memoryMax = "" + mem_usage;
                    _memoryMaxRunning = false;
                }
            }
        } );
        return _memoryMax;
    }

    private Context getContext() {
        return MRGService.getAppContext();
    }

    public String getODIN1() {
        if ( _odin1 != null )
            return _odin1;

        Context activity = getContext();
        // Without a context nothing is cached and null is returned, so a later call can try again.
        if ( activity == null )
            return null;

        String android_id = null;
        try {
            android_id = Settings.System.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID );
        }
        catch ( Exception e ) {
            // try again
            try {
                // Read once more after an exception; a second failure returns null without
                // caching.
                android_id = Settings.System.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID );
            }
            catch ( Exception e2 ) {
                MRGSLog.v( "Error generating ODIN1: " + e2.getMessage() );
                return null;
            }
        }

        // A null android_id makes SHA1 fail inside its try and return null, so _odin1 stays null
        // and is recomputed next time.
        _odin1 = MRGSDevice.SHA1( android_id );
        return _odin1;
    }

    private static String SHA1( String text ) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance( ODIN1_SHA1_ALGORITHM );
            // ISO-8859-1 maps each character in that set to one byte, so text.length() matches the
            // byte count passed to update.
            md.update( text.getBytes( ODIN1_CHAR_SET ), 0, text.length() );
            byte[] sha1hash = md.digest();
            return convertToHex( sha1hash );
        }
        catch ( Exception e ) {
            MRGSLog.v( "Error generating generating SHA-1: " + e.getMessage() );
        }
        return null;
    }

    private static String convertToHex( byte[] data ) {
        StringBuilder buf = new StringBuilder();
        for ( int i = 0; i < data.length; i++ ) {
            // Each byte yields two lowercase hex digits, high nibble first: 0xAF gives 'a' then
            // 'f', and a 20-byte SHA-1 digest gives 40 characters. The & 0x0F strips the sign bits
            // that >>> leaves from a negative byte.
            int halfbyte = ( data[i] >>> 4 ) & 0x0F;
            int two_halfs = 0;
            do {
                if ( ( 0 <= halfbyte ) && ( halfbyte <= 9 ) ) {
                    buf.append( ( char ) ( '0' + halfbyte ) );
                }
                else {
                    buf.append( ( char ) ( 'a' + ( halfbyte - 10 ) ) );
                }
                halfbyte = data[i] & 0x0F;
            } while ( two_halfs++ < 1 );
        }
        return buf.toString();
    }

    public boolean isAdvertisingIdSet() {
        return _advertisingIdSet;
    }

    public String getAdvertisingId() {
        return _advertisingId;
    }

    /** 
     * Get the Google Advertising Identifier, if available.
     */
    private void getAdvertisingIdCallback( final CallbackOpenUDID callback ) {
        Log.d( TAG, "getAdvertisingIdCallback() called with: " + "callback = [" + callback + "] isAdvertisingIdSet()" + isAdvertisingIdSet() );
        // A settled id, including the null id marked set before Gingerbread, is returned
        // synchronously without starting a task.
        if ( isAdvertisingIdSet() ) {
            callback.result( getAdvertisingId() );
            return;
        }
        // Records the caller's thread: UI-thread callers get the result in onPostExecute on the
        // main thread, others get it directly from doInBackground on the worker thread.
        final boolean uiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground( Void... voids ) {
                Log.d( TAG, "AsyncTask.doInBackground() called with: " + "callback = [" + callback + "] " + "uiTread = " + uiThread );
                // retrieveAdvertisingId is synchronized, so if update's background fetch is still
                // running this waits for it and then returns early.
                retrieveAdvertisingId();
                if ( !uiThread )
                    callback.result( MRGSDevice.this._advertisingId );
                // The returned value feeds onPostExecute, which delivers it only to UI-thread
                // callers.
                return MRGSDevice.this._advertisingId;
            }

            @Override
            protected void onPostExecute( String s ) {
                super.onPostExecute( s );
                Log.d( TAG, "AsyncTask.onPostExecute() called with: " + "callback = [" + callback + "] " + "uiTread = " + uiThread );
                if ( uiThread ) {
                    callback.result( s );
                }
            }
        }.execute();
    }

    private synchronized void retrieveAdvertisingId() {
        // Once set, the id is never fetched again; a failed or null fetch leaves the flag false,
        // so the next call retries.
        if ( _advertisingIdSet )
            return;
        _advertisingId = null;
        _advertisingIdSet = false;
        // The advertising id may only be retrieved off the UI thread
        if ( !( Looper.getMainLooper().getThread() == Thread.currentThread() ) ) {
            try {
                Context context = getContext();
                if ( context != null ) {
                    // getAdvertisingIdInfo blocks, which is why it only runs off the main thread;
                    // missing Play Services shows up as NoClassDefFoundError.
                    _advertisingId = AdvertisingIdClient.getAdvertisingIdInfo( context ).getId();
                }
            }
            catch ( NoClassDefFoundError e ) {
                MRGSLog.v( "Google Play Services not found! Could not retrieve Advertising ID" );
            }
            catch ( Exception e ) {
                MRGSLog.v( "Fail to retrieve Advertising ID: " + e.getMessage() );
            }

            _advertisingIdSet = ( _advertisingId != null );
        }
        else
            MRGSLog.v( "It is not allowed to retrieve Advertising ID in UI-tread" );
    }

    /**
     * Returns the last known root state; the check itself runs in the background.
     */
    public boolean isRooted() {
        if ( mIsRooted == null ) {
            // Set to false before the task starts so later calls return at once; the first caller
            // always gets false.
            mIsRooted = false;
            MRGSThreadUtil.invokeInBackground( new Runnable() {
                @Override
                public void run() {
                    // The checks stop at the first hit: first the Superuser app file, then an su
                    // binary in any PATH directory, then one in a fixed list of common locations.
                    File SuperUser = new File( "/system/app/Superuser.apk" );
                    if ( SuperUser.exists() ) {
                        mIsRooted = true;
                        return;
                    }

                    String pathEnv = System.getenv( "PATH" );
                    if ( pathEnv != null ) {
                        String[] paths = pathEnv.split( ":" );
                        if ( isSuExists( paths ) ) {
                            mIsRooted = true;
                            return;
                        }

                        String[] commonPaths = new String[]{ "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

                        // The fixed list is only checked when PATH is set; without PATH the result
                        // stays false.
                        if ( isSuExists( commonPaths ) ) {
                            mIsRooted = true;
                            return;
                        }

                    }
                }
            } );

        }
        return mIsRooted;
    }

    private static boolean isSuExists( String[] searchPaths ) {
        for ( String path : searchPaths ) {
            // Adds the missing slash, so "/system/bin" becomes "/system/bin/su", while "/sbin/"
            // becomes "/sbin/su".
            if ( !path.endsWith( "/" ) )
                path += "/";
            String filePath = path + "su";
            File file = new File( filePath );
            final boolean exists = file.exists();
            if ( exists )
                return true;
        }
        return false;
    }
}
