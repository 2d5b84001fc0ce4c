/*
 * Wraps the Play Billing client for one-time in-app products, leaving the product list, type
 * mapping, price display and purchase checking to a subclass. initialize must be called first: it
 * builds the client with a purchase listener and connects. A successful setup queries product
 * details for every SKU index, caches them by type and reports each price through setPrice.
 * beginPurchaseCore launches the purchase flow from that cache, so it reports "Not found sku"
 * until the query has answered. Purchased items are consumed and then handed, one product at a
 * time, to checkPurchase together with the cached product JSON.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleShop4
{
    private Activity m_activity = null;
    /**
     * True between a successful billing setup and a service disconnect.
     */
    private boolean m_bInit = false;
    private boolean m_bDebug = false;
    /**
     * Product details keyed by the type getType returns for each SKU string; only querySkuDetails
     * fills it, so two SKUs mapping to one type keep whichever arrives later.
     */
    private Map<Integer, SkuDetails> m_sku = new HashMap<Integer, SkuDetails>();
    
    /**
     * Writes to the verbose log only when initialize was called with debug true.
     */
    public void PLog(String s) {
        if (m_bDebug)
            Log.v("Purchase:", s);
    }
    
    protected abstract String getPayload(int inType);
    protected abstract String getPublicKey();
    protected abstract int getNumSKU();
    protected abstract String getSKU(int inIdSKU);
    protected abstract int getType(String inSKU);
    protected abstract boolean isPermanent(int inType);
    
    /**
     * Called once per purchased product with, in this order, the type, the order id, the purchase
     * signature, the purchase JSON and the cached product JSON.
     */
    protected abstract void checkPurchase(int inType,String inSign,String inData,String inPaySign,String inSkuData);
    protected abstract void setPrice(int inType,String inPrice);
    
    public abstract void onPurchaseComplete(int inType,String inPayload);
    public abstract void onError(int inStatus,String inError);

    private BillingClient billingClient;

    public void initialize(Activity activity, boolean debug) 
    {
        m_bDebug = debug;
        m_activity = activity;

        try {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                // Only purchases in the PURCHASED state are consumed; pending ones
                                // are passed over here. Consuming makes the product buyable again,
                                // and checkPurchase is called from the consume callback, which
                                // does not inspect its result.
                                for (final Purchase purchase : purchases) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                String orderId = purchase.getOrderId();
                                                String signature = purchase.getSignature();
                                                String payload = purchase.getOriginalJson();
                                                // Each product in the purchase is mapped back to its
                                                // type and paired with the details cached by
                                                // querySkuDetails for that type.
                                                for(String sku:purchase.getSkus()) {
                                                    int type = getType(sku);
                                                    SkuDetails skuDetails = m_sku.get(type);
                                                    String skuPayload = skuDetails.getOriginalJson();
                                                    checkPurchase(type, orderId, signature, payload, skuPayload);
                                                }
                                            }
                                        });
                                    }
                                }
                            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                                // Handle an error caused by a user cancelling the purchase flow.
                                onError(ENGINE_CANCELLED,"Purchase Canceled");
                            } else {
                                // Handle any other error codes.
                                onError(ENGINE_CANCELLED,"Error");
                            }
                        }
                    }).enablePendingPurchases().build();

            // Connection is asynchronous; product details are requested only after setup reports
            // OK, so if setup fails, no prices are set and beginPurchaseCore finds no cached SKU.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        m_bInit = true;
                        querySkuDetails();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    m_bInit = false;
                }
            });

        }
        catch (Exception ex) {

        }
    }

    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        // SKU indexes run from 0 to getNumSKU() - 1; for example, with getNumSKU() returning 3,
        // getSKU(0), getSKU(1) and getSKU(2) are requested.
        for(int i = 0;i < getNumSKU();i++)
            skuList.add(getSKU(i));
        // Only in-app products are queried, not subscriptions.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Products the store does not return get no cache entry and no
                            // setPrice call.
                            for(SkuDetails sku:skuDetailsList) {
                                String price = sku.getPrice();
                                String skuStr = sku.getSku();
                                int type = getType(skuStr);
                                m_sku.put(type,sku);
                                setPrice(type,price);
                            }
                        }
                    }
                }
        );
    }

    public void beginPurchaseCore(int type)
    {
        try {
            // Uses the same type key that getType produced when the details were cached.
            SkuDetails skuDetails = m_sku.get(type);
            if (skuDetails != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The outcome arrives later in the purchase listener set up in initialize, not as
                // a return value here.
                billingClient.launchBillingFlow(m_activity, billingFlowParams);
            }
            else {
                // Reports status 0 here, unlike the ENGINE_CANCELLED status used for purchase-flow
                // results.
                onError(0,"Not found sku");
            }
        }
        catch (Exception e) {
        }
    }

    public void onDestroy() {
    }

    // Status passed to onError when a purchase is cancelled or fails.
    public static final int ENGINE_CANCELLED = -1005;
}
