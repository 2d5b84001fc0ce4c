/*
 * Connects the game's eight purchasable products to billing and to native code. Product codes map
 * to indices 0–7 through getSKU and getType. Prices, errors and verified purchases reach EruditLib
 * through runnables queued on the game view. initialize runs the base billing setup, then starts
 * MRGS, picks a user and registers this object as the MRGS billing delegate; as delegate it
 * receives loadServerDataDidFinished, which requests product info, and loadProductsDidFinished,
 * which publishes prices. Verified purchases go both to native code and back to MRGS as payment
 * info plus a consume notice, and outcomes are counted with analytics events.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSGoogleBilling;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;

public class EruditPurchase4 extends GoogleShop4 implements MRGSServerData.MRGSServerDataDelegate, MRGSBillingDelegate {

	/**
	 * Count of products in the table below; getSKU answers only indices 0–7, so a loop over numSku
	 * that goes past 7 gets null codes.
	 */
	public static int numSku = 8; 

	public final static String coin_0 = "coinspocket";
	public final static String coin_1 = "coinspurse";
	public final static String coin_2 = "coinsbox";
	public final static String coin_3 = "coinsbag";
	public final static String reset_stat = "zerostats";
	public final static String honest = "fairplay";
	public final static String vip_year = "vip2";
	public final static String vip_month = "vip1";

	/**
	 * Reverse of getSKU by plain comparison against the eight codes, e.g. "vip1" gives 6 and
	 * "vip2" gives 7; any other code gives -1.
	 */
	@Override
	protected int getType(String sku)
	{
		if (sku.equals(coin_0))
			return 0;
		if (sku.equals(coin_1))
			return 1;
		if (sku.equals(coin_2))
			return 2;
		if (sku.equals(coin_3))
			return 3;
		if (sku.equals(reset_stat))
			return 4;
		if (sku.equals(honest))
			return 5;
		if (sku.equals(vip_month))
			return 6;
		if (sku.equals(vip_year))
			return 7;

		return -1;
	}
	
	/**
	 * Index 0–7 to product code; any other index falls out of the switch and returns null.
	 */
	@Override
	protected String getSKU(int i) {
		switch (i)
		{
		case 0:
			return coin_0;
		case 1:
			return coin_1;
		case 2:
			return coin_2;
		case 3:
			return coin_3;
		case 4:
			return reset_stat;
		case 5:
			return honest;
		case 6:
			return vip_month;
		case 7:
			return vip_year;
		};
		return null;
	}

	/**
	 * Every index reports non-permanent, so each product is handled as a consumable.
	 */
	@Override
	protected boolean isPermanent(int i) {
		return false;
	}

	@Override
	protected void setPrice(final int type, final String price) {
		 class price implements Runnable
		 {
			 int m_type;
			 String m_price;
			 public price(int type, String price)
			 {
				 m_type = type;
				 m_price = price;
			 }
	            public void run() 
	            {
	            	EruditLib.setPrice(m_type, m_price);
	            }
	        };		
	        Erudit.Instance().mView.queueEvent(new price(type, price));	
		
	}

	
	public void onPurchaseComplete(int productId, String payload)
	{
		
	}	
	
	public void purchaseComplete (final MRGSBilling billing, final MRGSPurchaseItem item, final String transactionId)
	{
	}
	
	
	@Override
	protected String getPublicKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlPben0kUWR4iKUm25LID1B2OBSnrXi1ueJeKzrsGeB7+uCOSjp3AsMK6bsER6H+tw+bG/QQnC6qHFQYjlMp1UXSa0qSXJXdi+bj0s57725kwWOmOHTrQ9VS7m0laixm3ZgkHvZw3O9m5j5soQXcqT8tgtscQ4vVdEH9F7WTpE5tp/PvrSFvYaf19zK/2Duamq66X4vHx+m/ihHiBnsOwRJVdug2COcpVrUF+AonOok7+8NdwljF2dkh3KuVQNtuomIQ3lAik4rPAusSvaDG6GmuBXgfc0e0OGtZbnveyt61U3Ui64MNmv5SkJ4eIC/rC4FY3yWQrP77o4ASiF2PkJwIDAQAB";
	}
	
	@Override
	protected int getNumSKU() {
		return numSku;
	}
	
	/**
	 * Builds a fresh random hex string for each purchase, whatever i is: the chunk count is
	 * nextInt(4) + 4 + 4, so 8 to 11 chunks, each the unpadded hex of a value below 2^24 (1 to 6
	 * digits); e.g. 9 chunks of 6 digits give 54 characters, and the total never passes 66.
	 */
	@Override
	protected String getPayload(int i)
	{
		Random rand = new SecureRandom();
		int MAX_COUNT = 4;
		int salt = rand.nextInt(MAX_COUNT) + MAX_COUNT + 4;
		String salt_str = new String();
		for (int j = 0; j < salt; ++j )
		{
			salt_str += Integer.toString(rand.nextInt(1 << 24), 16); 
		}		
		return salt_str;
	}

	
	/**
	 * Logs, sends a "Purchase"/"error" analytics event carrying the state, then hands the state
	 * and text to native code through the view's event queue.
	 */
	public void onError(final int state, String additional)
	{
		PLog(additional+"state: "+state);
		
		
		EruditService.Instance().flurryEvent("Purchase", "error", state);

		
		class error implements Runnable
		{
			int m_state;
			String m_additional;
			public error(int state, String additional)
			{
				m_state = state;
				m_additional = additional;
			}
            public void run() {
            	EruditLib.onError(m_state, m_additional);
            }
        };		
        Erudit.Instance().mView.queueEvent(new error(state, additional));
	}
	
	
	/**
	 * GoogleShop4 hands over the order id, the signature, the purchase JSON and the product JSON;
	 * the first three go on as the payload form does.
	 */
	@Override
	protected void checkPurchase(int productId, String transaction, String signature, String payload, String skuPayload)
	{
		checkPurchase(productId, transaction, signature, payload);
	}

	/**
	 * The payload argument is the purchase's original JSON. Native code gets it first, and then
	 * MRGS receives the JSON with its signature plus a consume notice.
	 */
	protected void checkPurchase(int productId, String transaction, String signature, String payload)
	{
		PLog(transaction);
		PLog(signature);
		PLog(payload);

		// The analytics event is sent before any check, with the product index as its value.
		EruditService.Instance().flurryEvent("Purchase", "ok", productId);

		
		class check implements Runnable
		{
			int m_code;
			String m_order;
			String m_signature;
			String m_payload;
			public check(int code, String order, String signature, String payload)
			{
				m_code = code;
				m_order = order;
				m_signature = signature;
				m_payload = payload;
			}
            public void run() {
            	EruditLib.checkPurchase(m_code, m_order, m_signature, m_payload);
            }
        };		
        // The native check runs later from the view queue, while the MRGS calls below run at once
        // on this thread, so MRGS can be told before native code sees the purchase.
        Erudit.Instance().mView.queueEvent(new check(productId, transaction, signature, payload));

		MRGSGoogleBilling.instance().sendPaymentInfo(payload, signature);
		MRGSPurchaseItem item = new MRGSPurchaseItem();
		// getSKU gives null for an index outside 0–7, so the consume notice would then carry no
		// code.
		item.sku = getSKU(productId);
		item.transactionId = transaction;
		MRGSBilling.instance().notifyMRGSAboutConsume(item);
	}

	
	/**
	 * Starts the purchase of the product type; id is the caller's own number for it.
	 */
	public void beginPurchase(int type, int id)
	{
		PLog("beginPurchase type: " + type + " id: " + id);
		// Only type reaches the purchase flow; id is logged and goes no further.
		beginPurchaseCore(type);
	}

	/**
	 * Billing Library 4 takes no activity results, so none is handled here and the caller passes
	 * every result on.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

    public void initialize (Activity activity, boolean bDebug)
    {
    	// The base billing setup runs first; the MRGS setup below follows whatever its outcome.
    	super.initialize(activity, bDebug);
    	
    	
    	// Any exception in this block is swallowed and skips the steps after it; if service start
    	// or the user lookup throws, setDelegate is never reached and no MRGS billing callbacks
    	// come to this object.
    	try 
    	{
    		MRGService.setAppContext(activity);
            MRGService.service(activity, this, "YOUR_APP_ID", "YOUR_APP_SECRET");
            
            MRGSUsers.instance().registerNewUserInSlot(1);
        	
        	MRGSList mList = MRGSUsers.instance().getAllUsers();
        	// With no stored users nobody is authorized; otherwise the first entry's "userId" is
        	// used.
        	if ( mList.size() > 0 )
        	{
        		MRGSMap map = (MRGSMap) mList.get(0);
        		String sid = map.objectForKey("userId").toString();
        		PLog("userID = " + sid);
        		MRGSUsers.instance().authorizationUserWithId ( sid );
        	}
        	
        	MRGSBilling.instance().setDelegate(this);
		} catch (Exception e) 
		{}   
		
    }
	
	
	
	@Override
	public void loadServerDataDidFinished(MRGSMap dataDict) {
		
        ArrayList<Pair<String, String>> skus = new ArrayList<Pair<String, String>>(numSku);
        for (int i = 0; i < numSku; i++) {
        	String str = getSKU(i);
            skus.add(new Pair<String, String>(str, "cons"));
        }
            MRGSBilling.instance().getProductsInfoWithTypes(skus);		

        setPrice(-2, "mgrs");
		
	}	
	
	/**
	 * Sends each returned price under the index getType finds for its code; an exception stops the
	 * loop, yet the -1/"prices" marker after the try is still queued.
	 */
	public void loadProductsDidFinished (final MRGSBilling billing, final ArrayList<MRGSPurchaseItem> products)   
	{
		
		
		try 			
		{
			
			 for (int i = 0; i < products.size(); i++ ) 
			 {             	
				 MRGSPurchaseItem item = products.get(i);
				 setPrice(getType(item.sku), item.price);        	 
			 }			 
		} catch (Exception e) 
		{}     		
			
        setPrice(-1, "prices");
    }	
		
	
	/**
	 * Turns the MRGS failure text into a number for native code: "code 42" keeps "4" and gives 4;
	 * text without digits leaves "", which fails to parse and keeps type 0.
	 */
	public void purchaseFail (final MRGSBilling billing, final MRGSPurchaseItem item, final String state)
	{
		int type = 0;
		try {
			// only the first digit of the state is used as the error code
			String numberOnly = "";
	        for(int i = 0; i < state.length();i++)
	        {
	            if(state.charAt(i) >= '0' && state.charAt(i) <= '9')
	            {
	            	numberOnly= numberOnly + state.charAt(i);
	            	break;
	            }
	        }
			type = Integer.parseInt(numberOnly);
		}
		catch (NumberFormatException e)
		{
			
		}		
		
		// Unlike onError, native code is called directly here rather than through the view queue,
		// and analytics gets -1 instead of the parsed code.
		EruditLib.onError(type, "");
		EruditService.Instance().flurryEvent("Purchase", "error", -1);
	}
	
	
	@Override
    public void loadPromoBannersDidFinished (MRGSMap dataDict)
    {
    	   		
    }
    
}
