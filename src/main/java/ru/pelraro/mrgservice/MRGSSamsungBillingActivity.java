/*
 * Short-lived Activity that opens a Samsung in-app purchase screen for login or purchase, chosen
 * by the EXTRA_INTENTION extra. onCreate launches the external activity with
 * startActivityForResult. onActivityResult turns its answer into one of the ACTION_ broadcasts,
 * limited to this app's package, and then finishes. Login outcomes carry no extras. Purchase
 * outcomes carry the item id plus either the result object or the error code and text.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class MRGSSamsungBillingActivity extends Activity
{
    /**
     * Broadcast actions sent back inside this app; receivers must register for these exact
     * strings.
     */
    protected static final String ACTION_LOGIN_SUCCESS = "mrgs.samsung.ipa.login.success";
    protected static final String ACTION_LOGIN_ERROR = "mrgs.samsung.ipa.login.error";

    protected static final String ACTION_PURCHASE_SUCCESS = "mrgs.samsung.ipa.purchase.success";
    protected static final String ACTION_PURCHASE_CANCELED = "mrgs.samsung.ipa.purchase.canceled";
    protected static final String ACTION_PURCHASE_ERROR = "mrgs.samsung.ipa.purchase.error";

    /**
     * Extras the caller puts on the Intent that starts this activity.
     */
    protected static final String EXTRA_ITEM_ID = "mrgs.samsung.extra.itemId";
    protected static final String EXTRA_ITEM_GROUP_ID = "mrgs.samsung.extra.groupId";
    protected static final String EXTRA_INTENTION = "mrgs.samsung.extra.intention";

    /**
     * Extras attached to the purchase broadcasts sent from onActivityResult.
     */
    protected static final String EXTRA_PURCHASE_ITEM_ID = "mrgs.samsung.extra.purchase.itemId";
    protected static final String EXTRA_PURCHASE_ERROR_CODE = "mrgs.samsung.extra.purchase.error.code";
    protected static final String EXTRA_PURCHASE_ERROR_STRING = "mrgs.samsung.extra.purchase.error.string";
    protected static final String EXTRA_PURCHASE_SUCCESS_OBJECT = "mrgs.samsung.extra.purchase.success.object";

    protected static final int INTENTION_LOGIN = 1;
    protected static final int INTENTION_PURCHASE = 2;

    /**
     * Request codes that tell onActivityResult which launch a result belongs to; any other code
     * goes to the superclass.
     */
    private static final int REQUEST_LOGIN = 1001;
    private static final int REQUEST_PURCHASE = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onCreate");
        super.onCreate(savedInstanceState);

        // An empty layout serves only as a host while the external activity is on top.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        setContentView(relativeLayout);


        final String SEC_PACKAGE_NAME = "com.sec.android.iap";
        final String SEC_LAUNCH_CLASS_NAME = "com.sec.android.iap.activity.PaymentMethodListActivity";
        final String MY_PACKAGE_NAME = getPackageName();

        Intent intent;
        // A missing intention extra defaults to login.
        final int intention = getIntent().getIntExtra(EXTRA_INTENTION, INTENTION_LOGIN);
        switch(intention)
        {
            case INTENTION_LOGIN:
                MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Login.");

                final ComponentName componentNameLogin = new ComponentName(SEC_PACKAGE_NAME, "com.sec.android.iap.activity.AccountActivity");
                intent = new Intent();
                intent.setComponent(componentNameLogin);
                startActivityForResult(intent, REQUEST_LOGIN);
                break;

            case INTENTION_PURCHASE:
                MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Purchase.");

                // The purchase screen gets this app's package name and the group and item ids from
                // the starting Intent; missing extras are passed on as null.
                Bundle bundle = new Bundle();
                bundle.putString("THIRD_PARTY_NAME", MY_PACKAGE_NAME);
                bundle.putString("ITEM_GROUP_ID", getIntent().getStringExtra(EXTRA_ITEM_GROUP_ID));
                bundle.putString("ITEM_ID", getIntent().getStringExtra(EXTRA_ITEM_ID));

                final ComponentName componentNamePurchase = new ComponentName(SEC_PACKAGE_NAME, SEC_LAUNCH_CLASS_NAME);
                // Purchase is launched as a MAIN/LAUNCHER intent with an explicit component, while
                // login uses a bare Intent with only a component set.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(componentNamePurchase);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_PURCHASE);
                break;

            // An unknown intention is only logged, and nothing is launched.
            default:
                final String errorMsg = String.format("Unknown intention for MRGSSamsungBillingActivity: %d", intention);
                MRGSLog.error(errorMsg);
                MRGSPayLog.log("SamsungBilling ", errorMsg);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onActivityResult");
        switch (requestCode)
        {
            case REQUEST_LOGIN:
            {
                // Any result other than RESULT_OK, including a cancel, is reported as a login
                // error.
                if(resultCode == Activity.RESULT_OK)
                {
                    sendBroadcast(new Intent(ACTION_LOGIN_SUCCESS).setPackage(getPackageName()));
                    MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity login ok");
                }
                else
                {
                    sendBroadcast(new Intent(ACTION_LOGIN_ERROR).setPackage(getPackageName()));
                    MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity login error");
                }

                finish();
                break;
            }
            case REQUEST_PURCHASE:
            {
                // With no result Intent, no broadcast is sent at all and the activity just
                // finishes.
                if(data == null)
                {
                    final String msg = "REQUEST_PURCHASE and data is null";
                    MRGSPayLog.log("SamsungBilling ", msg);
                    finish();
                    return;
                }

                // These defaults apply when the result has no extras or no ITEM_ID: statusCode 1
                // makes a RESULT_OK answer count as an error, with an empty item id and error
                // text.
                int statusCode = 1;
                String errorString = "";
                String resultObject = "";
                String itemId = "";

                Bundle bundle = data.getExtras();
                if(bundle != null)
                {
                    if(bundle.containsKey("ITEM_ID"))
                    {
                        String thirdPartyName = bundle.getString("THIRD_PARTY_NAME");

                        // Bundle.getInt returns 0 for a missing key, so a bundle with ITEM_ID but
                        // no STATUS_CODE counts as success.
                        statusCode = bundle.getInt("STATUS_CODE");
                        errorString = bundle.getString("ERROR_STRING");
                        itemId = bundle.getString("ITEM_ID");
                        resultObject = bundle.getString("RESULT_OBJECT");

                        // Nulls become empty strings, so the log lines and the error and result
                        // extras never carry null text.
                        if(null == thirdPartyName) {
                            thirdPartyName = ""; }

                        if(null == errorString) {
                            errorString = ""; }

                        if(null == resultObject) {
                            resultObject = ""; }

                        MRGSLog.v("3rdParty Name : " + thirdPartyName + "\nItemId        : " + itemId +
                                        "\nStatusCode    : " + statusCode + "\nerrorString   : " + errorString);


                        MRGSPayLog.log("SamsungBilling ",
                                "3rdParty Name : " + thirdPartyName + "\nItemId        : " + itemId +
                                       "\nStatusCode    : " + statusCode + "\nerrorString   : " + errorString);

                        // A null ITEM_ID value ends the flow without any broadcast.
                        if(itemId == null)
                        {
                            MRGSPayLog.log("SamsungBilling ", "REQUEST_PURCHASE and itemId is null");
                            finish();
                            return;
                        }
                    }
                }

                // Only RESULT_OK and RESULT_CANCELED send a broadcast; any other result code goes
                // straight to finish.
                switch(resultCode)
                {
                    case Activity.RESULT_OK:
                    {
                        // Status 0 is the only success value. For example, statusCode 1 with
                        // RESULT_OK sends ACTION_PURCHASE_ERROR carrying code 1 and the error
                        // text.
                        if(statusCode == 0)
                        {
                            Intent successIntent = new Intent(ACTION_PURCHASE_SUCCESS);
                            successIntent.setPackage(getPackageName());
                            successIntent.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
                            successIntent.putExtra(EXTRA_PURCHASE_SUCCESS_OBJECT, resultObject);
                            sendBroadcast(successIntent);

                            MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") ok.");
                        }
                        else
                        {
                            Intent errorIntent = new Intent(ACTION_PURCHASE_ERROR);
                            errorIntent.setPackage(getPackageName());
                            errorIntent.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
                            errorIntent.putExtra(EXTRA_PURCHASE_ERROR_CODE, statusCode);
                            errorIntent.putExtra(EXTRA_PURCHASE_ERROR_STRING, errorString);
                            sendBroadcast(errorIntent);

                            MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") error: " + errorString);
                        }
                        break;
                    }
                    case Activity.RESULT_CANCELED:
                    {
                        Intent canceledIntent = new Intent(ACTION_PURCHASE_CANCELED);
                        canceledIntent.setPackage(getPackageName());
                        canceledIntent.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
                        sendBroadcast(canceledIntent);

                        MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") cancel.");
                        break;
                    }
                }

                // Every purchase path that reaches here closes the host activity.
                finish();
                break;
            }
            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
}
