/*
 * Holds one store purchase or product as public fields. They can be filled from Google-style
 * purchase JSON, from Samsung JSON whose keys are copied under the Google names, or from this
 * class's own JSON form. toJSON writes more fields than fromJSON reads back: purchaseToken,
 * developerPayload and userId are written but not restored. The currency and micros getters prefer
 * their explicit fields and fall back to the parsed dictionary.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSPurchaseItem {

    public static MRGSPurchaseItem createWithPurchaseInfo(String jsonString) {
        // Same as the typed variant, with the type taken from the JSON "type" key.
        return createWithPurchaseInfoWithType(jsonString, null);
    }

    public static MRGSPurchaseItem createWithPurchaseInfoWithType(String jsonString, String forcedType) {

        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.rawPurchaseInfo = jsonString;

        item.dictionary = MRGSJson.mapWithString(jsonString);
        item.sku = (String) item.dictionary.valueForKey("productId");
        item.price = (String) item.dictionary.valueForKey("price");
        // A non-null forcedType replaces the type given in the JSON.
        item.type = (forcedType == null) ? (String) item.dictionary.valueForKey("type") : forcedType;
        item.title = (String) item.dictionary.valueForKey("title");
        item.description = (String) item.dictionary.valueForKey("description");
        item.purchaseToken = (String) item.dictionary.valueForKey("purchaseToken");
        // developerPayload is itself a JSON string; its inner developerPayload and userId are read
        // from it, and both stay null if it does not parse to a map.
        if (item.dictionary.containsKey("developerPayload")) {
            MRGSMap map = MRGSJson.mapWithString((String) item.dictionary.valueForKey("developerPayload"));
            if (map != null) {
                item.developerPayload = (String) map.objectForKey("developerPayload");
                item.userId = (String) map.objectForKey("userId");
            }
        }

        // A non-empty reward token makes isRewarded return true.
        if (item.dictionary.containsKey("rewardToken")) {
            item.rewardToken = (String) item.dictionary.objectForKey("rewardToken");
        }

        return item;
    }

    static MRGSPurchaseItem fromSamsungJSON(String jsonString) throws JSONException {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.dictionary = MRGSJson.mapWithString(jsonString);

        item.sku = (String) item.dictionary.valueForKey("mItemId");
        item.price = (String) item.dictionary.valueForKey("mItemPriceString");
        item.type = (String) item.dictionary.valueForKey("mType");
        item.title = (String) item.dictionary.valueForKey("mItemName");
        item.description = (String) item.dictionary.valueForKey("mItemDesc");

        // The Samsung values are copied under the Google key names so that code reading
        // "productId", "price" and the other keys works for either store.
        item.dictionary.addObject("productId", item.sku);
        item.dictionary.addObject("price", item.price);
        item.dictionary.addObject("type", item.type);
        item.dictionary.addObject("title", item.title);
        item.dictionary.addObject("description", item.description);
        return item;
    }

    public MRGSPurchaseItem() {
        super();
    }

    public String getCurrency() {
        // Lookup order is the currency field, then the dictionary's price_currency_code, then an
        // empty string.
        if (currency != null)
            return currency;
        if (dictionary != null) {
            Object price = dictionary.get("price_currency_code");
            if (price != null) {
                return price.toString();
            }
        }
        return "";
    }

    public String getPriceMicros() {
        // Same order as getCurrency, with price_amount_micros returned as text, for example
        // "990000".
        if (priceMicros != null)
            return priceMicros;
        if (dictionary != null) {
            Object price = dictionary.get("price_amount_micros");
            if (price != null) {
                return price.toString();
            }
        }
        return "";
    }

    public boolean isRewarded() {
        return !MRGSStringUtils.isEmpty(rewardToken);
    }

    public JSONObject toJSON() {
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out;
            // fromJSON then throws on missing required keys, so such an item does not round-trip.
            JSONObject root = new JSONObject();
            root.put("sku", sku);
            root.put("price", price);
            root.put("type", type);
            root.put("title", title);
            root.put("description", description);
            root.put("transactionId", transactionId);
            root.put("purchaseToken", purchaseToken);
            root.put("developerPayload", developerPayload);
            root.put("userId", userId);
            if (rewardToken != null) {
                root.put("rewardToken", rewardToken);
            }
            return root;
        } catch (JSONException e) {
            MRGSLog.error("Fail to serialize to JSON MRGSPurchaseItem: " + this.toString());
            return null;
        }
    }

    public static MRGSPurchaseItem fromJSON(JSONObject root) throws JSONException {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        // getString throws JSONException for a missing key; only rewardToken is optional here.
        item.sku = root.getString("sku");
        item.price = root.getString("price");
        item.type = root.getString("type");
        item.title = root.getString("title");
        item.description = root.getString("description");
        item.transactionId = root.getString("transactionId");
        if (root.has("rewardToken")) {
            item.rewardToken = root.getString("rewardToken");
        }
        return item;
    }

    @Override
    public String toString() {
        // Only non-null fields are printed, while resultCode is always printed, and it is -1 until
        // set.
        StringBuilder sb = new StringBuilder();
        sb.append("MRGSPurchaseItem = {");
        if (sku != null) {
            sb.append("  sku = ").append(sku).append(";\n");
        }
        if (price != null) {
            sb.append("  price = ").append(price).append(";\n");
        }
        if (title != null) {
            sb.append("  title = ").append(title).append(";\n");
        }
        if (type != null) {
            sb.append("  type = ").append(type).append(";\n");
        }
        if (description != null) {
            sb.append("  description = ").append(description).append(";\n");
        }
        if (dictionary != null) {
            sb.append("  dictionary = ").append(dictionary.toString()).append(";\n");
        }
        if (transactionId != null) {
            sb.append("  transactionId = ").append(transactionId).append(";\n");
        }

        sb.append("  resultCode = ").append(resultCode).append(";\n");
        sb.append("}\n");

        return sb.toString();
    }

    public String sku = null;
    public String price = null;
    public String title = null;
    public String type = null;
    public String description = null;
    public MRGSMap dictionary = null;
    public String purchaseToken = null;
    /**
     * transactionId and transactionReceipt start as empty strings rather than null, so toJSON
     * always writes transactionId.
     */
    public String transactionId = "";
    public String transactionReceipt = "";
    public int resultCode = -1;
    public String rawPurchaseInfo = null;
    public String developerPayload = null;
    public String userId = null;
    public String rewardToken = null;

    /**
     * When set, these two fields take priority over the dictionary values in getPriceMicros and
     * getCurrency.
     */
    public String priceMicros = null;
    public String currency = null;
}
