/*
 * Hosts the purchase flow of MRGSCafebazaarBilling in an empty activity. onCreate takes the
 * PendingIntent that MRGSCafebazaarBilling._instance has prepared and starts it for a result, and
 * onActivityResult hands the returned intent to that instance's purchaseComplete and closes the
 * activity. The billing instance must have set _pendingIntent before this activity starts,
 * otherwise it finishes at once.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class MRGSCafebazaarBillingActivity extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MRGSPayLog.log("MRGSCafebazaarBilling.onActivityResult", "requestCode = "+requestCode + " resultCode = "+resultCode + " intent = " +data  + " intent.extra = "+(data != null ? MRGSPayLog.convert(data.getExtras()) :  "(null)"));

		// Only results for the billing request code that carry data are passed on; a result
		// without data leaves the activity open.
		if(requestCode == MRGSCafebazaarBilling.RC_REQUEST ) {
			if(data != null) {
                MRGSPayLog.log("MRGSCafebazaarBilling.onActivityResult"," getIntent is "+data );
				MRGSCafebazaarBilling._instance.purchaseComplete(requestCode, resultCode, data);
                finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty layout is the activity's only content; the purchase UI comes from the started
		// intent.
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		
		PendingIntent intent = null;
		if ( MRGSCafebazaarBilling._instance != null) {
			intent = MRGSCafebazaarBilling._instance._pendingIntent;
			MRGSPayLog.log("MRGSCafebazaarBilling.onCreate", "PendingIntent is "+intent);
		}
		if (intent != null) {
			IntentSender intentSender = intent.getIntentSender();
			try {
                MRGSPayLog.log("MRGSCafebazaarBilling.onCreate", "startIntentSenderForResult( "+intentSender + ", 124723,new Intent(), 0,0,0)");
				// The result returns to onActivityResult under RC_REQUEST; if sending fails, the
				// error is logged and the activity stays open.
				startIntentSenderForResult(intentSender, MRGSCafebazaarBilling.RC_REQUEST,new Intent(), 0,0,0);
			} catch (IntentSender.SendIntentException e) {
                MRGSPayLog.log("MRGSCafebazaarBilling.onCreate", "SendIntentExeption "+e);
				Log.e("MRGS", "BillingActivity exception "+e, e);
			} catch (Throwable e) {
                MRGSPayLog.log("MRGSCafebazaarBilling.onCreate", "Throwable "+e);
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
			
		} else {
            MRGSLog.error("Can`t get intentSender");
			finish();
		}
	}
}
