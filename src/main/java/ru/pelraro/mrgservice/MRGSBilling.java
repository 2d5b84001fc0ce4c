package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Base of the billing stores. instance() gives the store that the "billing" option names.
 */
public abstract class MRGSBilling {

    /**
     * The server's answers to this store's receipt checks (POST billing = its name) come back as
     * requestSuccess, or as requestFail ("[SrvAns]" when the server refused the receipt).
     */
    MRGSBilling() {
        MRGService.instance().registerTransferManagerDelegate(MRGSDefine.BILLING_ACTION_CHECK,
                new MRGSTransferManager.MRGSTransferManagerDelegate() {
                    public void uploadFinished(String data, MRGSMap params) {
                        if (!getBillingName().equals(params.getFromPath("POST", "billing"))) {
                            return;
                        }
                        MRGSMap answer = MRGSJson.mapWithString(data);
                        if (answer != null && answer.get("errorText") != null) {
                            requestFail("[SrvAns] " + answer.get("errorText"), skuOf(params), params);
                        } else {
                            requestSuccess(data, skuOf(params), params);
                        }
                    }

                    public void uploadFailed(MRGSMap sendItem, String message, MRGSMap params) {
                        if (params == null || !getBillingName().equals(params.getFromPath("POST", "billing"))) {
                            return;
                        }
                        requestFail(message, skuOf(params), params);
                    }
                });
    }

    /** The sku of a receipt check: GET sq. */
    private static String skuOf(MRGSMap params) {
        Object sku = params.getFromPath("GET", "sq");
        return sku == null ? null : sku.toString();
    }

    /** The store named by MRGService's billing option: google (default), amazon, bazaar or samsung. */
    public static MRGSBilling instance() {
        String billing = MRGService.instance()._billing;
        if (MRGService.BILLING_AMAZON.equals(billing)) {
            return MRGSAmazonBilling.instance();
        } else if (MRGService.BILLING_CAFE_BAZAAR.equals(billing)) {
            return MRGSCafebazaarBilling.instance();
        } else if (MRGService.BILLING_SAMSUNG.equals(billing)) {
            return MRGSSamsungBilling.instance();
        }
        return MRGSGoogleBilling.instance();
    }

    public abstract boolean isBillingAvailable(Context context);

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> skus);

    /** Asks for the products of the items' skus. */
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items) {
        ArrayList<Pair<String, String>> skus = new ArrayList<>();
        for (MRGSPurchaseItem item : items) {
            skus.add(new Pair<>(item.sku, item.type));
        }
        getProductsInfoWithTypes(skus);
    }

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void changeItem(String oldSku, String newSku, String type);

    public abstract void changeItem(String oldSku, String newSku, String type, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem);

    public abstract void autoRestoreTransactions(boolean restore);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getBillingName();

    abstract void requestSuccess(String answer, String sku, MRGSMap params);

    abstract void requestFail(String answer, String sku, MRGSMap params);

    /** The id of the current user, if one is logged in. */
    Optional<String> getUserId() {
        String userId = MRGSUsers.instance().getCurrentUserId();
        return userId == null || userId.length() == 0 ? Optional.<String>empty() : Optional.of(userId);
    }

    /** Tells the server that the item was consumed (BankFinishReceipt with its sku and order id). */
    public void notifyMRGSAboutConsume(MRGSPurchaseItem item) {
        MRGSPayLog.log("notifyMRGSAboutConsume", "transactionId = " + item.transactionId, item);
        MRGSMap post = new MRGSMap("sku", item.sku).addObject("transactionId", String.valueOf(item.transactionId))
                .addObject("billing", getBillingName());
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", MRGSDefine.BILLING_ACTION_FINISH));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
