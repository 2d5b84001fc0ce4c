/*
 * Connects the app's billing layer to the Samsung IAP service. It binds to the service,
 * initializes it, loads the item catalogue, runs login and purchase through
 * MRGSSamsungBillingActivity, and queues a server receipt check for each completed purchase. Each
 * remote call first passes checkIPA, then bindIapService, then init; these move mState from Start
 * through Binding to Ready, so later calls skip work already done. Results arrive as broadcasts
 * from the activity or as Bundles from IAPConnector, and are turned into Messages posted to
 * mHandler, which forwards them to the MRGSBillingDelegate or IapListener. Loaded products live in
 * mProducts, keyed by SKU, and purchases awaiting verification stay in MRGSSamsungPendingPurchases
 * until a success or a server answer removes them.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import com.sec.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as a singleton through instance(). The default group id and IAP mode are static, so every
 * caller shares them, and they must be set before loading or buying.
 */
public class MRGSSamsungBilling extends MRGSBilling {

    /**
     * Start means there is no service connection. Binding means IAPConnector is connected but init
     * has not yet returned status 0. Ready means init succeeded. onServiceDisconnected resets the
     * state to Start.
     */
    private enum State {Start, Binding, Ready}

    /**
     * Intent action for the service bind; bindIapService also sets an explicit component inside
     * IAP_PACKAGE.
     */
    public static final String IAP_SERVICE_NAME = "com.sec.android.iap.service.iapService";
    public static final String IAP_PACKAGE = "com.sec.android.iap";
    public static final String IAP_ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
    public static final String IAP_PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";

    /**
     * Compared with hashCode() of the first signature of IAP_PACKAGE in isValidIAPPackage; any
     * other value makes the package count as invalid.
     */
    private static final int IAP_SIGNATURE_HASHCODE = 2055122763;

    // Items types
    public static final String ITEM_TYPE_CONSUMABLE = "00";
    public static final String ITEM_TYPE_NON_CONSUMABLE = "01";
    public static final String ITEM_TYPE_SUBSCRIPTION = "02";
    /**
     * Requested by getProductsInfoWithTypes whatever types it receives; the other codes can be
     * passed as the type argument of getProductsInfo or getItemList.
     */
    public static final String ITEM_TYPE_ALL = "10";

    // get Item List key names
    public static final String KEY_NAME_RESULT_LIST = "RESULT_LIST";
    public static final String KEY_NAME_RESULT_OBJECT = "RESULT_OBJECT";
    /**
     * Read from every IAPConnector result Bundle. 0 means success, -1001 means the IAP package
     * needs an upgrade and KEY_NAME_IAP_UPGRADE_URL holds the link, and any other value is an
     * error described by KEY_NAME_ERROR_STRING.
     */
    public static final String KEY_NAME_STATUS_CODE = "STATUS_CODE";
    public static final String KEY_NAME_ERROR_STRING = "ERROR_STRING";
    public static final String KEY_NAME_IAP_UPGRADE_URL = "IAP_UPGRADE_URL";
    public static final String KEY_NAME_ITEM_GROUP_ID = "ITEM_GROUP_ID";
    public static final String KEY_NAME_ITEM_ID = "ITEM_ID";
    public static final String KEY_NAME_THIRD_PARTY_NAME = "THIRD_PARTY_NAME";

    // Handler enumerations
    private static final int HANDLER_INIT_SUCCESSFUL = 1000;
    /**
     * These codes travel in Message.arg1, not Message.what. arg2 carries the service status code,
     * Integer.MIN_VALUE for a RemoteException or a null connector, or the checkIPA bitmask for
     * HANDLER_IAP_ERROR.
     */
    private static final int HANDLER_NEED_UPGRADE = 1001;
    private static final int HANDLER_ERROR = 1002;
    private static final int HANDLER_LOGIN_SUCCESSFUL = 1003;
    private static final int HANDLER_LOGIN_ERROR = 1004;
    private static final int HANDLER_IAP_ERROR = 1005;
    private static final int HANDLER_ITEM_LIST = 1006;
    private static final int HANDLER_PURCHASED_ITEMS = 1007;
    private static final int HANDLER_PURCHASE_SUCCESS = 1008;
    private static final int HANDLER_PURCHASE_ERROR = 1009;
    private static final int HANDLER_PURCHASE_CANCELED = 1010;

    /**
     * Created lazily by instance() under the class lock, which also builds mHandler exactly once.
     */
    private static MRGSSamsungBilling mInstance = null;

