/*
 * Binds to a store app's in-app billing service through the IInAppBillingService AIDL interface,
 * and uses it to look up products, buy, restore and consume purchases, reporting results to an
 * MRGSBillingDelegate. A lazily created singleton does the binding. Every call on the bound proxy
 * runs on a background thread and holds one shared lock, and results travel back through a
 * Handler, so delegate callbacks and the purchase activity launch happen on the handler's thread.
 * A purchase goes buyItem, then getBuyIntent, then MRGSCafebazaarBillingActivity, then
 * purchaseComplete(int,int,Intent), and ends with a receipt queued for the server; answers handed
 * to requestSuccess consume the item, while requestFail reports an error. A stored timestamp marks
 * a buy in progress, so restoreTransaction holds off for a while after a purchase starts.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Meant to exist once: instance() creates it and serviceImplement points _instance at the object
 * that binds, and every delegate callback passes _instance as the billing source.
 */
public class MRGSCafebazaarBilling extends MRGSBilling {

    /**
     * The code that is returned when the response code is ok.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * The code that is returned when user has canceled the billing request
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * The code that is returned when the billing service is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The code that is returned when the user is trying to purchase an item
     * that is not available for purchase
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * The code that is returned when your application runs into a developer error
     * in the in-app billing API usage.
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /**
     * The code that is returned when an error has occurred.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The code that is returned when the user is trying to buy an item that is already owned.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The code that is returned when the user is trying to consume or request details
     * of an item that is not owned.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Request code that purchaseComplete(int,int,Intent) checks; with any other code the result is
     * not parsed and is reported as a fatal internal error.
     */
    public final static int RC_REQUEST = 124723;

    /** Do no more than 30 implement attempts in a row. */
    private final static int implementsMaxTryCounter = 30;

    /**
     * Set by instance() and serviceImplement and cleared by destroy, after which the next
     * instance() call builds and binds a fresh object.
     */
    static MRGSCafebazaarBilling _instance = null;

    /**
     * Bound service proxy: null until onServiceConnected runs and again after a disconnect; most
     * entry points check it first and start a rebind when it is missing.
     */
    private IInAppBillingService _mService = null;
    /**
     * Connection passed to bindService and unbindService; reset to null on disconnect so that
     * serviceImplement builds a new one.
     */
    private ServiceConnection _mServiceConn = null;
    /**
     * Every call on _mService happens inside a synchronized block on this lock, so the background
     * tasks for loading, buying, restoring and consuming never use the binder at the same time.
     */
    private final Object mServiceLock = new Object();

    private MRGSBillingDelegate _delegate = null;
    /**
     * Product details by sku, written from background threads and read from the caller's thread,
     * hence a concurrent map; getProductsInfoWithTypes clears and refills it, and purchase
     * handling replaces entries with updated items.
     */
    private final Map<String, MRGSPurchaseItem> _products = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    /**
     * Buy intent from the last successful getBuyIntent call, kept here rather than in the message
     * or activity extras; each later successful buy overwrites it.
     */
    public PendingIntent _pendingIntent = null;
    /**
     * Counts ServiceConnection objects created since the last successful connect; it is capped by
     * implementsMaxTryCounter and reset to zero once a proxy is obtained.
     */
    private int implementsTryCounter = 0;
    /**
     * _handler.
     *
     * Используется для того чтобы выполнить колбеки с делегатами и для запуска окна покупки на мейн потоке
     */
    Handler _handler = null;

    /**
     * Preference key for the time in milliseconds when a buy intent was last requested;
     * requestSuccess and requestFail reset it to 0, and restoreTransaction compares it against
     * RESTORE_WAIT_TIMEOUT.
     */
    private static final String BUYING_START_TIME_KEY = "BUYING_PROCESS_START_TIME";
    private static final long RESTORE_WAIT_TIMEOUT = 30 * 1000;	// 30 seconds

    /**
     * Synchronized so that two threads cannot create two instances. The Handler built here
     * attaches to the calling thread's Looper, so the first call must come from a thread that has
     * one, normally the main thread.
     */
    public static synchronized MRGSCafebazaarBilling instance(){
        if (MRGSCafebazaarBilling._instance == null){
            _instance = new MRGSCafebazaarBilling();
            _instance.initHandler();
            // Binding completes asynchronously, so right after the first call _mService is usually
            // still null, and callers take the not-bound paths until onServiceConnected fires.
            _instance.serviceImplement();
        }

        return _instance;
    }

    /**
     * Only asks PackageManager whether the package-restricted bind intent resolves to an installed
     * service; it does not bind, so true does not mean a connection exists yet.
     */
    @Override
    public boolean isBillingAvailable(Context ctx) {
        String packageName = "com.farsitel.bazaar";
        Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        serviceIntent.setPackage(packageName);

        final PackageManager pkgManager = ctx.getPackageManager();
        List<ResolveInfo> services ;
        // A null PackageManager and a null or empty query result both count as unavailable.
        if (pkgManager == null) return false;
        services = pkgManager.queryIntentServices(serviceIntent, 0);

        return services != null && (!services.isEmpty());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this._delegate = delegate;
    }

