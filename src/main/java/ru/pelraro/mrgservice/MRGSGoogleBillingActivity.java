/*
 * Hosts the purchase flow of MRGSGoogleBilling in an empty activity. onCreate starts the
 * PendingIntent held by MRGSGoogleBilling._instance for a result, and onActivityResult passes the
 * returned intent to that instance's purchaseComplete before finishing. With no pending intent, or
 * when sending it throws SendIntentException, the activity finishes at once.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class MRGSGoogleBillingActivity extends Activity {

	/**
	 * Set on any activity result, whatever its request code.
	 */
	private boolean resultReceived = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		this.resultReceived = true;
        MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult", "requestCode = "+requestCode + " resultCode = "+resultCode + " intent = " +data + " intent.extra = "+(data != null ? MRGSPayLog.convert(data.getExtras()) : "(null)"));
		// Only RC_REQUEST results that carry data reach purchaseComplete, and only while
		// MRGSGoogleBilling._instance exists. The activity still finishes after such a result even
		// when there is no instance.
		if(requestCode == MRGSGoogleBilling.RC_REQUEST ) {
			if(data != null) {
                MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult"," getIntent is "+data);
				if (MRGSGoogleBilling._instance != null) MRGSGoogleBilling._instance.purchaseComplete(requestCode, resultCode, data);
                finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
	
		PendingIntent intent = null;
		if ( MRGSGoogleBilling._instance != null) {
			intent = MRGSGoogleBilling._instance._pendingIntent;
			MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "PendingIntent is "+intent);
		}
		if (intent != null) {
			IntentSender intentSender = intent.getIntentSender();		
			try {
				// The log line comes after the call, so it is written only when the intent was
				// sent without an exception.
				startIntentSenderForResult(intentSender, MRGSGoogleBilling.RC_REQUEST,new Intent(), 0,0,0);
                MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "startIntentSenderForResult( "+intentSender + ", 124723,new Intent(), 0,0,0)");
			} catch (IntentSender.SendIntentException e) {
                MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "SendIntentExeption "+e);
				Log.e("MRGS", "BillingActivity exception "+e, e);
				finish();
			} catch (Throwable e) {
                MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "Throwable "+e);
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
			
		} else {
            MRGSLog.error("Can`t get intentSender");
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
