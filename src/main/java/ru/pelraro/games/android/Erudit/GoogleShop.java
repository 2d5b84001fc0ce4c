/*
 * Drives in-app purchases through IabHelper for a product table that a subclass supplies.
 * initialize creates the helper and starts setup; a successful setup marks the shop ready and
 * queries owned items with details, which publishes prices and settles owned purchases.
 * beginPurchase launches the purchase flow, whose result comes back through onActivityResult; a
 * permanent item is reported at once, a consumable is consumed first and reported when the consume
 * succeeds. Reporting always means onPurchaseComplete followed by checkPurchase, and every failure
 * result goes to onError.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import ru.pelraro.games.android.Erudit.util.IabHelper;
import ru.pelraro.games.android.Erudit.util.IabResult;
import ru.pelraro.games.android.Erudit.util.Inventory;
import ru.pelraro.games.android.Erudit.util.Purchase;
import ru.pelraro.games.android.Erudit.util.SkuDetails;

public abstract class GoogleShop {
	
    /**
     * Play billing response codes; within this class only
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE (3) is raised, by beginPurchase before setup has
     * succeeded.
     */
    public final static int BILLING_RESPONSE_RESULT_OK                  =  0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED       =  1;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE =  2;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE =  3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    =  4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR     =  5;
    public final static int BILLING_RESPONSE_RESULT_ERROR               =  6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  =  7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED 		=  8;

    // The helper object
    IabHelper m_helper;
    
    // request code for the purchase flow
    public final static int RC_REQUEST = 10001;
    
    /**
     * Activity given to initialize, used as the helper's context and to launch the purchase flow.
     */
    Activity m_activity;
    
    /**
     * Created in initialize just after startSetup is called, and shared by the setup, purchase and
     * consume paths.
     */
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener;
    IabHelper.QueryInventoryFinishedListener m_gotDetailsListener;
    IabHelper.QueryInventoryFinishedListener m_gotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener;
    
    /**
     * True only after setup succeeded; beginPurchase refuses to start without it.
     */
    boolean m_bInit = false;
    
	/**
	 * Subclass contract: getSKU must name a product for each index 0 to getNumSKU()-1, isPermanent
	 * picks direct reporting or consume-then-report, and getPayload supplies the developer payload
	 * for a new purchase.
	 */
	protected abstract String getPublicKey ();
	protected abstract String getSKU (int ID);
	protected abstract int getNumSKU ();
	protected abstract boolean isPermanent (int ID);
	/**
	 * Gets a product index and its price text, and -1 with "prices" once the details listener has
	 * finished.
	 */
	protected abstract void setPrice(int id, String price);
	protected abstract String getPayload(int id);


	/**
	 * Receives the order id, signature and the purchase's original JSON, in that order, from every
	 * listener here.
	 */
	protected abstract void checkPurchase(int productId, String transaction, String signature, String payload);
	public abstract void onPurchaseComplete (int productId, String payload);
	public abstract void onError (int state, String additional);
	
	boolean m_bDebug = false;
	
 	/**
 	 * Writes to the verbose log only when initialize was called with debug on.
 	 */
 	public void PLog(String message)
	{
		if (m_bDebug)
			Log.v("Purchase:", message);
	}	
    
	/**
	 * Stores the debug flag and activity, builds the helper with the subclass key, starts the
	 * asynchronous setup and then builds the four listeners; any exception in this body is
	 * swallowed.
	 */
	public void initialize (Activity activity, boolean bDebug)
	{
		m_bDebug = bDebug;
		try {

		       
            m_activity = activity;
            // Create the helper, passing it our context and the public key to verify signatures with
            m_helper = new IabHelper(m_activity, getPublicKey());

            m_helper.enableDebugLogging(m_bDebug);

            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                	try 
                	{
                		PLog("Setup finished.");

                        // A failed setup reports its response code and message and leaves m_bInit
                        // false, so later beginPurchase calls report BILLING_UNAVAILABLE.
                        if (!result.isSuccess()) 
                        {
                        	PLog("Setup error.");
                        	onError(result.getResponse(), result.getMessage());
                            return;
                        }
                        else
                        {
                        	m_bInit = true;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        PLog("Setup successful. Querying inventory.");
                        
                        ArrayList<String> products = new ArrayList<String>();
                        for (int i = 0; i < getNumSKU(); ++i)
                        	products.add(getSKU(i));             
                        
                        PLog("Setup successful. Querying details.");
                        // The true flag asks for product details too, limited to the code list
                        // built above; the result goes to m_gotInventoryListener.
                        m_helper.queryInventoryAsync(true, products, m_gotInventoryListener);
					} catch (Exception e) 
					{}
                }
            });
		
            
            // Sets a price for each code that has details and skips the rest; a failure result
            // returns before the final -1/"prices" call, while an exception in the loop is caught
            // and still reaches it.
            m_gotDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
            	public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
                {
					try 
					{
						PLog("Query details finished.");

						// Is it a failure?
						if (result.isFailure()) {
							PLog("Query details error.");
							onError(result.getResponse(), result.getMessage());
							return;
						}

						PLog("Query details was successful.");

						for (int i = 0; i < getNumSKU(); ++i) {
							String id = getSKU(i);
							SkuDetails details = inventory.getSkuDetails(id);
							PLog("try get Details " + id);
							if (details != null) {
								PLog("Price:" + id + " " + details.getPrice());
								setPrice(i, details.getPrice());
							}
							else 
							{
								PLog("Not price:" + id);								
							}
						}
					} catch (Exception e) 
					{}
                    
                    setPrice(-1, "prices");
                }
        	};

            
            // Listener that's called when we finish querying the items and subscriptions we own
            m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
                {
                	
                	try 
                	{
                		PLog("Query inventory finished.");

                        // Is it a failure?
                        if (result.isFailure()) {
                        	PLog("Query inventory error.");
                        	onError(result.getResponse(), result.getMessage());
                            return;
                        }

                        PLog("Query inventory was successful.");

                        // Prices are refreshed from the same inventory; owned permanent items are
                        // reported at once, owned consumables are consumed first and reported by
                        // m_consumeFinishedListener; this path sends no "prices" marker.
                        for (int i = 0; i < getNumSKU(); ++i)
                        {
                        	String id = getSKU(i);
                        	SkuDetails details = inventory.getSkuDetails(id);                        	
                            if (details != null)
                            	setPrice(i,  details.getPrice());
                            
                        	Purchase purchase = inventory.getPurchase(id);
                            if (purchase != null) {
                            	
                            	PLog("Have item:" + id);

                            	
                            	if (isPermanent(i))
                            	{
                            		PLog("Sku is permament:" + id);
                            		onPurchaseComplete (i, purchase.getDeveloperPayload());
                            		checkPurchase(i, purchase.getOrderId(), purchase.getSignature(), purchase.getOriginalJson());
                            	}
                            	else
                            	{
                            		// Same purchase object as the one found just above.
                            		m_helper.consumeAsync(inventory.getPurchase(id), m_consumeFinishedListener);	
                            	}
                            	
                            }
                            else
                            {
                            	PLog("Have not item:" + id);
                            }
                        }
					} catch (Exception e) 
					{}
                    
                    
                }
        	};    
        	
            // Callback for when a purchase is finished
            m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
                {
                	
                	try 
                	{
                		PLog("Purchase finished: " + result + ", purchase: " + purchase);
                		
                        if (result.isFailure()) {
                        	PLog("Purchase error: " + result.getResponse() +  " " + result.getMessage());
                            onError(result.getResponse(), result.getMessage());                    
                            return;
                        }
                        // Check what type of item.
                        PLog("Purchase successful.");
                		// The purchased code is matched to its index by scanning the table; a code
                		// absent from it produces no report.
                		for (int i = 0; i < getNumSKU(); ++i) {
        					String id = getSKU(i);
        					if (purchase.getSku().equals(id)) {
        						if (isPermanent(i)) {
        							PLog("Permanent:" + id);
        							onPurchaseComplete(i, purchase.getDeveloperPayload());
        							checkPurchase(i, purchase.getOrderId(),
        									purchase.getSignature(),
        									purchase.getOriginalJson());

        						} else {
        							PLog("consumeAsync:" + id);
        							m_helper.consumeAsync(purchase,
        									m_consumeFinishedListener);
        						}
        					}
        				}
					} catch (Exception e) 
					{}
                	
                }
        	};
        	
            // Called when consumption is complete
            m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) 
                {

					try 
					{
						PLog("Consumption finished. Purchase: " + purchase
								+ ", result: " + result);

						// Only a successful consume reports, and only for a non-permanent code in
						// the table; a failed consume goes to onError with the helper's code.
						if (result.isSuccess()) 
						{
							for (int i = 0; i < getNumSKU(); ++i) {
								String id = getSKU(i);
								if (purchase.getSku().equals(id)
										&& !isPermanent(i)) {
									PLog("Consumption ok:" + id);

									onPurchaseComplete(i, purchase
											.getDeveloperPayload());
									checkPurchase(i, purchase.getOrderId(),
											purchase.getSignature(),
											purchase.getOriginalJson());
								}
							}
						} else {
							onError(result.getResponse(), result.getMessage());
						}
						PLog("End consumption flow.");
					} catch (Exception e) 
					{}
                }
        	};
        	
				
			
		} catch (Exception e) 
		{}    
	}
	
	/**
	 * Dispose errors are swallowed and the helper reference is dropped; m_bInit keeps its value.
	 */
	public void onDestroy ()
	{
        PLog("Destroying helper.");
        if (m_helper != null) {
        	try 
        	{
        		m_helper.dispose();	
			} catch (Exception e) 
			{}        	
            
        }
        m_helper = null;		
	}
	
    /**
     * id is an index into the product table; a fresh payload is made for each launch and returns
     * with the purchase as its developer payload.
     */
    public void beginPurchase (int id)
    {
    	if (!m_bInit)
    	{
    		onError (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "");
    	}
    	else
    	{	
	    	try 
			{
	    		String product = getSKU(id);
	    		String payload = getPayload(id);
	    		m_helper.launchPurchaseFlow(m_activity, product, RC_REQUEST, m_purchaseFinishedListener, payload);	    		
			} catch (Exception e) 
			{}
    	}    	
    }	
	
	/**
	 * Returns whether the helper handled the result of the RC_REQUEST flow; with no helper, before
	 * initialize or after onDestroy, the exception is caught and false comes back.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try 
		{
			return m_helper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) 
		{}
		return false;	
	}	
}
