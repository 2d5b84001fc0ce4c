/*
 * Connects the MyTracker wrapper to the service's module lifecycle. On init it creates the wrapper
 * and copies each entry of the params bundle stored under the SDK's name into it. It starts the
 * tracker only when that bundle exists and is non-empty. After that it forwards activity start and
 * stop to the wrapper, while the app-level start and stop hooks do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSMyTrackerModule implements MRGSModule {
	 
	 MRGSMyTracker myTracker;
	 
	 MRGSMyTrackerModule() { 
	 }
	 
	 @Override
	 public boolean init(MRGService service, Bundle mrgsParams, Bundle sdkParams) {
	  // The instance is created before the params check, so when the check fails getInstance still
	  // returns a wrapper that was never initialized.
	  myTracker = MRGSMyTracker.createInstance();
	  if (updateSdkOptions(sdkParams)) {
	            myTracker.init(MRGService.getAppContext());
	            return true;
	        }
	        return false;
	 } 
	 
	 private boolean updateSdkOptions(Bundle sdkParams) {
	        // Both empty-params checks make init return false, which leaves the tracker
	        // uninitialized.
	        if (sdkParams == null || sdkParams.isEmpty()) {
	            MRGSLog.error("MRGSMyTrackerModule updateSdkOptions sdkParams is null or empty");
	            return false;
	        }

	        Bundle paramsBundle = sdkParams.getBundle(myTracker.getSdkName());
	        if (paramsBundle == null || paramsBundle.isEmpty()) {
	            MRGSLog.error("MRGSMyTrackerModule updateSdkOptions MyTracker params is null or empty");
	            return false;
	        }

	        for (String key : paramsBundle.keySet()) {
	            // Entries that are not strings, such as a boolean forwardMetrics, are passed on as
	            // their text.
	            Object param = paramsBundle.get(key);
	            String value = param != null ? param.toString() : null;
	            myTracker.setParam(key, value);
	        }
	        return true;
	    }

	   @Override
	   public void onStart(Activity activity) {
	        myTracker.onStart(activity);    
	   }

	   @Override
	   public void onStop(Activity activity) { 
	        myTracker.onStop(activity);
	   } 
	 
	 @Override
	 public void onAppStart(Activity activity) {
	 } 
	 
	 @Override
	 public void onAppStop(Activity activity) {
	 }

	 @Override
	 public String getVersionString() {
	  // Joins version and build with a colon, giving "4.0.1:11183".
	  return getVersion() + ":" + getBuild();
	 }

	 @Override
	 public String getVersion() { 
	  return "4.0.1";
	 } 
	 
	 @Override
	 public String getBuild() {
	  return "11183"; 
	 } 
	 
	 @Override
	 public String getName() { 
	  return "MRGSMyTrackerModule";
	 } 

}