    /**
     * Read by bindIapService and init to skip binding or initialization that already happened;
     * written by the connection callbacks and by init's runnable.
     */
    private State mState = State.Start;
    /**
     * Null until onServiceConnected, and null again after a disconnect. While it is null, init
     * only logs and returns.
     */
    private IAPConnector mIAPConnector;
    /**
     * Kept so stop() can unbind; cleared on disconnect.
     */
    private ServiceConnection mServiceConn;
    private MRGSBillingDelegate mDelegate;
    private IapListener mIapListener;
    /**
     * Built in initHandler, bound to the Looper of the thread that first calls instance(), so all
     * delegate and listener callbacks run on that thread.
     */
    private Handler mHandler;

    /**
     * To validate items with IAPConnector you need to manually set groupId
     * This field contains groupId which will be used as default one
     */
    private static String DEFAULT_GROUP_ID = "";


    /**
     * Contains all loaded products
     */
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<>();

    /**
     * IAP mode passed to IAPConnector
     */
    private static int MODE;

    /**
     * Tag for logging
     */
    final static String PAYLOG_TAG = "SamsungBilling ";

    private MRGSSamsungBilling() {
        // Private constructor
    }

    /**
     * The first call must come from a thread that has a Looper, because initHandler creates a
     * Handler bound to the calling thread.
     */
    public static synchronized MRGSSamsungBilling instance() {
        if (mInstance == null) {
            mInstance = new MRGSSamsungBilling();
            mInstance.initHandler();
        }
        return mInstance;
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // True only when the IAP package is installed and its first signature hash matches. Unlike
        // checkIPA, it posts no error message.
        return isInstalledIapPackage(context) && isValidIAPPackage(context);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void changeItem(String oldSku, String newSku, String type) {
    }

    @Override
    public void changeItem(String oldSku, String newSku, String type, String developerPayload) {
    }

    @Override
    public void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem) {
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String productId) {
        // Returns null for a null, empty or unknown SKU. Products are known only after a
        // successful item list load, or after a restore has put them into mProducts.
        if (productId == null || productId.length() == 0 || !mProducts.containsKey(productId)) {
            return null;
        }
        return mProducts.get(productId);
    }

