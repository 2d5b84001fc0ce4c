/* Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), a billing service
 * that is not rebuilt here. It connects, has no products, and answers every purchase unpaid (the
 * item is unavailable). Callbacks come on the main thread. Only the members the game calls. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
