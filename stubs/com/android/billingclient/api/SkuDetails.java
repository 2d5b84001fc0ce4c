/* Stand-in for Google Play Billing Library 4 (com.android.billingclient.api), a billing service
 * that is not rebuilt here. It connects, has no products, and answers every purchase unpaid (the
 * item is unavailable). Callbacks come on the main thread. Only the members the game calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product, read from its JSON. */
public final class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
