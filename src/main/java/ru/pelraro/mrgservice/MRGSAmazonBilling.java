/*
 * Connects the Amazon in-app purchasing service to the MRGSBilling interface. Product queries go
 * to PurchasingService.getProductData, and the replies fill a product cache that counts as fresh
 * for five minutes. A purchase goes through PurchasingService.purchase; the listener then stores a
 * receipt-id-to-user mapping in SharedPreferences and starts server validation on a background
 * thread, whose outcome arrives in requestSuccess or requestFail. Restore asks for purchase
 * updates, groups the receipts by sku, then issues a product data request whose id routes its
 * reply to the restore path. Delegate callbacks are wrapped so they reach the caller on the main
 * thread.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MRGSAmazonBilling extends MRGSBilling {
    /**
     * Created lazily by instance(), which is also the only place the purchasing listener gets
     * registered.
     */
    private static MRGSAmazonBilling mInstance;
    private final static String PAYLOG_TAG = "AmazonBilling ";
    private final static String RECEIPT_PREFERENCES = "amazon.receipt.preferences";

    /**
     * Synchronized so that concurrent first calls create one object and register one listener;
     * registration needs MRGService's application context to exist already.
     */
    public static synchronized MRGSAmazonBilling instance(){
        if (mInstance == null) {
            mInstance = new MRGSAmazonBilling();
            mInstance.initListener();
        }
        return mInstance;
    }

    private MRGSAmazonBilling(){

    }

    private MRGSBillingDelegate mDelegate;
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Wrapping means callbacks raised on the validation thread or in the listener are
        // delivered on the main thread.
        mDelegate = new UIDelegate(delegate);
    }

    // заголовки MRGSBilling
    @Override
    public String getBillingName() {
        return "amazon";
    }

    // кэш продуктов
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    // в этой коллекции идентификаторы, которые будут на валидации
    private final Map<String, List<RestoreInfo>> mRestoreInfo = new ConcurrentHashMap<String, List<RestoreInfo>>();
    /**
     * Freshness window of 300000 ms, measured from mLastRequestTime.
     */
    private final long mCacheLimit = TimeUnit.MINUTES.toMillis(5);
    /**
     * Updated only after a successful product listing; restore replies do not touch it.
     */
    private long mLastRequestTime = 0;
    /**
     * Id of the product request made during restore; the listener compares each reply id against
     * it, and it is null whenever no restore is pending.
     */
    private RequestId mRestoreRequestId;
    @Override
    public MRGSPurchaseItem getProductInfo(String itemId) {
        // Null, empty or uncached skus give null; this never triggers a network request.
        if(itemId != null && itemId.length() != 0 && mProducts.containsKey(itemId)) {
            return mProducts.get(itemId);
        }
        return null;
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> products) {
        // Only the sku half of each pair is used; the type string is ignored.
        Set<String> skus = new HashSet<String>();
        for (Pair<String, String> sku : products) {
            skus.add(sku.first);
        }

        // Example: a listing stored at time t and a call at t+4 min with every requested sku
        // cached is served from memory; the same call at t+6 min, or one with an unknown sku, goes
        // to Amazon.
        if(!mProducts.isEmpty() && System.currentTimeMillis() <= mLastRequestTime+mCacheLimit) {
            boolean needLoad = false;
            for (Pair<String, String> sku : products) {
                if(!mProducts.containsKey(sku.first)) {
                    needLoad = true;
                    break;
                }
            }
            if(!needLoad) {
                // в кэшике все запрошенные товары. Отрендерим отсюда
                ArrayList<MRGSPurchaseItem> purchaseItems = new ArrayList<MRGSPurchaseItem>(mProducts.size());
                purchaseItems.addAll(mProducts.values());
                // The list handed back holds every cached product, not only the ones asked for.
                mDelegate.loadProductsDidFinished(this, purchaseItems);
                return;
            }
        }

        // The RequestId is not kept, so the reply is routed to onResponseForProductsInfo unless it
        // happens to match mRestoreRequestId.
        PurchasingService.getProductData(skus);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseItems) {
    }

    @Override
    public void buyItem(String sku) {
        // The outcome arrives in onPurchaseResponse, and validation only starts if this sku is
        // already in the product cache.
        PurchasingService.purchase(sku);
    }

    @Override
    public void buyItem(String sku, String type) {
        buyItem(sku);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        // Type and payload are stored on the item, but buyItem(MRGSPurchaseItem) forwards only the
        // sku, so Amazon never receives them.
        MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();
        purchaseItem.sku = sku;
        purchaseItem.type = type;
        purchaseItem.developerPayload = developerPayload;
        buyItem(purchaseItem);
    }

    @Override
    public void loadRewardedSku(String sku, BillingRewardListener billingRewardListener) {
        // Rewarded skus are not handled here, so the listener immediately gets an error.
        if (billingRewardListener != null) {
            billingRewardListener.onRewardResponseError();
        }
    }

    // покупка определённого товара
    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        buyItem(purchaseItem.sku);
    }

    @Override
    public void changeItem(MRGSPurchaseItem currentPurchaseItem, MRGSPurchaseItem targetPurchaseItem) {
    }

    @Override
    public void changeItem(String currentPurchaseSKU, String targetPurchaseSKU, String transactionID) {
    }

    @Override
    public void changeItem(String currSKU, String targetSKU, String transactionID, String targetType) {
    }
    // Метод предназначен для восстановления транзакции в случае, если не получен положительный результат от сервера

    @Override
    public void restoreTransaction() {
        // Passing true asks for the full receipt history rather than only changes since the
        // previous call; the reply arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Presence of the SDK class decides availability; the context argument is not used.
            Class.forName("com.amazon.device.iap.PurchasingService"); // make sure the amazon iap library is available
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    //что делать при удачной покупке
    @Override
    void requestSuccess(String message, String itemId, MRGSMap requestMap) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);
        String transactionId = null;
        // transactionId is the Amazon receipt id that validatePurchaseOnServer put under POST.
        Object transactionIdO = requestMap.getFromPath("POST", "transactionId");
        if(transactionIdO != null){
            transactionId = transactionIdO.toString();
        }

        if(transactionId != null) {
            // Fulfillment is reported, then the stored user mapping is dropped so a later restore
            // will not validate this receipt again.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(transactionId);
        }

        MRGSPayLog.instance().clear();
        // The item comes from the cache and is null if the cache has since been replaced without
        // this sku; the delegate is still called in that case.
        MRGSPurchaseItem purchaseItem = getProductInfo(itemId);
        if (purchaseItem != null) {
            purchaseItem.transactionId = transactionId;
        }
        mDelegate.purchaseComplete(this, purchaseItem, message);
    }

    //что делать при неудачной покупке
    @Override
    void requestFail(String message, String itemId, MRGSMap requestMap) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
        String transactionId = null;
        // Unlike requestSuccess, this path accepts a null requestMap.
        Object transactionIdO = requestMap != null? requestMap.getFromPath("POST", "transactionId"): null;
        if(transactionIdO != null){
            transactionId = transactionIdO.toString();
        }

        // Only failures carrying a server answer drop the receipt mapping; other failures keep it
        // so restoreTransaction can resend the receipt later. Fulfillment is not reported on any
        // failure.
        if(message.startsWith("[SrvAns]")){
            // Отвалилось с определённым серверным ответом. Считаем, что квитанция отработана на сервере.
            if(transactionId != null) {
                removeReceiptUserInfo(transactionId);
            }
        }

        // Failures send the pay log to the server, while success clears it.
        MRGSPayLog.instance().sendToServer(message);
        MRGSPurchaseItem purchaseItem = getProductInfo(itemId);
        if (purchaseItem != null) {
            purchaseItem.transactionId = transactionId;
        }
        mDelegate.purchaseFail(this, purchaseItem, message);
    }

    /**
     * Pairs a receipt with the Amazon user of the purchase-updates reply it came in.
     */
    private static class RestoreInfo{
        Receipt receipt;
        UserData userData;

        RestoreInfo(Receipt pReceipt, UserData pUserData){
            receipt = pReceipt;
            userData = pUserData;
        }
    }

    private void initListener(){
        PurchasingService.registerListener(getContext(), new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response) {
                // When no restore is pending, mRestoreRequestId is null, equals returns false and
                // the reply is treated as an ordinary listing.
                if(response.getRequestId().equals(mRestoreRequestId)) {
                    onResponseForRestore(response);
                } else {
                    onResponseForProductsInfo(response);
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response) {
                switch (response.getRequestStatus()) {
                    case SUCCESSFUL:
                        // The mapping is saved before validation, so a receipt whose validation
                        // never completes can still be matched to its user during restore.
                        saveReceiptUserInfo(response.getReceipt());
                        // A purchase of an uncached sku fails with a null item, although its
                        // receipt mapping has already been stored.
                        MRGSPurchaseItem purchaseItem = getProductInfo(response.getReceipt().getSku());
                        if (purchaseItem != null) {
                            validatePurchaseOnServer(purchaseItem, response.getReceipt(), response.getUserData(), MRGSUsers.instance().getCurrentUserId());
                        }else {
                            mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Не удалось найти MRGSPurchaseItem с itemId=" + response.getReceipt().getSku());
                        }
                        break;
                    case ALREADY_PURCHASED:
                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Товар уже куплен");
                        break;
                    case INVALID_SKU:
                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Неправильный идентификатор торвара");
                        break;
                    default:
                        mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Произошла ошибка при покупке товара");
                        break;
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                // Only SUCCESSFUL is handled; any other status leaves mRestoreInfo and
                // mRestoreRequestId as they were.
                switch (response.getRequestStatus()) {
                    case SUCCESSFUL:
                        Set<String> skuSet = new HashSet<String>(response.getReceipts().size());
                        // Each reply replaces the earlier grouping. Example: receipts for A, A and
                        // B give {A: two entries, B: one entry} and one product request for {A,
                        // B}.
                        mRestoreInfo.clear();
                        for(Receipt receipt: response.getReceipts()){
                            skuSet.add(receipt.getSku());
                            if(!mRestoreInfo.containsKey(receipt.getSku())){
                                mRestoreInfo.put(receipt.getSku(), new ArrayList<RestoreInfo>());
                            }
                            mRestoreInfo.get(receipt.getSku()).add(new RestoreInfo(receipt, response.getUserData()));
                        }
                        // With no receipts the restore ends here and no product request is sent.
                        if(!skuSet.isEmpty()) {
                            mRestoreRequestId = PurchasingService.getProductData(skuSet);
                        } else {
                            mRestoreRequestId = null;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Each call starts its own thread. The request carries the action and sku under GET, and the
     * sku, receipt id, Amazon user id, product details, MRGS user id and sandbox flag under POST.
     * transactionIdentifier holds the sku and transactionId holds the receipt id that
     * requestSuccess and requestFail read back.
     */
    private void validatePurchaseOnServer(final MRGSPurchaseItem purchaseItem, final Receipt receipt, final UserData userData, final String userId){
        new Thread(new Runnable(){
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
                MRGSMap product = new MRGSMap();
                product.put("localizedDescription", purchaseItem.description);
                product.put("localizedTitle", purchaseItem.title);
                product.put("price", purchaseItem.price);
                product.put("productIdentifier", purchaseItem.sku);

                MRGSMap newTransaction = new MRGSMap();
                MRGSMap get = new MRGSMap();
                get.put("action", "BankCheckReceipt");
                get.put("sq", purchaseItem.sku);
                newTransaction.put("GET", get);

                MRGSMap post = new MRGSMap();
                post.put("transactionIdentifier", purchaseItem.sku);
                post.put("transactionId", receipt.getReceiptId());
                post.put("transactionUser", userData.getUserId());
                post.put("product", product);
                post.put("platform", "Android");
                post.put("billing", getBillingName());
                post.put("userId", userId);
                post.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
                newTransaction.put("POST", post);
                MRGSMap secure = new MRGSMap();
                // Asks the transfer layer to send at once and over its secure channel.
                secure.put("SEND_NOW", true);
                secure.put("SECURE", true);
                newTransaction.put("SENDING_PARAMS", secure);
                // In sandbox mode the server is skipped and success is reported directly, which
                // also notifies fulfillment and removes the mapping.
                if(PurchasingService.IS_SANDBOX_MODE){
                    requestSuccess("[SANDBOX_MODE] Everything is OK", purchaseItem.sku, newTransaction);
                } else {
                    MRGSTransferManager.addToSendingBuffer(newTransaction);
                }
            }
        }).start();
    }

    private void onResponseForProductsInfo(ProductDataResponse response){
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // если всё ок, записываем данные по товарам
                Map<String, Product> source = response.getProductData();
                ArrayList<MRGSPurchaseItem> array = new ArrayList<MRGSPurchaseItem>(source.size());
                // The cache is replaced as a whole, so products from earlier listings disappear
                // and getProductInfo returns null for them. A failed listing leaves the cache and
                // timestamp untouched and delivers a null list.
                mProducts.clear();

                for(String prod: source.keySet()){
                    MRGSPurchaseItem item = productToPurchaseItem(source.get(prod));
                    array.add(item);
                    mProducts.put(item.sku, item);
                }
                mLastRequestTime = System.currentTimeMillis();
                mDelegate.loadProductsDidFinished(this, array);
                break;
            default:
                mDelegate.loadProductsDidFinished(this, null);
                break;
        }
    }

    /**
     * For each product returned, only receipts whose receipt id has a stored user id are
     * validated, using that stored user rather than the current one. Products built here are not
     * added to the cache. The restore state is cleared whatever the status, so the next restore
     * starts fresh.
     */
    private void onResponseForRestore(ProductDataResponse response){
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Map<String, Product> source = response.getProductData();
                for(String prod: source.keySet()) {
                    MRGSPurchaseItem item = productToPurchaseItem(source.get(prod));
                    if (mRestoreInfo.containsKey(item.sku)) {
                        // валидируем только квитанции с сохранённым пользователем
                        for (RestoreInfo restoreInfo : mRestoreInfo.get(item.sku)) {
                            String userId = getReceiptUserInfo(restoreInfo.receipt);
                            // A receipt with no saved mapping reads back as an empty string and is
                            // skipped.
                            if (userId.length() > 0) {
                                validatePurchaseOnServer(item, restoreInfo.receipt, restoreInfo.userData, userId);
                            }
                        }
                    }
                }
                break;
        }
        mRestoreInfo.clear();
        mRestoreRequestId = null;
    }

    private static Context getContext(){
        return MRGService.getAppContext();
    }

    private static MRGSPurchaseItem productToPurchaseItem(Product product){
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = product.getSku();
        item.price = product.getPrice();
        item.title = product.getTitle();
        // The type is the name of the Amazon product type enum constant.
        item.type = product.getProductType().name();
        item.description = product.getDescription();
        return item;
    }

    /**
     * Forwards the three delegate callbacks; when the wrapped delegate is null, every call is
     * dropped silently.
     */
    private static class UIDelegate implements MRGSBillingDelegate {
        private final MRGSBillingDelegate mDelegate;
        private final Handler mMainHandler;

        UIDelegate(MRGSBillingDelegate pDelegate){
            mDelegate = pDelegate;
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void loadProductsDidFinished(final MRGSBilling billing, final ArrayList<MRGSPurchaseItem> productList) {
            if(mDelegate == null){ return; }
            invokeInUiIfNeeded(new Runnable() {
                @Override
                public void run() {
                    mDelegate.loadProductsDidFinished(billing, productList);
                }
            });
        }

        @Override
        public void purchaseComplete(final MRGSBilling billing, final MRGSPurchaseItem purchaseItem, final String message) {
            if(mDelegate == null){ return; }
            invokeInUiIfNeeded(new Runnable() {
                @Override
                public void run() {
                    mDelegate.purchaseComplete(billing, purchaseItem, message);
                }
            });
        }

        @Override
        public void purchaseFail(final MRGSBilling billing, final MRGSPurchaseItem purchaseItem, final String message) {
            if(mDelegate == null){ return; }
            invokeInUiIfNeeded(new Runnable() {
                @Override
                public void run() {
                    mDelegate.purchaseFail(billing, purchaseItem, message);
                }
            });
        }

        /**
         * On the main thread the callback runs synchronously; from any other thread it is posted
         * and runs after the current call returns.
         */
        private void invokeInUiIfNeeded(Runnable pRunnable){
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                // Current thread is Main thread.
                pRunnable.run();
            } else {
                mMainHandler.post(pRunnable);
            }
        }
    }

    /**
     * Keyed by receipt id with the MRGS user id current at purchase time as value; apply writes
     * the change asynchronously.
     */
    private static void saveReceiptUserInfo(Receipt receipt){
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(RECEIPT_PREFERENCES).edit();
        String userId = MRGSUsers.instance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private static void removeReceiptUserInfo(String receiptId){
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(RECEIPT_PREFERENCES).edit();
        editor.remove(receiptId);
        editor.apply();
    }

    /**
     * Returns an empty string when no mapping exists, which onResponseForRestore treats as a
     * receipt to skip.
     */
    private static String getReceiptUserInfo(Receipt receipt){
        SharedPreferences settings = getContext().getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString(receipt.getReceiptId(), "");
    }
}
