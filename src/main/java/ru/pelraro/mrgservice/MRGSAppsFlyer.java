/*
 * Drives the tracking library entirely through MRGSReflection, so this class compiles without it
 * and needs it at run time only when enabled. init() keeps the context and, if enabled, checks the
 * library class exists, sets the app key read by setParam, and sets the user id to the openUDID
 * once MRGSDevice returns it. Every other method returns at once when disabled and forwards a
 * start, purchase, custom event or broadcast to the library.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

class MRGSAppsFlyer extends MRGSExtSDK {
    private String _appKey = "";
    private Context _context = null;
	
    @Override
    protected void setParam(String name, String val) {
        // Only the app_key parameter is used; it must arrive before init() to reach the library.
        if (name.equals("app_key"))
            _appKey = val;
    }

    @Override
    String getSdkName() { return "AppsFlyer"; }

    @Override
    boolean isEnable() {
        return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    @Override
    void init(Context context) {
    	super.init(context);
        // Stored before the enable check; sendEvent() relies on it, so init() must run first.
        _context = context;
        if (!isEnable())
            return;
        
        debug("init");
        if (!MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            // Enabled without the library is a fatal setup error rather than a silent no-op.
            throw new RuntimeException("AppsFlyer is enabled in MRGService.xml but JAR-library does not included");
        }
        
        MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "setAppsFlyerKey", new Class[] { String.class }, _appKey);
        
        MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "setAppUserId", new Class[] { String.class }, openUDID);
            }
        };
        MRGSDevice.instance().getOpenUDID(callback);        
    }

    void sendStart(Context context) {
        if (!isEnable())
            return;
        debug("sendStart");
        MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "sendTracking", new Class[] { Context.class }, context);                
    }

    void sendPurchase(Context context, double price, String currencyCode) {
        if (!isEnable())
            return;
        debug("sendPurchase " + price + " " + currencyCode);
        // The currency is set just before the event; the price travels as a string built by
        // concatenation, e.g. 4.99 gives "4.99" and 5 gives "5.0".
        MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "setCurrencyCode", new Class[] { String.class }, currencyCode);
        MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "sendTrackingWithEvent", new Class[] { Context.class, String.class, String.class }, context, "purchase", "" + price);
    }
    
    void onReceive(Context context, Intent intent)
    {
    	if (!isEnable())
    		return;
    	debug("onReceive");
    	// A fresh receiver object is made for every broadcast and the intent handed to it.
    	MRGSReflection.Instance af = 
    			MRGSReflection.createInstance("com.appsflyer.MultipleInstallBroadcastReceiver");
    	af.invokeMethod("onReceive", new Class[] { Context.class, Intent.class }, context, intent);
    }
    
    void sendEvent(String event, String params) {
    	if (!isEnable())
    		return;
    	debug("sendEvent "+event+" = "+params);
    	MRGSReflection.invokeStaticMethod("com.appsflyer.AppsFlyerLib", "sendTrackingWithEvent", new Class[] { Context.class, String.class, String.class }, _context, event, params);
    }
    
    void onPackageRemove(Context context, Intent intent)
    {
    	if (!isEnable())
    		return;
    	MRGSReflection.Instance af = 
    			MRGSReflection.createInstance("com.appsflyer.AppsFlyerLib");
    	af.invokeMethod("onReceive", new Class[] { Context.class, Intent.class }, context, intent);
    }
 
}