    /**
     * Loads all items of the default group id; the given types are ignored.
     * <p/>
     * You have to set default group id to plugin before call.
     */
    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> types) {
        // Asks for positions 1 to Integer.MAX_VALUE - 1 of every item type, which covers the whole
        // group in one request; the result reaches the delegate through loadProductsDidFinished.
        getProductsInfo(1, Integer.MAX_VALUE - 1, ITEM_TYPE_ALL);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * You have to set default group id to plugin before call.
     */
    @Override
    public void buyItem(String productId) {
        // Uses the static default group id as it stands, even when it is empty.
        purchaseItem(DEFAULT_GROUP_ID, productId);
    }

    @Override
    public void buyItem(String productId, String payload) {
        // Only the SKU reaches the purchase flow; the payload is dropped here.
        buyItem(productId);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = type;
        item.developerPayload = developerPayload;
        buyItem(item);
    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {
        // Only sku is read; the type and developerPayload set on the item do not reach
        // purchaseItem.
        buyItem(item.sku);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        // Currently, only manual restoration of transactions is supported
    }

    @Override
    public void loadRewardedSku(String productId, BillingRewardListener listener) {
        if (listener != null) {
            // Rewarded SKUs are answered with an error straight away.
            listener.onRewardResponseError();
        }
    }

    /**
     * Logs in and verifies again all pending purchases of the current user
     */
    @Override
    public void restoreTransaction() {
        // Restore runs only after a successful login; a login error reaches the handler as
        // HANDLER_LOGIN_ERROR and no restore happens.
        login(new OnLoginListener() {
            @Override
            public void onLoginSuccess() {
                String userId = MRGSUsers.instance().getCurrentUserId();
                // Pending purchases are stored per user, so without a user id there is nothing to
                // look up.
                if (userId == null || userId.length() == 0) {
                    MRGSLog.error("Samsung IAP: Cannot restore transaction because userId is null");
                    return;
                }
                List<MRGSPurchaseItem> purchases = new ArrayList<>();
                // The loop pairs purchases.get(i) with receipts.get(i), so it relies on getAll
                // returning receipts in the same order and count as the purchases it fills.
                List<String> receipts = MRGSSamsungPendingPurchases.instance().getAll(purchases, userId);
                for (int i = 0; i < purchases.size(); ++i) {
                    final MRGSPurchaseItem purchase = purchases.get(i);
                    // Putting the purchase into mProducts lets requestSuccess and requestFail find
                    // it by SKU when the server answers.
                    mProducts.put(purchase.sku, purchase);
                    verifyPurchaseOnServer(purchase, receipts.get(i));
                }
            }
        });

    }

    /**
     * This method is called automatically when the purchase completed
     */
    @Override
    void requestSuccess(String response, String sku, MRGSMap payLog) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + sku);
        // item is whatever mProducts holds for sku, or null when the SKU is absent.
        MRGSPurchaseItem item = getProductInfo(sku);
        Bundle data = new Bundle();
        data.putString("answer", response);

        // The server response goes into the message data under "answer", which the handler passes
        // to purchaseComplete.
        Message message = new Message();
        message.arg1 = HANDLER_PURCHASE_SUCCESS;
        message.obj = item;
        message.setData(data);
        mHandler.sendMessage(message);
        MRGSPayLog.instance().clear();

        // Removing the pending record stops restoreTransaction from verifying this purchase again.
        MRGSSamsungPendingPurchases.instance().remove(item);
    }

    /**
     * This method is called automatically when some error occurred on purchase
     *
     * @param errorString This string contains error message
     * @param sku         ID of product
     */
    @Override
    void requestFail(String errorString, String sku, MRGSMap payLog) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + sku);
        Bundle data = new Bundle();
        data.putString("error_string", errorString);
        MRGSPurchaseItem productInfo = getProductInfo(sku);

        // The accumulated pay log is sent to the server along with the error text.
        MRGSPayLog.instance().sendToServer(errorString);

        Message message = new Message();
        message.arg1 = HANDLER_PURCHASE_ERROR;
        message.obj = productInfo;
        message.setData(data);
        mHandler.sendMessage(message);

        // The purchase stays pending unless the error is a server answer
        if (errorString.startsWith("[SrvAns]")) {
            // Errors built in this class start with "[Billing]" or "Samsung IAP", so they keep the
            // record for a later restore.
            MRGSSamsungPendingPurchases.instance().remove(productInfo);
        }
    }

    /**
     * Sets delegate to handle errors and required upgrades
     *
     * @param listener instance of {@link IapListener}
     */
    public void setIapListener(IapListener listener) {
        this.mIapListener = listener;
    }

    /**
     * Adapter to handle events get from native Samsung IAP library
     */
    public interface IapListener {
        /**
         * Receives the upgrade URL from a -1001 status returned by init or by an item query.
         */
        void needUpgrade(String url);

        /**
         * notInstalled and wrongSignature come from bits 0 and 1 of the checkIPA bitmask; both can
         * be true at once.
         */
        void onError(boolean notInstalled, boolean wrongSignature);
    }

    /**
     * This method could be called MANUALLY to force stopping Samsung plugin.
     */
    public void stop() {
        // Unbinds only when a connection object exists; calling it before any bind only logs.
        MRGSLog.v("Samsung Billing has stopped");
        if (mServiceConn != null) {
            getContext().unbindService(mServiceConn);
        }
    }

    public interface OnLoginListener {
        public void onLoginSuccess();
    }

    /**
     * Starts login activity and finishes after client logs in
     */
    public void login(final OnLoginListener listener) {
        // checkIPA posts HANDLER_IAP_ERROR when it fails, so the caller only needs to return.
        if (!checkIPA()) {
            return;
        }
        MRGSPayLog.log(PAYLOG_TAG, "login");

        IntentFilter filter = new IntentFilter();
        filter.addAction("mrgs.samsung.ipa.login.success");
        filter.addAction("mrgs.samsung.ipa.login.error");

        // The receiver unregisters itself on the first matching broadcast, so each login call gets
        // one result. OnLoginListener runs only on success, directly in onReceive, after the
        // success message is queued.
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);

                Message message = new Message();
                if ("mrgs.samsung.ipa.login.success".equals(intent.getAction())) {
                    message.arg1 = HANDLER_LOGIN_SUCCESSFUL;
                    mHandler.sendMessage(message);
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                } else if ("mrgs.samsung.ipa.login.error".equals(intent.getAction())) {
                    message.arg1 = HANDLER_LOGIN_ERROR;
                    mHandler.sendMessage(message);
                }
            }
        };

        // Registered before the activity starts so the result broadcast cannot arrive before
        // anyone listens.
        registerAppReceiver(result, filter);

        Activity activity = MRGService.instance().getCurrentActivity();
        // With no current activity, nothing is launched.
        if (activity != null) {
            Intent intent = new Intent(activity, MRGSSamsungBillingActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Loads {@link MRGSPurchaseItem}s of the default group id
     * <p/>
     * Information about the wrong or successful completion get in listeners.
     *
     * @param start   where to start loading items (starts with 1)
     * @param end     where to end loading items
     * @param type    type of items you want to load
     */
    public void getProductsInfo(final int start, final int end, final String type) {
        getItemList(DEFAULT_GROUP_ID, start, end, type);
    }

    public void getItemList(final String groupId, final int start, final int end, final String type) {
        if (!checkIPA()) {
            return;
        }
        MRGSPayLog.log(PAYLOG_TAG, "getItemList");
        // Bind, then init, then query: each step continues in the previous step's callback, and
        // bind and init are skipped when mState shows they already ran.
        bindIapService(new OnIAPBindListener() {
            @Override
            public void onBindIapFinished() {
                init(new OnInitLister() {
                    @Override
                    public void onInitialized() {
                        getItemListSync(groupId, start, end, type);
                    }
                });
            }
        });
    }

    /**
     * Called from init's runnable handed to MRGSThreadUtil.invokeInBackground, so the blocking
     * remote call runs there and not on the caller's thread.
     */
    private void getItemListSync(String groupId, int start, int end, String type) {
        Message message = new Message();
        try {
            Bundle bundle = mIAPConnector.getItemList(MODE, getContext().getPackageName(), groupId, start, end, type);

            int statusCode = bundle.getInt(KEY_NAME_STATUS_CODE);
            message.arg2 = statusCode;

            MRGSPayLog.log(PAYLOG_TAG, "getItemListSync statusCode = " + statusCode);

            if (statusCode == 0) {
                ArrayList<String> resultList = bundle.getStringArrayList(KEY_NAME_RESULT_LIST);
                List<MRGSPurchaseItem> products = new ArrayList<MRGSPurchaseItem>();

                // The catalogue is replaced only on status 0; an upgrade or error status keeps the
                // previous products.
                mProducts.clear();

                if (resultList != null) {
                    MRGSPurchaseItem product;
                    // Entries that fail to parse are logged and skipped; for example, three
                    // entries with one bad entry give two products.
                    for (String json : resultList) {
                        try {
                            product = MRGSPurchaseItem.fromSamsungJSON(json);
                            products.add(product);
                            mProducts.put(product.sku, product);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse JSON with Samsung item", e);
                        }
                    }
                }

                // products is an ArrayList, which matches the cast in the handler's
                // HANDLER_ITEM_LIST branch.
                message.arg1 = HANDLER_ITEM_LIST;
                message.obj = products;

            } else if (statusCode == -1001) {
                String upgradeURL = bundle.getString(KEY_NAME_IAP_UPGRADE_URL);
                message.arg1 = HANDLER_NEED_UPGRADE;
                message.obj = upgradeURL;

            } else {
                String errorString = bundle.getString(KEY_NAME_ERROR_STRING);
                message.arg1 = HANDLER_ERROR;
                message.obj = errorString;
            }
            mHandler.sendMessage(message);

        } catch (RemoteException e) {
            message.arg1 = HANDLER_ERROR;
            // Integer.MIN_VALUE marks a failure that has no service status code.
            message.arg2 = Integer.MIN_VALUE;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Downloads and validates items bought by user
     *
     * @param groupId       groupId for which to load items
     * @param start         where to start loading items (starts with 1)
     * @param end           where to end loading items
     * @param startDateTime date & time from which to start loading items
     * @param endDateTime   date & time where to end loading items
     */
    public void getPurchasedItems(final String groupId, final int start, final int end, final String startDateTime, final String endDateTime) {
        if (!checkIPA()) {
            return;
        }
        // Same bind, init, query chain as getItemList.
        bindIapService(new OnIAPBindListener() {
            @Override
            public void onBindIapFinished() {
                init(new OnInitLister() {
                    @Override
                    public void onInitialized() {
                        getPurchasedItemsSync(groupId, start, end, startDateTime, endDateTime);
                    }
                });
            }
        });
    }

    /**
     * Status handling matches getItemListSync, but entries are parsed as MRGSSamsungItem and
     * mProducts is left untouched.
     */
    private void getPurchasedItemsSync(String groupId, int start, int end, String startDateTime, String endDateTime) {
        Message message = new Message();
        try {
            Bundle bundle = mIAPConnector.getItemsInbox(getContext().getPackageName(), groupId, start, end, startDateTime, endDateTime);

            int statusCode = bundle.getInt(KEY_NAME_STATUS_CODE);
            message.arg2 = statusCode;

            if (statusCode == 0) {
                ArrayList<String> resultList = bundle.getStringArrayList(KEY_NAME_RESULT_LIST);

                List<MRGSSamsungItem> items = new ArrayList<MRGSSamsungItem>();
                if (resultList != null) {
                    MRGSSamsungItem item;
                    for (String data : resultList) {
                        try {
                            item = MRGSSamsungItem.parseJSON(data);
                            items.add(item);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse JSON with Samsung item", e);
                        }
                    }
                }

                message.arg1 = HANDLER_PURCHASED_ITEMS;
                message.obj = items;
            } else if (statusCode == -1001) {
                String upgradeURL = bundle.getString(KEY_NAME_IAP_UPGRADE_URL);
                message.arg1 = HANDLER_NEED_UPGRADE;
                message.obj = upgradeURL;

            } else {
                String errorString = bundle.getString(KEY_NAME_ERROR_STRING);
                message.arg1 = HANDLER_ERROR;
                message.obj = errorString;
            }
            mHandler.sendMessage(message);
        } catch (RemoteException e) {
            message.arg1 = HANDLER_ERROR;
            message.arg2 = Integer.MIN_VALUE;
            message.obj = e.getMessage();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Logs in and starts activity to buy an item.
     * <p/>
     * Information about the wrong or successful completion you can get in listeners.
     *
     * @param groupId   Id of the group the item belongs to
     * @param itemId    Id of the item. This should be in the item group you provide.
     */
    public void purchaseItem(final String groupId, final String itemId) {
        if (!checkIPA()) {
            return;
        }
        // The purchase activity starts only after the login activity reports success.
        login(new OnLoginListener() {
            @Override
            public void onLoginSuccess() {
                MRGSPayLog.log(PAYLOG_TAG, String.format("Start purchasing item (%s, %s)", groupId, itemId));

                final String userId = MRGSUsers.instance().getCurrentUserId();
                // requestFail with a null sku posts HANDLER_PURCHASE_ERROR with a null item.
                if (userId == null || userId.length() == 0) {
                    requestFail("Samsung IAP: Cannot purchase item '" + itemId + "' because userId is null", null, null);
                    return;
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("mrgs.samsung.ipa.purchase.success");
                filter.addAction("mrgs.samsung.ipa.purchase.error");
                filter.addAction("mrgs.samsung.ipa.purchase.canceled");

                // A new receiver is registered for each purchase, holding the item and user ids
                // needed when the result comes back.
                BroadcastReceiver result = new PurchaseBroadCastReceiver(itemId, userId);

                registerAppReceiver(result, filter);

                Intent intent = new Intent(getContext(), MRGSSamsungBillingActivity.class);

                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Extras for MRGSSamsungBillingActivity: this call sends intention value 2 with
                // the group and item ids, while login() starts the activity with no extras.
                intent.putExtra("mrgs.samsung.extra.intention", 2);
                intent.putExtra("mrgs.samsung.extra.groupId", groupId);
                intent.putExtra("mrgs.samsung.extra.itemId", itemId);

                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Handles one purchase result broadcast for one item and user.
     */
    private class PurchaseBroadCastReceiver extends BroadcastReceiver {
        private final String mItemId;
        private final String mUserId;

        public PurchaseBroadCastReceiver(String itemId, String userId) {
            mItemId = itemId;
            mUserId = userId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering comes first, so this receiver handles at most one broadcast; if that
            // broadcast carries a different item id, nothing is posted.
            context.unregisterReceiver(this);

            Message message = new Message();

            String itemId = intent.getStringExtra("mrgs.samsung.extra.purchase.itemId");
            if (!mItemId.equals(itemId)) {
                return;
            }

            // The item must already be in mProducts, loaded by getItemList or by a restore;
            // otherwise the purchase is reported as failed with a null item.
            MRGSPurchaseItem item = getProductInfo(mItemId);
            // Set before the action check so that error and cancel messages also carry the item.
            message.obj = item;
            if (item == null) {
                requestFail("[Billing] Не удалось найти MRGSPurchaseItem с itemId=" + itemId, null, null);
                return;
            }

            if ("mrgs.samsung.ipa.purchase.success".equals(intent.getAction())) {
                String response = intent.getStringExtra("mrgs.samsung.extra.purchase.success.object");
                // Stored as pending under the user before verification, so restoreTransaction can
                // send it again if no server answer removes it.
                MRGSSamsungPendingPurchases.instance().put(response, mUserId);
                verifyPurchaseOnServer(item, response);

            } else if ("mrgs.samsung.ipa.purchase.error".equals(intent.getAction())) {
                message.arg1 = HANDLER_PURCHASE_ERROR;
                // The error code goes into arg2 and becomes the number in the delegate text; for
                // example, code 1 with error string e gives "1: e".
                message.arg2 = intent.getExtras() != null
                        ? intent.getExtras().getInt("mrgs.samsung.extra.purchase.error.code")
                        : 0;

                Bundle data = new Bundle();
                String errorString = intent.getStringExtra(
                        "mrgs.samsung.extra.purchase.error.string");
                data.putString("error_string", errorString);
                message.setData(data);

                mHandler.sendMessage(message);

            } else if ("mrgs.samsung.ipa.purchase.canceled".equals(intent.getAction())) {
                message.arg1 = HANDLER_PURCHASE_CANCELED;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Checks if Samsung IAP package is installed on device.
     *
     * @param context The application's context.
     */
    public static boolean isInstalledIapPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        try {
            // Only whether the package exists matters; the returned info is discarded.
            pm.getApplicationInfo(MRGSSamsungBilling.IAP_PACKAGE, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if version of IAP package is valid.
     *
     * @param context The application's context.
     */
    public static boolean isValidIAPPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        boolean ret = false;
        try {
            PackageInfo iapPackageInfo = pm.getPackageInfo(IAP_PACKAGE, PackageManager.GET_SIGNATURES);
            Signature[] sigs = iapPackageInfo.signatures;
            // Only the first signature is checked; a null or empty array fails.
            if (sigs != null && sigs.length != 0 &&  sigs[0].hashCode() == IAP_SIGNATURE_HASHCODE) {
                ret = true;
            }
        } catch (Exception e) {
            // pass through
        }
        // Any exception, including a missing package, leaves ret false.
        return ret;
    }

    public static void installIAP() {
        // Opens the IAP package page through the samsungapps URI scheme.
        installOrUpdateIAP("samsungapps://ProductDetail/com.sec.android.iap");
    }

    public static void installOrUpdateIAP(String targetUri) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(targetUri));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // When no app handles the URI, startActivity throws ActivityNotFoundException, which is
        // logged instead of propagated.
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("Samsung In-App Purchases are turned on but device is not Samsung");
        }
    }

    /**
     * Checks if Samsung IAP is available on device
     */
    private boolean checkIPA() {
        boolean isInstalled = isInstalledIapPackage(getContext());
        boolean isValidPackage = isValidIAPPackage(getContext());

        if (isInstalled && isValidPackage) {
            return true;
        }

        Message message = new Message();
        message.arg1 = HANDLER_IAP_ERROR;
        message.arg2 = 0;
        if (!isInstalled) {
            // Bit 0 marks a missing package and bit 1 a failed signature check. A missing package
            // also fails the signature check, giving arg2 = 3.
            message.arg2 = message.arg2 | 1;
        }
        if (!isValidPackage) {
            message.arg2 = message.arg2 | (1 << 1);
        }

        mHandler.sendMessage(message);

        return false;
    }

    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Nothing is handled while no delegate is set, including IapListener callbacks and
                // log lines.
                if (mDelegate == null) {
                    return false;
                }
                String errorString = "";
                switch (message.arg1) {
                    case HANDLER_INIT_SUCCESSFUL:
                        MRGSLog.v("Samsung IAP init success");
                        break;

                    case HANDLER_IAP_ERROR:
                        MRGSPayLog.log(PAYLOG_TAG, "HANDLER_IAP_ERROR: " + message.arg2);
                        if (mIapListener != null) {
                            // Decodes the checkIPA bitmask: arg2 = 3 gives onError(true, true) and
                            // arg2 = 2 gives onError(false, true).
                            mIapListener.onError((message.arg2 & 1) == 1, (message.arg2 & (1 << 1)) == (1 << 1));
                        }
                        break;

                    case HANDLER_LOGIN_SUCCESSFUL:
                        MRGSLog.v("Samsung login success");
                        break;

                    case HANDLER_LOGIN_ERROR:
                        MRGSLog.v("Samsung login error");
                        break;

                    case HANDLER_NEED_UPGRADE:
                        if (mIapListener != null) {
                            mIapListener.needUpgrade((String) message.obj);
                        }
                        break;

                    case HANDLER_ITEM_LIST:
                        mDelegate.loadProductsDidFinished(mInstance, (ArrayList<MRGSPurchaseItem>) message.obj);
                        break;

                    case HANDLER_ERROR:
                        errorString = (message.obj != null ? message.obj.toString() : "");
                        // For example, status 5 with error text t logs "Samsung Error 5: t".
                        MRGSLog.error(String.format(Locale.US, "Samsung Error %d: %s", message.arg2, errorString));
                        break;

                    case HANDLER_PURCHASE_SUCCESS:
                        String answer = (message.getData() != null ? message.getData().getString("answer") : "");
                        mDelegate.purchaseComplete(mInstance, (MRGSPurchaseItem) message.obj, answer);
                        break;

                    case HANDLER_PURCHASE_ERROR: {
                        errorString = (message.getData() != null ? message.getData().getString("error_string") : "");
                        // For example, arg2 0 from requestFail with error string e gives "0: e".
                        String errorMessage = String.format(Locale.US, "%d: %s", message.arg2, errorString);
                        mDelegate.purchaseFail(mInstance, (MRGSPurchaseItem) message.obj, errorMessage);
                        break;
                    }
                    case HANDLER_PURCHASE_CANCELED:
                        mDelegate.purchaseFail(mInstance, (MRGSPurchaseItem) message.obj, "User cancel");
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Inits service.
     * <p/>
     * It has to be called first.
     */
    private void init(final OnInitLister listener) {
        // Needs bindIapService to have connected first; with a null connector it only logs, and
        // the listener never runs.
        if (mIAPConnector == null) {
            MRGSLog.error("Cannot init Samsung IAP. IAPConnector is null.");
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Ready means init already returned 0, so the listener runs without a second
                // remote call.
                if (mState == State.Ready) {
                    if (listener != null) {
                        listener.onInitialized();
                    }
                    return;
                }
                Message message = new Message();
                try {
                    Bundle bundle = mIAPConnector.init(MODE);
                    int statusCode = bundle.getInt(KEY_NAME_STATUS_CODE);
                    message.arg2 = statusCode;

                    MRGSPayLog.log(PAYLOG_TAG, "init status code = " + statusCode);

                    // Only status 0 moves to Ready and continues to the listener; an upgrade or
                    // error status ends the chain after its message is posted.
                    if (statusCode == 0) {
                        message.arg1 = HANDLER_INIT_SUCCESSFUL;
                        mState = State.Ready;
                        if (listener != null) {
                            listener.onInitialized();
                        }
                    } else if (statusCode == -1001) {
                        String upgradeURL = bundle.getString(KEY_NAME_IAP_UPGRADE_URL);
                        message.arg1 = HANDLER_NEED_UPGRADE;
                        message.obj = upgradeURL;
                    } else {
                        String errorStr = bundle.getString(KEY_NAME_ERROR_STRING);
                        message.arg1 = HANDLER_ERROR;
                        message.obj = errorStr;
                    }
                } catch (RemoteException e) {
                    message.arg1 = HANDLER_ERROR;
                    message.arg2 = Integer.MIN_VALUE;
                    message.obj = e.getMessage();

                    MRGSPayLog.log(PAYLOG_TAG, "init error: " + e.getMessage());
                }
                // A message is posted for every outcome, including success, where it follows the
                // listener's work.
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Inits connection to IAPService
     */
    private void bindIapService(final OnIAPBindListener listener) {
        MRGSPayLog.log(PAYLOG_TAG, "bindIapService");

        // Binding counts as connected because the connector already exists and init runs next;
        // only Start begins a new bind.
        if (mState == State.Binding || mState == State.Ready) {
            if (listener != null) {
                listener.onBindIapFinished();
            }
            return;
        }
        // Android delivers these callbacks on the main thread after bindService returns; only a
        // non-null connector continues the chain.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                MRGSLog.v("IAP Service Disconnected...");

                // Resetting to Start makes the next call bind again.
                mState = State.Start;
                mIAPConnector = null;
                mServiceConn = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder obj) {
                mIAPConnector = IAPConnector.Stub.asInterface(obj);

                if (mIAPConnector != null) {
                    mState = State.Binding;
                    if (listener != null) {
                        listener.onBindIapFinished();
                    }
                } else {
                    mState = State.Start;
                    Message message = new Message();
                    message.arg1 = HANDLER_ERROR;
                    message.arg2 = Integer.MIN_VALUE;
                    message.obj = "Fail to bind Samsung IAP service";
                    mHandler.sendMessage(message);
                }
            }
        };

        Intent serviceIntent = new Intent(IAP_SERVICE_NAME);
        // The explicit component limits the bind to the IAP package's service.
        serviceIntent.setComponent(new ComponentName(IAP_PACKAGE, "com.sec.android.iap.service.IAPService"));
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private interface OnInitLister {
        void onInitialized();
    }

    private interface OnIAPBindListener {
        void onBindIapFinished();
    }

    /**
     * Sends the purchase data to the server for verification
     *
     * @param item    Purchase item
     * @param purchaseData    The purchase data of the item
     */
    private void verifyPurchaseOnServer(final MRGSPurchaseItem item, final String purchaseData) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

                // Null or empty purchase data fails with the SKU; the message starts with
                // "[Billing]", so the pending record stays for a restore.
                if (purchaseData == null || purchaseData.length() == 0) {
                    requestFail("[Billing] Ответ сервера Samsung был пустым", item.sku, null);
                    return;
                }

                MRGSMap data = MRGSJson.mapWithString(purchaseData);

                MRGSMap product = new MRGSMap();
                product.put("localizedDescription", item.description);
                product.put("localizedTitle", item.title);
                product.put("price", item.price);
                product.put("productIdentifier", item.sku);

                MRGSMap cmd = new MRGSMap();
                // cmd has three parts: GET with the action and SKU, POST with the receipt fields,
                // and SENDING_PARAMS.
                MRGSMap get = new MRGSMap();
                get.put("action", "BankCheckReceipt");
                get.put("sq", item.sku);
                cmd.put("GET", get);

                // mPaymentId becomes the transaction id and mPurchaseId the receipt; if either is
                // missing, the method fails before anything is queued.
                if (!data.containsKey("mPaymentId")) {
                    String errorString = "[Billing] Ответ сервера Samsung не содержал поля 'mPaymentId'";
                    requestFail(errorString, item.sku, null);
                    return;
                }
                item.transactionId = data.valueForKey("mPaymentId").toString();

                if (!data.containsKey("mPurchaseId")) {
                    String errorString = "[Billing] Ответ сервера Samsung не содержал поля 'mPurchaseId'";
                    requestFail(errorString, item.sku, null);
                    return;
                }

                MRGSSamsungPrice.instance().getPrice(DEFAULT_GROUP_ID, item.sku);

                MRGSMap post = new MRGSMap();
                post.put("transactionReceipt", data.valueForKey("mPurchaseId").toString());
                // transactionIdentifier carries the SKU, while transactionId carries the
                // mPaymentId value.
                post.put("transactionIdentifier", item.sku);
                post.put("transactionId", item.transactionId);
                post.put("product", product);
                post.put("platform", "Android");
                post.put("billing", "samsung");
                // verifyUrl is sent only when the purchase data contains it.
                if (data.containsKey("mVerifyUrl")) {
                    post.put("verifyUrl", data.valueForKey("mVerifyUrl").toString());
                }

                cmd.put("POST", post);

                MRGSMap sendingParams = new MRGSMap();
                // SEND_NOW and SECURE are options read by MRGSTransferManager for this command.
                sendingParams.put("SEND_NOW", true);
                sendingParams.put("SECURE", true);
                cmd.put("SENDING_PARAMS", sendingParams);

                // Queued for sending; nothing here waits for the server's answer.
                MRGSTransferManager.addToSendingBuffer(cmd);
            }
        });
    }

    private static Context getContext() {
        // Static so that static helpers such as installOrUpdateIAP can use the application context
        // without the singleton.
        return MRGService.getAppContext();
    }

    private static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED limits it
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    public static String getDefaultGroupId() {
        return DEFAULT_GROUP_ID;
    }

    public static void setDefaultGroupId(String defaultGroupId) {
        // Static and shared: buyItem, getProductsInfo and verifyPurchaseOnServer all read it, so
        // set it before any of them.
        DEFAULT_GROUP_ID = defaultGroupId;
    }

    public static void setMode(int mode) {
        // Read by init and getItemList on their next remote call; a service that is already Ready
        // is not initialized again with the new mode.
        MODE = mode;
    }
}