    // Handler constants
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;

    /**
     * Codes carried in Message.arg1, not Message.what, to choose the branch in the handler
     * callback, so every posted message must set arg1.
     */
    private static final int HANDLER_TYPE_BUY_ITEM = 1001;

    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;

    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    /**
     * Builds the callback that turns background results into delegate calls or the activity
     * launch. Each branch checks msg.obj and the bundle before acting and returns false when they
     * do not fit, so a malformed message is ignored. _delegate is dereferenced without a check, so
     * setDelegate has to run before any load or purchase result arrives.
     */
    private void initHandler() {
        // расбираем сообщения в главном потоке
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                boolean isMsgFine = false;
                switch (msg.arg1) {
                    case HANDLER_TYPE_LOAD_PRODUCTS:
                        Object object = msg.obj;
                        // Only an ArrayList payload is accepted; an empty list still reaches the
                        // delegate as a finished load with no products.
                        if (object != null
                                && object instanceof ArrayList<?>) {
                            @SuppressWarnings("unchecked")
                            ArrayList<MRGSPurchaseItem> products = (ArrayList<MRGSPurchaseItem>) object;
                            _delegate.loadProductsDidFinished(_instance,
                                    products);
                            isMsgFine = true;
                        }
                        break;
                    case HANDLER_TYPE_BUY_ITEM:
                        // The activity is started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK; the only extra it gets is the sku, and the
                        // pending intent stays in _pendingIntent.
                        Intent intent = new Intent(MRGService.getAppContext(), MRGSCafebazaarBillingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Object o = msg.obj;
                        MRGSPurchaseItem item = null;
                        if (o != null && o instanceof MRGSPurchaseItem) {
                            item = (MRGSPurchaseItem) o;
                            intent.putExtra("sku", item.sku);
                        }
                        // If obj is not a purchase item, the activity is still started, just
                        // without an sku extra.
                        MRGSPayLog.log("HANDLER_TYPE_BUY_ITEM", "Start Activity ", item);

                        MRGService.getAppContext().startActivity(intent);
                        isMsgFine = true;
                        break;
                    case HANDLER_TYPE_PURCHASE_COMPLETE:
                        Object objectItem = msg.obj;
                        Bundle bundle = msg.getData();
                        // Completion needs a non-null item and an answer string; a null item,
                        // which requestSuccess posts when the lookup failed, is dropped without
                        // calling the delegate.
                        if (objectItem != null
                                && objectItem instanceof MRGSPurchaseItem
                                && bundle != null && bundle.containsKey("answer")) {
                            MRGSPurchaseItem purchaseItem = (MRGSPurchaseItem) objectItem;
                            String answer = bundle.getString("answer");
                            _delegate.purchaseComplete(_instance,
                                    purchaseItem, answer);
                            isMsgFine = true;
                        }
                        break;
                    case HANDLER_TYPE_PURCHASE_FAIL:
                        Object objPurchaseItem = msg.obj;
                        Bundle bundleWithAnswer = msg.getData();
                        // Unlike the completion branch, a null obj passes this check, so
                        // purchaseFail can receive a null item; only an obj of another type or a
                        // missing answer is ignored.
                        if ((objPurchaseItem != null && !(objPurchaseItem instanceof MRGSPurchaseItem))
                                || bundleWithAnswer == null || !bundleWithAnswer.containsKey("answer"))
                            break;
                        MRGSPurchaseItem failedItem = (MRGSPurchaseItem) objPurchaseItem;
                        String failAnswer = bundleWithAnswer.getString("answer");
                        _delegate.purchaseFail(_instance, failedItem, failAnswer);
                        isMsgFine = true;
                        break;
                }
                return isMsgFine;
            }
        };
        // в главном потоке
        _handler = new Handler(callback);
    }

    /**
     * Starts or repeats binding and returns whether a proxy is already available. A new
     * ServiceConnection is created only when none exists and the counter is below
     * implementsMaxTryCounter; otherwise the existing connection object is reused. bindService is
     * attempted on each call when the app context is non-null, and any exception is only logged.
     */
    boolean serviceImplement() {
        // Points the singleton at this object so that callbacks and handler messages report it as
        // the billing source.
        _instance = this;
        if (_mServiceConn == null) {
            if (implementsTryCounter < implementsMaxTryCounter) {
                implementsTryCounter++;
                _mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        _mService = IInAppBillingService.Stub.asInterface(service);
                        if (_mService != null) {
                            // A proxy obtained on connect clears the counter, so after a later
                            // disconnect the count starts again from zero.
                            implementsTryCounter = 0;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Clearing the connection lets the next serviceImplement call, for example
                        // from onResume, create a new one and bind again.
                        _mService = null;
                        _mServiceConn = null;
                    }
                };
            }
        }
        try {
            Context ctx = MRGService.getAppContext();
            if (ctx != null) {
                String packageName = "com.farsitel.bazaar";
                Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
                serviceIntent.setPackage(packageName);
                // BIND_AUTO_CREATE starts the service if it is not running; the proxy arrives
                // later through onServiceConnected on the main thread.
                ctx.bindService(serviceIntent, _mServiceConn, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            MRGSLog.error("MRGCafeBazaarBilling serviceImplevemt error - " + e.getMessage(), e);
        }

        // Reflects only a connection made before this call, since bindService does not connect
        // synchronously.
        return (_mService != null);
    }

    /**
     * Reads the cache only: returns null for an sku that was never loaded, or that a later product
     * load cleared.
     */
    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        if (_products.containsKey(sku)) {
            return _products.get(sku);
        }
        return null;
    }

    /**
     * Stores the item under its sku, replacing any older entry, so later getProductInfo calls see
     * the transaction data just set on it.
     */
    private void updateProductInfo(MRGSPurchaseItem mrgPurchaseItem) {
        if (_products.containsKey(mrgPurchaseItem.sku)) {
            _products.remove(mrgPurchaseItem.sku);
        }
        _products.put(mrgPurchaseItem.sku, mrgPurchaseItem);
    }

    /**
     * Blocking lookup for background threads: answers from the cache when it can, otherwise asks
     * the bound service about this one sku and caches the first details entry. Returns null for a
     * null id, when the service is unbound (a rebind is started), when the call throws, or when
     * the response is not OK or lists no details.
     */
    private MRGSPurchaseItem getProductInfoSync(String itemId) {
        if (itemId == null) {
            return null;
        }

        MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null)
            return item;

        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return null;
        }

        Bundle query = new Bundle();
        ArrayList<String> list = new ArrayList<String>();
        list.add(itemId);
        query.putStringArrayList("ITEM_ID_LIST", list);
        Bundle skuRecord = null;
        try {
            // Blocking binder call under the shared lock; an exception is logged and leaves
            // skuRecord null, which the checks below treat as a failed lookup.
            synchronized (mServiceLock) {
                skuRecord = _mService.getSkuDetails(3, MRGService.getAppContext()
                        .getPackageName(), "inapp", query);
            }
        } catch (RemoteException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        } catch (Throwable e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        // -1 stands for a missing response code, so a bundle without RESPONSE_CODE never counts as
        // OK.
        int response = -1;
        if (skuRecord != null && skuRecord.containsKey("RESPONSE_CODE")) {
            response = Integer.parseInt(skuRecord.get("RESPONSE_CODE")
                    .toString());
        }
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> skuDetails = skuRecord
                    .getStringArrayList("DETAILS_LIST");
            if (skuDetails != null && skuDetails.size() > 0) {
                item = MRGSPurchaseItem.createWithPurchaseInfo(skuDetails.get(0));
            }
        }
        MRGSPayLog.log("getProductInfo", "Sku = " + itemId + " SkuDetail = " + MRGSPayLog.convert(skuRecord), item);
        // Only a parsed item is cached; a failed lookup leaves the cache unchanged, so a later
        // call queries again.
        if (item != null) {
            _products.put(item.sku, item);
        }

        return item;
    }

    /**
     * Loads details for the given skus in background batches and hands every parsed item to the
     * delegate at once through the handler. Only the first element of each pair is used, and every
     * batch is queried as type inapp. When the service is unbound, it starts a rebind and returns
     * with no delegate callback, so the caller must ask again later.
     */
    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> skuListWithType) {
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return;
        }

        // A null list is answered at once, on the caller's thread, with a null product list.
        if (skuListWithType == null) {
            _delegate.loadProductsDidFinished(_instance, null);
            return;
        }

        // Copies the skus up front so the background task can slice them with subList.
        final ArrayList<String> skuList = new ArrayList<String>(skuListWithType.size());
        for (Pair<String, String> skuPair : skuListWithType) {
            skuList.add(skuPair.first);
        }

        // Биллинговые вызовы выполняем в фоновом потоке
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<MRGSPurchaseItem> products = new ArrayList<MRGSPurchaseItem>();
                // Emptied before the batches run: during a load, getProductInfo misses skus not
                // yet fetched, and skus no longer requested drop out of the cache.
                _products.clear();
                // Запрашиваем товары порциями
                final int productsRequestSize = 15;

                // Batches of productsRequestSize skus. With 32 skus, i takes 0, 15 and 30, giving
                // sublists [0,15), [15,30) and [30,32). A batch with a non-OK code is logged and
                // skipped, so the final list holds only the batches that succeeded.
                for (int i = 0; i < skuListWithType.size(); i += productsRequestSize) {
                    Bundle productIds = new Bundle();
                    productIds.putStringArrayList("ITEM_ID_LIST",
                            new ArrayList<String>(
                                    skuList.subList(i, Math
                                            .min(i + productsRequestSize, skuList
                                                    .size()))
                            )
                    );
                    Bundle skuDetailsBundle = null;
                    try {
                        synchronized (mServiceLock) {
                            skuDetailsBundle = _mService.getSkuDetails(3,
                                    MRGService.getAppContext().getPackageName(),
                                    "inapp", productIds);
                        }
                    } catch (RemoteException e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                        // A thrown call stops the whole load, and the delegate gets null directly
                        // on this background thread rather than through the handler; items parsed
                        // from earlier batches are not delivered.
                        _delegate.loadProductsDidFinished(_instance,
                                null);
                        return;
                    } catch (Throwable e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                        _delegate.loadProductsDidFinished(_instance,
                                null);
                        return;
                    }
                    int response = -1;
                    if (skuDetailsBundle.containsKey("RESPONSE_CODE")) {
                        response = Integer.parseInt(skuDetailsBundle.get(
                                "RESPONSE_CODE").toString());
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> skuDetails = skuDetailsBundle
                                .getStringArrayList("DETAILS_LIST");

                        if (skuDetails != null) {
                            for (String item : skuDetails) {
                                MRGSPurchaseItem product = MRGSPurchaseItem.createWithPurchaseInfo(item);
                                products.add(product);
                                // Each parsed item also goes into the cache, so getProductInfo
                                // finds it before the delegate is called.
                                _products.put(product.sku, product);
                            }
                        }
                    } else {
                        Log.e(MRGSLog.LOG_TAG, "getProductsInfo - "
                                + String.valueOf(skuList) + " RESPONSE_CODE = "
                                + response);
                        MRGSPayLog.log("getProductsInfo", "SkuList = " + String.valueOf(skuList) +
                                " RESPONSE_CODE = " + response);
                    }
                }

                // У нас биндинг в другом потоке, чтобы дёрнуть колбек нужно перейти в главный поток
                android.os.Message msg = new android.os.Message();
                // Posting to the handler moves the delegate call off the background thread; the
                // list is empty if no batch succeeded.
                msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                msg.obj = products;
                _handler.sendMessage(msg);
            }
        });
    }

    /**
     * Rewarded skus get no lookup here: the listener, if given, receives an error at once.
     */
    @Override
    public void loadRewardedSku(String sku, BillingRewardListener listener) {
        if (listener != null) {
            listener.onRewardResponseError();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, "inapp");
    }

    @Override
    public void buyItem(String sku, String skuType) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = skuType;
        buyItem(item);
    }

    @Override
    public void buyItem(String sku, String skuType, String developerPayload) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = skuType;
        item.developerPayload = developerPayload;
        buyItem(item);
    }

    /**
     * Checks the binding and the current user, then in the background asks the service for a buy
     * intent and, on success, posts HANDLER_TYPE_BUY_ITEM so the purchase activity starts on the
     * handler thread. Each early exit goes through requestFail, which clears the buying timestamp
     * and posts a failure with a null item.
     */
    @Override
    public void buyItem(final MRGSPurchaseItem purchaseItem) {
        MRGSPayLog.log("buyItem", " begin ", purchaseItem);
        // serviceImplement returns true only if a connection existed before this call, so a
        // purchase made while binding is still pending fails here.
        if (_mService == null && !serviceImplement()) {
            MRGSPayLog.log("buyItem", "IInAppBillingService is (null)", purchaseItem);
            requestFail("[MRGS] IInAppBillingService is null! Can`t bind service", "", null);
            return;

        }

        // The user's userId is taken only when the user map has a slot greater than 0; with slot 0
        // or no current user the id stays null and the purchase is refused below. That id becomes
        // the developer payload.
        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        String userId = null;
        if (user != null
                && user.objectForKey("slot") != null
                && Integer.parseInt(user.objectForKey("slot").toString()) > 0) {
            userId = user.objectForKey("userId").toString();
        }
        MRGSPayLog.log("buyItem", "UserId for payment is " + userId, purchaseItem);
        if (userId == null) {
            requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        if (purchaseItem == null) {
            requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // Kept so that a failed result whose purchase data lacks a productId can still be matched
        // to an sku.
        _lastSku = purchaseItem.sku;
        final String developerPayload = userId;

        // Биллинговые вызовы выполняем в фоновом потоке
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle buyIntentBundle = null;
                try {
                    synchronized (mServiceLock) {
                        MRGSPayLog.log("buyItem Thread", "call IInAppBillingService.getBuyIntent" +
                                "(3, " + MRGService.getAppContext().getPackageName() + ", " + purchaseItem.sku           +
                                ", " + purchaseItem.type + ", " + developerPayload + ");");
                        // Stored before the buy intent is requested, so restoreTransaction already
                        // holds off while this request is in flight.
                        MRGS.setUserDefaults(BUYING_START_TIME_KEY, System.currentTimeMillis());
                        buyIntentBundle = _mService.getBuyIntent(3,
                                MRGService.getAppContext().getPackageName(), purchaseItem.sku, purchaseItem.type,
                                developerPayload);
                        MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntent return " + (buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
                    }
                } catch (RemoteException e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    MRGSPayLog.log("buyItem", "RemoteExeption " + e);
                    requestFail("[Billing] RemoteExeption " + e, "", null);
                    return;
                }
                catch (Throwable e) {
                    MRGSPayLog.log("buyItem", "Throwable " + e);
                    requestFail("[Billing] Throwable "+e, "", null);
                    return;
                }
                // getInt returns 0 when RESPONSE_CODE is absent, and 0 equals
                // BILLING_RESPONSE_RESULT_OK, so a bundle without a code counts as success.
                if (buyIntentBundle != null) {
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    MRGSPayLog.log("buyItem", "RESPONSE_CODE is " + response, purchaseItem);

                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Only the item travels in the message and the pending intent stays in the
                        // shared field, so a second successful buy before the activity runs
                        // replaces it.
                        _pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        android.os.Message msg = new android.os.Message();
                        msg.arg1 = HANDLER_TYPE_BUY_ITEM;
                        msg.obj = purchaseItem;
                        _handler.sendMessage(msg);
                    } else {
                        requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = "+response, "", null);
                    }
                } else {
                    requestFail("[MRGS] buyIntentBundle is null", "", null);
                }
            }
        });
    }

    @Override
    public void changeItem(String sku, String oldSku, String skuType) {
    }

    @Override
    public void changeItem(String sku, String oldSku, String skuType, String developerPayload) {
    }

    @Override
    public void changeItem(MRGSPurchaseItem purchaseItem, MRGSPurchaseItem oldPurchaseItem) {
    }

    /**
     * Fetches every owned inapp purchase page by page and runs each through purchaseComplete, so
     * its receipt is queued again. It does nothing while unbound, and skips the whole run when a
     * buy started less than RESTORE_WAIT_TIMEOUT ago.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (_mService == null) {
                    MRGSLog.error("Error:_mService is null! Can`t bind service");
                    return;
                }

                long startTime = MRGS.getUserDefaults(BUYING_START_TIME_KEY, 0L);
                // A buy stored at time T blocks restores until T + 30000 ms. A stored 0, written
                // after every success or failure, lets a restore run at once.
                if (System.currentTimeMillis() > startTime + RESTORE_WAIT_TIMEOUT) {
                    String continuationToken = null;
                    // The first request passes a null token; later pages follow
                    // INAPP_CONTINUATION_TOKEN until the service returns none, and a thrown call
                    // ends the loop.
                    do {
                        Bundle ownedItems = null;
                        try {
                            synchronized (mServiceLock) {
                                ownedItems = _mService.getPurchases(3,
                                        MRGService.getAppContext().getPackageName(), "inapp",
                                        continuationToken);
                            }
                        } catch (RemoteException e) {
                            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                            MRGSPayLog.log("restoreTransaction", "RemoteExeption " + e);
                            break;
                        } catch (Throwable e) {
                            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                            MRGSPayLog.log("restoreTransaction", "Throwable "+e);
                            break;
                        }
                        // In a do-while, continue jumps to the condition: a null bundle ends the
                        // loop when the token is null, and otherwise repeats the request with the
                        // same token.
                        if (ownedItems == null) {
                            continue;
                        }
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        // Purchase data and signatures are paired by index. A page with a non-OK
                        // code adds nothing, but its continuation token is still followed.
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> ownedSkus = ownedItems
                                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems
                                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            if (ownedSkus != null && signatureList != null) {
                                for (int i = 0; i < ownedSkus.size(); ++i) {
                                    String purchaseData = ownedSkus.get(i);
                                    String signature = signatureList.get(i);
                                    purchaseComplete(purchaseData, signature);
                                }
                            }
                        }

                        MRGSPayLog.log("restoreTransaction", "token = " + continuationToken + " ownedItems = " + MRGSPayLog.convert(ownedItems));
                        continuationToken = ownedItems
                                .getString("INAPP_CONTINUATION_TOKEN");

                    } while (continuationToken != null);
                } else {
                    MRGSLog.v("restoreTransaction() will not be called because there is active buying process");
                }
            }
        });
    }

    /**
     * Consumes a purchased item so the store treats it as no longer owned. With a purchase token
     * it consumes directly. Without one, it reads the first page of owned purchases, finds entries
     * whose sku equals item.sku and consumes each by the token in its purchase data. Errors are
     * logged and force the pay log to send; nothing goes to the delegate.
     */
    private void consumeBuyedItem(final MRGSPurchaseItem item) {
        MRGSLog.function();
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            return;
        }
        if (item == null) {
            MRGSLog.error("Error:can`t consume, item is null!");
            return;
        }

        // Биллинговые вызовы выполняем в фоновом потоке
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (item.purchaseToken != null) {
                    MRGSLog.v("consumeBuyedItem by token:"+item.purchaseToken);
                    try {
                        synchronized (mServiceLock) {
                            MRGSPayLog.log("consumePurchase", "Response code: " + _mService.consumePurchase(3,
                                    MRGService.getAppContext().getPackageName(), item.purchaseToken ));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
                        MRGSPayLog.setSendForce();
                    }
                    catch (Throwable e) {
                        MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
                        MRGSPayLog.setSendForce();
                    }
                } else {
                    // Токена нет: ищем покупку с этим sku среди купленных товаров
                    Bundle ownedItems = null;
                    // A RemoteException here leaves ownedItems null, so the search below is
                    // skipped; any other Throwable returns.
                    try {
                        synchronized (mServiceLock) {
                            ownedItems = _mService.getPurchases(3,
                                    MRGService.getAppContext().getPackageName(), "inapp", null);
                            MRGSLog.v("consumeBuyedItem owndeItems:" + ownedItems + " token: " + ownedItems.getString("INAPP_CONTINUATION_TOKEN"));
                        }
                    } catch (RemoteException e) {
                        MRGSPayLog.log("consumeBuyedItem", "RemoteException on getPurchases " + e, item);
                        MRGSPayLog.setSendForce();
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    }
                    catch (Throwable e) {
                        MRGSPayLog.log("consumeBuyedItem", "Throwable " + e);
                        MRGSPayLog.setSendForce();
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                        return;
                    }
                    if (ownedItems != null) {
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        MRGSLog.v("consumeBuyedItem response:" + response);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            // The sku list and the purchase data list are parallel: index i in
                            // each describes the same purchase.
                            ArrayList<String> ownedSkus = ownedItems
                                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems
                                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            MRGSLog.v("consumeBuyedItem skus:" + ownedSkus + " dataList: " + purchaseDataList);
                            if (ownedSkus != null && purchaseDataList != null) {
                                for (int i = 0; i < ownedSkus.size(); ++i) {
                                    String ownedItem = ownedSkus.get(i);
                                    MRGSLog.v("consumeBuyedItem owndeItem:" + ownedItem + " item.sku: " + item.sku);
                                    // Every owned purchase with a matching sku is consumed, not
                                    // only the first.
                                    if (ownedItem.equals(item.sku)) {
                                        try {
                                            String data = purchaseDataList.get(i);
                                            MRGSMap purchaseInfo = MRGSJson.mapWithString(data);
                                            // The token comes from the purchase JSON; a parse or
                                            // lookup error lands in the Throwable handler below,
                                            // and the loop goes on to the next entry.
                                            String token = purchaseInfo.valueForKey("purchaseToken").toString();
                                            synchronized (mServiceLock) {
                                                MRGSPayLog.log("consumePurchase", "Response code: " + _mService.consumePurchase(3,
                                                        MRGService.getAppContext().getPackageName(), token ));
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                            MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
                                            MRGSPayLog.setSendForce();
                                        }
                                        catch (Throwable e) {
                                            MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
                                            MRGSPayLog.setSendForce();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Rebinds when the proxy is missing, for example after the service disconnected.
     */
    @Override
    public void onResume() {
        if (_mService == null) {
            serviceImplement();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(
            ArrayList<MRGSPurchaseItem> products) {
    }

    /**
     * Handles the purchase activity's result. Only RC_REQUEST with non-null data is parsed. A
     * missing RESPONSE_CODE extra counts as OK, so success needs Activity.RESULT_OK together with
     * that code. Failures go to requestFail with the item found by the data's productId or,
     * failing that, by _lastSku.
     */
    void purchaseComplete(int requestCode, int responseCode,
                          Intent purchaseData) {
        if (requestCode == RC_REQUEST && purchaseData != null) {
            final String data = purchaseData
                    .getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = purchaseData
                    .getStringExtra("INAPP_DATA_SIGNATURE");
            int response = purchaseData.getIntExtra("RESPONSE_CODE",
                    BILLING_RESPONSE_RESULT_OK);
            if (responseCode == Activity.RESULT_OK
                    && response == BILLING_RESPONSE_RESULT_OK) {
                purchaseComplete(data, signature);
            } else {
                try {
                    // Falls back to the sku of the last buyItem call when data is null or has no
                    // productId.
                    String sku = _lastSku;
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("productId")) {
                            sku = jsonObject.optString("productId");
                        }
                    }

                    MRGSPurchaseItem item = getProductInfo(sku);
                    // Cancelled with USER_CANCELED is reported as a user refusal, cancelled with
                    // any other code as a billing error with that code, and any other activity
                    // result with both codes.
                    if (responseCode == Activity.RESULT_CANCELED) {
                        if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                            requestFail("[User] Пользователь отказался от покупки "
                                    + "RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", item);
                        } else {
                            requestFail("[Billing] Ошибка при покупке "
                                    + "RESPONSE_CODE  = " + response, item);
                        }
                    } else {
                        requestFail("[Billing] Ошибка при покупке " + "Activity.resultCode = "
                                + responseCode + " RESPONSE_CODE = " + response, item);
                    }
                } catch (Exception e) {
                    // Purchase data that is not valid JSON ends in a failure with no item.
                    requestFail("[Billing] Ошибка при покупке ResultIntend Invalid Json", null);
                }
            }
        } else {
            requestFail("[FatalInternalError] RequestCode is " + requestCode, "", null);
        }
    }

    /**
     * Empty until the first buyItem; an empty sku makes the cache lookup in the failure path
     * return null.
     */
    private String _lastSku = "";

    /**
     * Queues a receipt for purchase data obtained elsewhere; it passes true to BankCheckReceipt,
     * where the activity and restore paths pass false.
     */
    public void sendPaymentInfo(String data, String signature) {
        purchaseComplete(data, signature, true);
    }

    private void purchaseComplete(final String data, final String signature) {
        purchaseComplete(data, signature, false);
    }

    /**
     * Builds the server check for one purchase in the background. It parses the purchase JSON and
     * takes purchaseState as the result code (-1 if absent). It then wraps signature and data into
     * a receipt JSON, resolves the product from the cache or with a blocking lookup, and fills
     * transaction id and token into the cached item. Last, it queues a BankCheckReceipt on
     * MRGSTransferManager. Null data or signature, unparsable JSON, an unresolved product or a
     * missing state all go to requestFail instead.
     */
    private void purchaseComplete(final String purchaseData, final String dataSignature, final boolean justSendPaymentInfo) {
        MRGSLog.function(true);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log("purchaseComplete", "Data = " + purchaseData + " Signature = " + dataSignature);
                if (purchaseData != null && dataSignature != null) {
                    MRGSMap purchaseInfo = MRGSJson
                            .mapWithString(purchaseData);
                    MRGSPayLog.log("purchaseComplete", " Get purchaseInfo from " + purchaseData + " result " + purchaseInfo);
                    if (purchaseInfo != null) {
                        Object purchaseState = purchaseInfo.valueForKey("purchaseState");
                        int resultCode = -1;
                        if (purchaseState != null) {
                            resultCode = Integer.parseInt(purchaseState.toString());
                        }

                        MRGSLog.vp("purchaseData = " + purchaseData);
                        MRGSLog.vp("dataSignature = " + dataSignature);
                        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
                        String receipt = null;
                        MRGSMap map = new MRGSMap();
                        map.addObject("signature", dataSignature);
                        map.addObject("data", purchaseData);
                        receipt = MRGSJson.stringWithMap(map);

                        String productID = purchaseInfo.valueForKey("productId").toString();
                        MRGSPurchaseItem item = getProductInfoSync(productID);

                        MRGSPayLog.log("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, item);

                        // resultCode -1 means purchaseState was missing.
                        if (item != null && receipt != null && resultCode != -1) {
                            item.transactionId = getTransactionId(item.sku, purchaseInfo);
                            item.resultCode = resultCode;
                            item.purchaseToken = (String) purchaseInfo.get("purchaseToken");
                            // Storing the updated item makes its purchase token available to
                            // consumeBuyedItem when requestSuccess later looks the item up by sku.
                            updateProductInfo(item);
                            MRGSRequest.BankCheckReceipt checkReceipt = new MRGSRequest.BankCheckReceipt(justSendPaymentInfo);
                            // Цена в микроединицах и код валюты, если они есть
                            Object price_amount = item.dictionary.get("price_amount_micros");
                            Object currency_code = item.dictionary.get("price_currency_code");
                            // Micros are converted to whole units: a price_amount_micros of
                            // 1990000 gives 1e-6 × 1990000 = 1.99, sent with the currency code;
                            // unless both keys are present, the item's plain price is sent.
                            if (price_amount != null && currency_code != null) {
                              checkReceipt.setPrice(1e-6 * Double.parseDouble(price_amount.toString()),
                                      currency_code.toString());
                            } else {
                                checkReceipt.setPrice(item.price);
                            }
                            checkReceipt.setProductDescription(item.description)
                                    .setProductTitle(item.title)
                                    .setProductSku(item.sku);
                            checkReceipt.setTransactionReceipt(receipt)
                                    .setTransactionId(item.transactionId)
                                    .setBilling("bazaar");
                            // The payload set by buyItem, the user id, is sent back as the user
                            // for this receipt.
                            if (purchaseInfo.containsKey("developerPayload")) {
                                checkReceipt.setUserId(purchaseInfo.valueForKey("developerPayload").toString());
                            }

                            // A purchase without orderId is flagged as promo; the same absence
                            // makes getTransactionId hash the purchase fields.
                            if (!purchaseInfo.containsKey("orderId")) {
                                checkReceipt.setPromoFlag(true);
                            }
                            MRGSLog.vp("billing params2Send = " + checkReceipt.build());
                            // Queued, not sent here; from this point the transfer manager holds
                            // the request.
                            MRGSTransferManager.addToSendingBuffer(checkReceipt);
                            MRGSLog.v("информация о товаре отправлена");
                        } else {
                            requestFail("[Billing] Ошибка при покупке item is " + (item == null ? "null for " + productID : "not null")
                                    + ", receipt is " + (receipt == null ? "null" : "not null") + " result code is " + resultCode, item);
                        }
                    } else {
                        requestFail("[Billing] Ошибка при покупке item is null", "", null);
                    }
                } else {
                    requestFail("[Billing] Ошибка при покупке data or signature is null", "", null);
                }
            }
        });
    }

    // orderId, а если его нет - md5 от данных покупки
    private static String getTransactionId(String sku, MRGSMap purchaseInfo){
        // A test sku gets a fresh id on every call, so repeated test purchases never share a
        // transaction id. Without orderId, the id is the md5 of productId, purchaseTime and
        // purchaseToken joined as strings, with a missing value written as the text null, so
        // resending the same purchase gives the same id.
        if("android.test.purchased".equals(sku))
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        else if(!purchaseInfo.containsKey("orderId"))
            return MRGS.md5("" + purchaseInfo.get("productId") + purchaseInfo.get("purchaseTime") + purchaseInfo.get("purchaseToken"));
        else
            return purchaseInfo.valueForKey("orderId").toString();
    }

    /**
     * Finds the item for a successful answer in the cache, or with a blocking lookup on a
     * background thread when it is not cached, then completes the purchase; the item passed on is
     * null if the lookup fails.
     */
    @Override
    void requestSuccess(final String answer, final String itemId, MRGSMap requestParams) {
        MRGSLog.v("requestSuccess itemId: " + itemId);
        MRGSLog.function(true);
        MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null) {
            requestSuccess(answer, item);
        } else {
            // Биллинговые вызовы выполняем в фоновом потоке
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    MRGSLog.v("requestSuccess invoke in background itemId: " + itemId);
                    MRGSPurchaseItem item = getProductInfoSync(itemId);
                    requestSuccess(answer, item);
                }
            });
        }
    }

    /**
     * Finishes a successful purchase: consumes the item, clears the buying timestamp so restores
     * may run, clears the pay log and posts the completion to the handler.
     */
    private void requestSuccess(final String answer, MRGSPurchaseItem item) {
        MRGSLog.v("requestSuccess consume item: " + item);
        // consumeBuyedItem returns at once for a null item or an unbound service; the completion
        // is posted either way.
        consumeBuyedItem(item);
        MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);

        android.os.Message msg = new android.os.Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        msg.obj = item;
        msg.setData(bundle);
        MRGSPayLog.instance().clear();
        _handler.sendMessage(msg);
    }

    /**
     * Finds the item for a failure the same way as requestSuccess; a null or empty id skips the
     * lookup and reports with no item.
     */
    @Override
    void requestFail(final String answer, final String itemId, MRGSMap requestParams) {
        MRGSLog.function(true);
        if (itemId == null || itemId.length() == 0) {
            requestFail(answer, (MRGSPurchaseItem) null);
            return;
        }
        MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null) {
            requestFail(answer, item);
        } else {
            // Биллинговые вызовы выполняем в фоновом потоке
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    MRGSPurchaseItem item = getProductInfoSync(itemId);
                    requestFail(answer, item);
                }
            });
        }
    }

    /**
     * Common failure path, callable from any thread because the handler moves the delegate call.
     * It clears the buying timestamp, logs, sends the pay log with the answer to the server and
     * posts HANDLER_TYPE_PURCHASE_FAIL, whose handler branch passes even a null item to the
     * delegate.
     */
    private void requestFail(final String answer, MRGSPurchaseItem item) {
        MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("uploadFinished", "Answer from server " + answer, item);

        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);

        MRGSPayLog.instance().sendToServer(answer);

        android.os.Message msg = new android.os.Message();
        msg.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        msg.obj = item;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /**
     * Same name that purchaseComplete sets on BankCheckReceipt through setBilling.
     */
    @Override
    public String getBillingName() {
        return "bazaar";
    }

    /**
     * Unbinds when a connection object exists and drops the singleton, so the next instance() call
     * creates and binds a new object; this object's fields, including _mService, keep their
     * values.
     */
    void destroy(){
        if (_mServiceConn != null) {
            MRGService.getAppContext().unbindService(_mServiceConn);
        }
        _instance = null;
    }
}
