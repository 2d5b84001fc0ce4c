package com.android.billingclient.api;

import org.json.JSONException;

import java.util.Arrays;

/** Test code only: gives the billing stand-in products, and the answer of the next purchase flow. */
public final class PlayStore {

    private PlayStore() {
    }

    public static void clear() {
        BillingClient.catalogue.clear();
        BillingClient.flowResult = null;
        BillingClient.flowPurchases = null;
    }

    /** Puts an in-app product on sale, built from its JSON as the library does. */
    public static void sell(String sku, String price) throws JSONException {
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\""
                + price + "\"}"));
    }

    /** The next purchase flow ends as the user left it: cancelled. */
    public static void cancelNextFlow() {
        BillingClient.flowResult = new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "");
    }

    /** The next purchase flow ends paid, with this purchase JSON and signature. */
    public static void payNextFlow(String purchaseJson, String signature) throws JSONException {
        BillingClient.flowResult = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        BillingClient.flowPurchases = Arrays.asList(new Purchase(purchaseJson, signature));
    }
}
