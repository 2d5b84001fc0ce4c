/*
 * Keeps pending Samsung purchases in a private SharedPreferences file, one JSON array per product
 * keyed by the purchase's mItemId. put tags each purchase JSON with a user id and appends it.
 * getAll reads every array and returns the entries for one user, and remove drops one entry
 * matched by payment id. The single instance is created lazily with the application context from
 * MRGService.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MRGSSamsungPendingPurchases
{
    private static final String PREFERENCES_NAME = "MRGSSamsungPendingPurchases";
    /**
     * Extra key added to each stored purchase object to record the user it belongs to.
     */
    private static final String JSON_USER_ID = "json.user.id";

    private final Context mContext;
    private static MRGSSamsungPendingPurchases mInstance = null;

    private MRGSSamsungPendingPurchases(Context context)
    {
        mContext = context;
    }

    static MRGSSamsungPendingPurchases instance()
    {
        if(mInstance == null)
        {
            mInstance = new MRGSSamsungPendingPurchases(MRGService.getAppContext());
        }

        return mInstance;
    }

    /**
     * purchaseItems is cleared and refilled as output. The returned list holds the raw JSON of the
     * same entries in the same order, so index i of one list matches index i of the other.
     */
    List<String> getAll(List<MRGSPurchaseItem> purchaseItems, String userId)
    {
        List<String> rawArray = new ArrayList<>();
        purchaseItems.clear();

        SharedPreferences objSP = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String,?> keys = objSP.getAll();
        if (keys != null)
        {
            for (Map.Entry<String, ?> entry : keys.entrySet())
            {
                final String json = entry.getValue().toString();
                try
                {
                    JSONArray jsonArray = new JSONArray(json);
                    for(int i = 0; i < jsonArray.length(); ++i)
                    {
                        JSONObject o = jsonArray.getJSONObject(i);
                        // Entries with no user id, or with a different one, are skipped; the
                        // comparison is exact.
                        if(o.has(JSON_USER_ID) && userId.equals(o.getString(JSON_USER_ID)))
                        {
                            purchaseItems.add(MRGSPurchaseItem.fromSamsungJSON(o.toString()));
                            rawArray.add(o.toString());
                        }
                    }
                }
                catch(JSONException e)
                {
                    MRGSLog.error("PendingPurchases: Fail to deserialize MRGSPurchaseItem from JSON: " + json);
                }
            }
        }

        return rawArray;
    }

    void put(final String purchaseData, final String userId)
    {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(PREFERENCES_NAME);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        try
        {
            JSONObject o = new JSONObject(purchaseData);
            o.put(JSON_USER_ID, userId);
            String productId = o.getString("mItemId");
            // Reads the product's current array, or an empty one, so the new purchase is appended
            // instead of replacing earlier ones.
            String json = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(productId, "[]");
            JSONArray jsonArray = new JSONArray(json);
            jsonArray.put(o);
            editor.putString(productId, jsonArray.toString());
        }
        catch(JSONException e)
        {
            // On bad input nothing is put, and apply() below commits an empty edit.
            MRGSLog.error("PendingPurchases: Fail to add result object to MRGSPurchaseItem JSON");
        }

        editor.apply();
    }

    public void remove(MRGSPurchaseItem item)
    {
        if(item == null)
        {
            return;
        }

        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(PREFERENCES_NAME);
        // The lookup uses item.sku, so entries are found only when the sku equals the mItemId that
        // put used as the key.
        String json = sharedPreferences.getString(item.sku, "[]");

        // Drops the stored entry of this purchase: its payment id is the item's transactionId
        JSONArray newArray = new JSONArray();
        try
        {
            JSONArray jsonArray = new JSONArray(json);
            // Only the first entry with a matching payment id is dropped; any duplicates stay.
            boolean dropped = false;
            for(int i = 0; i < jsonArray.length(); ++i)
            {
                Object o = jsonArray.get(i);
                if(!dropped && item.transactionId.equals(jsonArray.getJSONObject(i).optString("mPaymentId")))
                {
                    dropped = true;
                    continue;
                }
                newArray.put(o);
            }
        }
        catch(JSONException e)
        {
            MRGSLog.error("PendingPurchases: Fail to remove MRGSPurchaseItem with ID=" + item.sku);
        }

        final SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES_NAME).edit();
        // An array left empty is removed as a key instead of being stored as [].
        if(newArray.length() > 0)
        {
            editor.putString(item.sku, newArray.toString());
        }
        else
        {
            editor.remove(item.sku);
        }

        editor.apply();
    }
}
