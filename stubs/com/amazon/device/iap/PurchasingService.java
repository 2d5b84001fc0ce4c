/* Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which this build cannot use: it
 * answers unpaid, with nothing to sell. Only the members that MRGSAmazonBilling calls. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {

    /** Whether the store runs in its test mode; the stand-in store is no real store. */
    public static boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** Answers on the main thread: every sku unknown, no product. */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>()));
            }
        });
        return id;
    }

    /** Answers on the main thread that the sku can't be bought. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU));
            }
        });
        return id;
    }

    /** Answers on the main thread with no receipts. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable runnable) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
