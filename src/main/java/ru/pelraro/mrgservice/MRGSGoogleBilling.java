/*
 * Wraps the Play Store in-app billing AIDL service (IInAppBillingService) as a lazily created
 * singleton. It binds to the service, caches product details by sku in a concurrent map, starts
 * purchase and replacement flows, restores owned purchases and consumes consumable ones. Remote
 * calls run on background threads and synchronize on mServiceLock, while outcomes reach the
 * delegate through a Handler whose message kind is carried in arg1. A purchase runs from buyItem
 * to a background getBuyIntent, then a HANDLER_TYPE_BUY_ITEM message starts
 * MRGSGoogleBillingActivity, then purchaseComplete(requestCode, resultCode, intent) builds a
 * receipt that is queued for sending. Products must be loaded before buying or restoring, because
 * both look items up in the cache.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Overrides MRGSBilling's entry points; the single instance lives in _instance, which
 * serviceImplement also reassigns to the object it runs on.
 */
public class MRGSGoogleBilling extends MRGSBilling {

	//keys
	public final static String RESPONSE_CODE = "RESPONSE_CODE"; // = "RESPONSE_CODE"
	/**
	 * Bundle keys read from service responses; DETAILS_LIST holds one JSON string per product
	 * returned by getSkuDetails.
	 */
	public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public final static String RESPONSE_BUY_INTENT = "BUY_INTENT"; // = "BUY_INTENT"
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"; // = "INAPP_PURCHASE_DATA"
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"; // = "INAPP_DATA_SIGNATURE"
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"; // = "INAPP_PURCHASE_ITEM_LIST"
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"; // = "INAPP_PURCHASE_DATA_LIST"
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"; // = "INAPP_DATA_SIGNATURE_LIST"
	/**
	 * getPurchasesSync keeps requesting pages while a response carries this token, passing it back
	 * as the next request's token.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	//Responsedefine

	public static final int BILLING_RESPONSE_RESULT_OK = 0;         //Успешно
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // Пльзователь отменил покупку
	/**
	 * Codes compared against RESPONSE_CODE in service bundles and result intents; only 0 counts as
	 * success in this class, and 1 is used only to tell a user cancel apart in purchaseComplete.
	 */
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;	// Запрошенный товар не доступен для покупки.
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;     // Неправильно задан параметр.
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;      			// Общая ошибка во время покупки
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Куплено ранее
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; 	// Запрос на удаление товара, которого нет в собствености.

	//Types
	private static final String IN_APP = "inapp";
	/**
	 * The two type strings the service accepts; the class's own item types (cons, noncons,
	 * rewarded, subs) are mapped onto these before every remote call.
	 */
	private static final String SUBS = "subs";
	//Handler
	private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
	/**
	 * Message kinds carried in Message.arg1 and dispatched by the callback built in initHandler.
	 */
	private static final int HANDLER_TYPE_BUY_ITEM = 1001;
	private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
	private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

	//Ids
	public static final int RC_REQUEST = 124723;
	
	/**
	 * Package-visible singleton; destroy() sets it to null, so the next instance() call builds a
	 * new object and binds again.
	 */
	static MRGSGoogleBilling _instance;
	//Billing service
	private IInAppBillingService _mService = null;
	/**
	 * Created in serviceImplement and cleared in onServiceDisconnected, so that a later
	 * serviceImplement call can create a new connection object.
	 */
	private ServiceConnection _mServiceConn = null;
	//Получить экземпляр биллинга
	public static synchronized MRGSGoogleBilling instance(){
		// Synchronized so that concurrent first calls create the object, its handler and the first
		// bind attempt only once.
		if (_instance == null) {
			_instance = new MRGSGoogleBilling();
            // new Handler(callback) attaches to the Looper of the current thread, so the first
            // instance() call must come from a thread that has one, or Handler creation throws.
            _instance.initHandler();
            // Binding is asynchronous: _mService stays null until onServiceConnected runs, so
            // calls made right after creation take the "service is null" branches and trigger
            // another bind.
            _instance.serviceImplement();
		}

		return _instance;
	}

	@Override
	public boolean isBillingAvailable(Context context) {
		// Reports availability when at least one installed service answers the billing bind
		// action; an empty query result means there is no store app to bind to.
		PackageManager packageManager = context.getPackageManager();
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

		if (packageManager == null) {
			return false;
		}
		return !packageManager.queryIntentServices(billingIntent, 0).isEmpty();
	}

	/**
	 * Background calls to _mService synchronize on this lock, so getSkuDetails, getPurchases,
	 * getBuyIntent and consumePurchase requests from different worker threads run one at a time.
	 */
	private final Object mServiceLock = new Object();
	
	/** Обработчик событий биллинга в UI потоке. */
	private MRGSBillingDelegate _delegate = null;
	//Все товары
	private final Map<String, MRGSPurchaseItem> _products = new ConcurrentHashMap<String, MRGSPurchaseItem>();
	//PendingIntent
	public PendingIntent _pendingIntent = null;
	//Подключение к сервису
	private boolean _connecting = false;
	/**
	 * Counts connection objects created by serviceImplement; once it reaches
	 * implementsMaxTryCounter (30) no new ServiceConnection is built, and a successful connect
	 * resets it to 0.
	 */
	private int _implementsTryCounter = 0;
	//Авторестор
	private boolean _autoRestoreTransactions = false;

    /**
     * Created by initHandler; every delegate callback except the early null-list and null-item
     * failures is posted through it.
     */
    Handler _handler = null;

	private static final int implementsMaxTryCounter = 30;
	private static final String BUYING_START_TIME_KEY = "BUYING_PROCESS_START_TIME";
	/**
	 * restoreTransaction skips its run while a purchase started less than this many milliseconds
	 * ago. Example: start time 1 000 000, now 1 020 000; 1 020 000 ≤ 1 030 000, so the restore is
	 * skipped.
	 */
	private static final long RESTORE_WAIT_TIMEOUT = 30 * 1000;

	/**
	 * Sku of the last purchase started; purchaseComplete uses it as the product id when a failed
	 * result intent has no parsable productId.
	 */
	private String _lastSku = "";


	@Override
	public void setDelegate(final MRGSBillingDelegate delegate) {
		this._delegate = delegate;
	}


	/**
	 * Builds the callback that turns background results into delegate calls on the handler's
	 * thread; it returns false, and calls nothing, when a message's payload is not of the expected
	 * type.
	 */
	private void initHandler() {
		Handler.Callback uiCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case HANDLER_TYPE_LOAD_PRODUCTS:	
					Object obj = msg.obj;
					if (obj != null){ 
						// The list is the all_items list posted by getProductsInfoWithTypes, so
						// this unchecked cast matches what is sent.
						if (obj instanceof ArrayList<?>) {
							ArrayList<MRGSPurchaseItem> items = (ArrayList<MRGSPurchaseItem>)obj;
							
							if (_delegate != null) {
								_delegate.loadProductsDidFinished(_instance, items);
							}
							
							// Auto-restore is chained after a successful load because
							// restoreTransaction returns early while _products is empty.
							if (null != items && _autoRestoreTransactions) {
								restoreTransaction();
							}
							return true;
						}
					}
					
					break;
				case HANDLER_TYPE_BUY_ITEM:{	
					Intent intent = new Intent(MRGService.getAppContext(), MRGSGoogleBillingActivity.class); 
					// The activity is started from the application context, not an Activity, and
					// Android requires FLAG_ACTIVITY_NEW_TASK for that, otherwise startActivity
					// throws.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Object objItem = msg.obj;
					MRGSPurchaseItem item = null;
					if (objItem != null && objItem instanceof MRGSPurchaseItem) {
						item = (MRGSPurchaseItem)objItem;
						if (item != null) {
							// The sku travels as the "sku" extra; with a non-item payload the
							// activity starts without it.
							intent.putExtra("sku", item.sku);
						}
					}
					MRGSPayLog.log("HANDLER_TYPE_BUY_ITEM","Start Activity ", item);
					
					MRGService.getAppContext().startActivity(intent);
					return true;
				}
				case HANDLER_TYPE_PURCHASE_COMPLETE:{
					Object objItem = msg.obj;
					Bundle bundle = msg.getData();
					if (objItem != null && objItem instanceof MRGSPurchaseItem
							&& bundle != null && bundle.containsKey("answer")) {
						MRGSPurchaseItem item = (MRGSPurchaseItem)objItem;
						String answer = bundle.getString("answer");
						if (_delegate != null) {
							_delegate.purchaseComplete(_instance, item, answer);
						}
						return true;
					}
					break;
				}
				case HANDLER_TYPE_PURCHASE_FAIL:{	
					Object objItem = msg.obj;
					Bundle bundle = msg.getData();

					// Unlike the completion case, a null item is accepted here, so failures not
					// tied to a product reach purchaseFail with a null item; the "answer" string
					// must still be present in the data bundle.
					if (((objItem != null && objItem instanceof MRGSPurchaseItem) || objItem == null) 
							&& (bundle != null && bundle.containsKey("answer"))) {
						MRGSPurchaseItem item = (MRGSPurchaseItem)objItem;
						String answer = bundle.getString("answer");
						if (_delegate != null) {
							_delegate.purchaseFail(_instance, item, answer);
						}
						return true;
					}
					break;
				}
				}
				return false;
			}
		};
		this._handler = new Handler(uiCallback);
	}
	
	//Подключение сервиса Google Billing
	boolean serviceImplement(){
		_instance = this;

		// While a bind is pending no second bind is issued; the result only says whether a service
		// is already connected. Both connection callbacks clear _connecting.
		if (_connecting) {
			return _mService != null;	
		}

		// A connection object is created only if none exists and the retry limit is not reached;
		// otherwise the existing object, possibly null, is reused for bindService.
		if (_mServiceConn == null && _implementsTryCounter < implementsMaxTryCounter) {
			_implementsTryCounter++;
			_mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					_mService = null;
					_mServiceConn = null;
					_connecting = false;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// asInterface turns the raw binder into the AIDL proxy; the retry counter
					// resets only when that proxy is non-null.
					_mService = IInAppBillingService.Stub.asInterface(service);
					if (_mService != null){
						_implementsTryCounter = 0;
					}
					_connecting = false;
				}
			};
			
		}

		try {
			_connecting = true;
			Context context = MRGService.getAppContext();
			if (context != null){
				// The package is set so the intent is explicit, since bindService rejects implicit
				// service intents on Android 5.0 and later.
				context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
					.setPackage("com.android.vending"), _mServiceConn, Context.BIND_AUTO_CREATE);
			}

		} catch (Exception e) {
			MRGSLog.error("MRGSGoogleBilling serviceImplevemt error - " + e.getMessage(), e);
		}

		// A fresh bind normally returns false here, because onServiceConnected is delivered later
		// on the main thread.
		return _mService != null;
	}

	//Получить инфу по продукту 
	@Override
	public MRGSPurchaseItem getProductInfo(final String sku) {
		// Cache-only lookup: it never contacts the service and returns null for a null or unknown
		// sku.
		MRGSLog.function();

		if (sku != null && _products.containsKey(sku)) {
			MRGSPurchaseItem purchaseItem =_products.get(sku);
			MRGSLog.d("Item is: " + purchaseItem);
			return purchaseItem;
		}

		MRGSLog.d("get item is: " + null);

		return null;
	}

	private void addProductInfo(String sku, MRGSPurchaseItem item) {
		MRGSLog.function();
		MRGSLog.d("add item sku: " + sku + "; item: " + item);
		// Replaces any earlier entry for the sku; ConcurrentHashMap throws NullPointerException
		// for a null key or value.
		_products.put(sku, item);
	}

	//Получить инфу по продукту
	private MRGSPurchaseItem getProductInfoSync(final String sku) {
		MRGSPurchaseItem purchaseItem = null;
		
		if (sku == null) {
			return null;
		}
		
		purchaseItem = getProductInfo(sku);
		if (purchaseItem != null){
			return purchaseItem;
		}
		
		//Проверяем подключение
		if (_mService == null) {
			MRGSLog.error("Error:_mService is null! Can`t bind service");
			// Starts a rebind and gives up for now; the caller receives null rather than waiting
			// for the connection.
			this.serviceImplement();

			return null;
		}
		
		//Элементы
		Bundle querySkuDetails = new Bundle();
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		querySkuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails = null;
		try {
			synchronized(mServiceLock){
				//Получаем с сервера
				skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), IN_APP, querySkuDetails);
			}
		} catch (RemoteException e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		} catch (Throwable e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		
		//Финализация
		int response = -1;
		try {
			if (skuDetails != null) {
				//Проверка контейнера на ответ
				if (skuDetails.containsKey(RESPONSE_CODE)) {
					response = Integer.parseInt(skuDetails.get(RESPONSE_CODE).toString());
				}
			}
		} catch (Exception e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		
		if (response == BILLING_RESPONSE_RESULT_OK){
			// Only the first entry is used, since exactly one sku was requested.
			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (responseList != null && responseList.size() > 0) {
				purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(responseList.get(0));
			}
		}
		
		// ================= Log ================
		MRGSPayLog.log("getProductInfo", "Sku = " + sku + 
				" SkuDetail = " + MRGSPayLog.convert(skuDetails), purchaseItem);
		
		// ======================================
		//Добавляем в список
		if (purchaseItem != null) {
			// Cached under the sku reported by the service response, not under the sku passed in.
			addProductInfo(purchaseItem.sku, purchaseItem);
		} else {
			MRGSLog.error("Can not add purchaseItem. Item is null");
		}
		return purchaseItem;
	}
	@Override
	public void getProductsInfoFromPurchaseInfo(final ArrayList<MRGSPurchaseItem> newPurchaseItems){
		
		// An empty or null list is reported at once, directly on the calling thread rather than
		// through the handler, with a null product list.
		if (newPurchaseItems == null || newPurchaseItems.isEmpty()){
			_delegate.loadProductsDidFinished(_instance, null);
			return;
		}
		
		// Reduces each item to a (sku, type) pair so both public loaders share
		// getProductsInfoWithTypes.
		ArrayList<Pair<String, String>> itemsIdsWithType = new ArrayList<Pair<String, String>>(newPurchaseItems.size());
		
		for(MRGSPurchaseItem newItem : newPurchaseItems){
			itemsIdsWithType.add(new Pair<String, String>(newItem.sku, newItem.type));
		}
		
		getProductsInfoWithTypes(itemsIdsWithType);

	}
	@Override
	public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> list){
		if (list == null || list.isEmpty()){
			_delegate.loadProductsDidFinished(_instance, null);
			return;
		}
		//Проверяем подключение
		if (_mService == null) {
			MRGSLog.error("Error:_mService is null! Can`t bind service");
			// Without a service this starts a rebind and returns without notifying the delegate,
			// so the load must be requested again once connected.
			this.serviceImplement();

			return;
		}
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> inapp_items_ids = new ArrayList<String>();
				ArrayList<String> noncons_items_ids = new ArrayList<String>();
				ArrayList<String> subs_items_ids = new ArrayList<String>();
				ArrayList<String> rewarded_items_ids = new ArrayList<String>();
				ArrayList<MRGSPurchaseItem> all_items = null;
				
				// Splits ids by type; anything other than subs, noncons or rewarded, including
				// cons and unknown types, goes to the inapp bucket and is later tagged "cons".
				for (Pair<String, String> pair : list){
					if (pair.second.equals(SUBS)){
						subs_items_ids.add(pair.first);
					} else if (pair.second.equals("noncons")){
						noncons_items_ids.add(pair.first);
					} else if (pair.second.equals("rewarded")) {
						rewarded_items_ids.add(pair.first);
					} else {
						inapp_items_ids.add(pair.first);
					}
				}
				
				all_items = new ArrayList<MRGSPurchaseItem>(subs_items_ids.size()+inapp_items_ids.size()+noncons_items_ids.size());
				
				// Results are appended in the order cons, noncons, subs, rewarded; any bucket may
				// contribute a partial list if a request fails.
				all_items.addAll(getProductsInfoSync(inapp_items_ids, "cons"));
				all_items.addAll(getProductsInfoSync(noncons_items_ids, "noncons"));
				all_items.addAll(getProductsInfoSync(subs_items_ids, "subs"));
				all_items.addAll(getProductsInfoSync(rewarded_items_ids, "rewarded"));

				
				// Posted through the handler so the delegate receives the list on the handler's
				// thread, where the optional auto-restore is also started.
				Message msg = new Message();
				msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
				msg.obj = all_items;
				_handler.sendMessage(msg);
			}});
	}
	//Синхронное получение списка продуктов
	private ArrayList<MRGSPurchaseItem> getProductsInfoSync(final ArrayList<String> idList, final String type) {
		MRGSPurchaseItem purchaseItem  = null;
		// Overwritten per request for non-rewarded types; the rewarded branch always queries
		// inapp.
		String billingType = "subs";

		ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>(idList.size());
		
		//Запрашиваем не более 15 товаров за обращение
		for (int i = 0; i < idList.size(); i+=15) {
			//Элементы
			Bundle querySkuDetails = new Bundle();

			//Формируем запрос
			querySkuDetails.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(idList.subList(i, Math.min(i + 15, idList.size()))));

			//Получаем с сервера
			Bundle skuDetails = null;
			try {
				synchronized(mServiceLock){
					// Rewarded skus are queried with API version 6 as inapp; other types use API
					// version 3 with subs or inapp.
					if (type.equals("rewarded")){
						skuDetails = _mService.getSkuDetails(6, MRGService.getAppContext().getPackageName(), "inapp", querySkuDetails);
					} else {
						billingType = type.equals("subs") ? SUBS : IN_APP;
						skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), billingType, querySkuDetails);
					}
				}
			} catch (Throwable e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				// A failing call stops the loop and returns the items collected from earlier
				// chunks only.
				return items;
			}
			
			//Финализация
			int response = -1;

			//Проверка контейнера на ответ
			if (skuDetails.containsKey(RESPONSE_CODE)) {
				response = Integer.parseInt(skuDetails.get(RESPONSE_CODE).toString());
			}
			//Берем список
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
				if (responseList != null) {
					for (String thisResponse : responseList) {
						// Each item is tagged with the type argument of this method rather than
						// the type string from the store, then cached by its sku.
						purchaseItem = MRGSPurchaseItem.createWithPurchaseInfoWithType(thisResponse, type);
						items.add(purchaseItem);
						//Добавляем в список
						addProductInfo(purchaseItem.sku, purchaseItem);
					}
				}
			} else {
				// A non-OK chunk is only logged; the loop moves on to the next chunk.
				Log.e(MRGSLog.LOG_TAG, "getProductsInfo - " + idList + " RESPONSE_CODE = " + response);
				// ================= Log ================
				MRGSPayLog.log("getProductsInfo", "SkuList = " + idList + " RESPONSE_CODE = " + response);
				// ======================================
			}
		}
		
		return items;
	}

	//Покупка продукта по продукту
	@Override
	public void buyItem(final String sku) {
		// Uses only the cache; an unknown sku yields null, which the private buyItem reports
		// through requestFail.
		MRGSPurchaseItem item = getProductInfo(sku);
		this.buyItem(item);
	}
	@Override
	public void buyItem(final String sku, final String type){
		MRGSPurchaseItem item = getProductInfo(sku);

		if (item != null) {
			// This edits the cached object in place, so the new sku and type stay in _products;
			// since the purchase and the cache entry are then one object, the type check in the
			// private buyItem passes on this path.
			item.sku = sku;
			item.type = type;
			this.buyItem(item);
		} else {
			// Reported straight to the delegate on the calling thread, bypassing the handler and
			// requestFail.
			_delegate.purchaseFail(this, null, "MRGSPurchaseItem is null");
		}
	}
	@Override
	public void buyItem(final String sku, final String type, final String developerPayload){
		MRGSPurchaseItem item = getProductInfo(sku);

		if (item != null) {
			item.sku = sku;
			item.type = type;
			item.developerPayload = developerPayload;
			this.buyItem(item);
		} else {
			_delegate.purchaseFail(this, null, "MRGSPurchaseItem is null");
		}
	}
	@Override
	@Deprecated
	public void loadRewardedSku(final String sku, final BillingRewardListener listener){
		
		// ================= Log ================
		MRGSPayLog.log("loadRewardedSku", " begin " + sku);
		// ======================================
		MRGSThreadUtil.invokeInUiThread(new Runnable(){
			@Override
			public void run(){
				listener.onRewardResponseError();
			}});
		
		if (listener == null){
			
			// ================= Log ================
			MRGSPayLog.log("[MRGS] loadRewardedSku error, listener null", "", null);
			// ======================================
			return;
		}
		
		//Проверяем подключение
		if (_mService == null && !serviceImplement()) {
			// ================= Log ================
			MRGSPayLog.log("loadRewardedSku", "IInAppBillingService is (null) " + sku);
			// ======================================
			listener.onRewardResponseError();
			return;
		}
		
		if (sku == null){
			// ================= Log ================
			MRGSPayLog.log("[MRGS] loadRewardedSku error, sku null", "", null);
			// ======================================
			listener.onRewardResponseError();
			return;
		}
		
		// A reward request needs the sku in the product cache with a rewardToken taken from its
		// details.
		final MRGSPurchaseItem purchase = getProductInfo(sku);
		
		if (purchase == null){
			// ================= Log ================
			MRGSPayLog.log("[MRGS] loadRewardedSku error, no product in products list", sku, null);
			// ======================================
			listener.onRewardResponseError();
			return;
		}
		
		if (purchase.rewardToken == null){
			// ================= Log ================
			MRGSPayLog.log("[MRGS] loadRewardedSku error, token is null", "", null);
			// ======================================
			listener.onRewardResponseError();
			return;
		}
		MRGSThreadUtil.invokeInBackground(new Runnable(){
			
			@Override
			public void run(){
				
				// ================= Log ================
				MRGSPayLog.log("loadRewardedSku Thread", "trying to get IInAppBillingService.getBuyIntentExtraParams");
				// ======================================
				Bundle extraParams = new Bundle();
				// The reward token goes in the extras bundle of getBuyIntentExtraParams (API
				// version 6), with an empty developer payload.
				extraParams.putString("rewardToken", purchase.rewardToken);
				try{
					Bundle buyIntentBundle = _mService.getBuyIntentExtraParams(6, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type.equals("subs") ? SUBS : IN_APP, "", extraParams);
					final int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
					if (responseCode == 0){
						// Only a bundle with response code 0 is kept, keyed by sku in
						// _rewardedIntents.
						_rewardedIntents.put(purchase.sku, buyIntentBundle);
					}
					
					MRGSThreadUtil.invokeInUiThread(new Runnable(){
						@Override
						public void run(){
							// The listener gets the raw response code on the UI thread, including
							// non-zero codes.
							listener.onRewardResponse(responseCode);
						}});
					
				} catch (RemoteException e){
					// ================= Log ================
					MRGSPayLog.log("[MRGS] loadRewardedSku error, RemoteException", e.toString());
					// ======================================
					MRGSThreadUtil.invokeInUiThread(new Runnable(){
						@Override
						public void run(){
							listener.onRewardResponseError();
						}});
				} 
			}});
		
	}
	//Покупка продукта по раннее полученному инфо продукту
	@Override
	public void buyItem(final MRGSPurchaseItem purchase) {
		
		 // A plain purchase has no old sku to replace, so the old item is null.
		 buyItem(purchase, null);
		
	}
	/**
	 * Checks the service, a known user id, a non-null purchase and a cached item with the same
	 * type in that order; each failure goes through requestFail with an empty sku, so the delegate
	 * gets a null item.
	 */
	private void buyItem(final MRGSPurchaseItem purchase, final MRGSPurchaseItem oldPurchase) {
		// ================= Log ================
		MRGSPayLog.log("buyItem", " begin ", purchase);
		// ======================================
		//Проверяем подключение
		if (_mService == null && !serviceImplement()) {
			// ================= Log ================
			MRGSPayLog.log("buyItem", "IInAppBillingService is (null)", purchase);
			// ======================================
			requestFail("[MRGS] IInAppBillingService is null! Can`t bind service", "", null);
			return;
		}
		// Проверяем пользователя
		Optional<String> userId = this.getUserId();
		if (!userId.isPresent()) {
			requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
			return;
		}
		//Проверка
		if (purchase == null) {
			requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
			return;
		}
		//Загружаем инфо по продукту
		final MRGSPurchaseItem purchaseItem = getProductInfo(purchase.sku);
		if (purchaseItem == null) {
			requestFail("[MRGS] Ошибка при покупке. Попытка купить продукт, которого нет в списке загруженных продуктов", purchase.sku, null);
			return;
		}
		else if (purchaseItem.type.equals(purchase.type) == false) {
			requestFail("[MRGS] Ошибка при покупке. Тип продукта не совпадает с типом продукта в списке загруженных продуктов", purchase.sku, null);
			return;
		}
		// ======================================
		// TODO UserId (вынести в дополнительную переменную developerPagload)
		String developerPayload = null;
		{
			// The payload sent to the store is a JSON map with userId and an optional
			// developerPayload, e.g. user u1 and payload p give keys userId=u1 and
			// developerPayload=p; purchaseComplete parses this map to recover both.
			MRGSMap extToServerMap = new MRGSMap();
			extToServerMap.setObject("userId", userId.get());
			
			if (purchase.developerPayload != null){
				extToServerMap.setObject("developerPayload", purchase.developerPayload);
			}
			developerPayload = extToServerMap.asJsonString();
		}
		
		
		// Stored before the background call so a failed result intent without product data can
		// still be matched to a sku.
		_lastSku = purchase.sku;
		
		final String finalDeveloperPayload = developerPayload;
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {

				Bundle buyIntentBundle = null;
				try {
					synchronized(mServiceLock){
						
						// ================= Log ================
						MRGSPayLog.log("buyItem Thread", "call IInAppBillingService.getBuyIntent(6, "+ MRGService.getAppContext().getPackageName() + ", " + purchase.sku+ ", " + purchase.type+ ", " + finalDeveloperPayload + ");");
						// ======================================
						MRGS.setUserDefaults(BUYING_START_TIME_KEY, System.currentTimeMillis());
						
						// Three paths: a rewarded item uses getBuyIntentExtraParams (API 6) with
						// its token, a plain item uses getBuyIntent (API 3), and a replacement
						// uses getBuyIntentToReplaceSkus (API 5) with the old sku as a one-element
						// list.
						if (oldPurchase == null){
							if (purchase.isRewarded()){
								Bundle extraParams = new Bundle();
								extraParams.putString("rewardToken", purchase.rewardToken);
								buyIntentBundle = _mService.getBuyIntentExtraParams(6, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type.equals("subs") ? SUBS : IN_APP, finalDeveloperPayload, extraParams);
								// ================= Log ================
								MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntentExtraParams return " + (buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
								// ======================================
							} else {
								buyIntentBundle = _mService.getBuyIntent(3, 
										MRGService.getAppContext().getPackageName(), 
										purchase.sku, 
										purchase.type.equals("subs") ? SUBS : IN_APP, 
												
												finalDeveloperPayload);
							}
						} else {
							buyIntentBundle = _mService.getBuyIntentToReplaceSkus(5,
									MRGService.getAppContext().getPackageName(),
									Arrays.asList(oldPurchase.sku),
									purchase.sku,
									purchase.type.equals("subs") ? SUBS : IN_APP, 
											finalDeveloperPayload);
						}
						
						// ================= Log ================
						MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntent return " + (buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
						// ======================================
					}
					
				} catch (RemoteException e) {
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					// ================= Log ================
					MRGSPayLog.log("buyItem", "RemoteExeption " + e);
					// ======================================
					requestFail("[Billing] RemoteExeption " + e, "", null);
					return;
				} catch (Throwable e) {
					// ================= Log ================
					MRGSPayLog.log("buyItem", "Throwable " + e);
					// ======================================
					requestFail("[Billing] Throwable " + e, "", null);
					return;
				}
				
				// A null bundle can only come from the service itself here, since exceptions
				// already returned above.
				if (buyIntentBundle == null) {
					requestFail("[MRGS] buyIntentBundle is null", "", null);
					return;
				}
				//Если все нормально
				int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
				// ================= Log ================
				MRGSPayLog.log("buyItem", "RESPONSE_CODE is " + responseCode,
						purchase);

				// ======================================
				if (responseCode == BILLING_RESPONSE_RESULT_OK) {
					// Metrics
					MRGSMetrics.addMetric(-2, 1, 0, 2);
					// The pending intent is stored in the public field before the message is
					// posted, so it is set by the time the handler starts
					// MRGSGoogleBillingActivity.
					_pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

					Message msg = new Message();
					msg.arg1 = HANDLER_TYPE_BUY_ITEM;
					msg.obj = purchase;
					
					_handler.sendMessage(msg);
				} else {
					// Any non-zero code, such as 7 for an item already owned, ends the flow here
					// with a null item.
					requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, "", null);
				}
			}
		});
	}
	
	@Override
	public void changeItem(final String addSku, final String removeSku, final String addItemType){
		MRGSPurchaseItem addItem = getProductInfo(addSku);
		MRGSPurchaseItem removeItem = getProductInfo(removeSku);
		if (addItem != null && removeItem != null) {
			addItem.sku = addSku;
			addItem.type = addItemType;
			removeItem.sku = removeSku;
			// Both items end up with the new item's type; buyItem compares each purchase's type
			// only against its own cache entry.
			removeItem.type = addItemType;
			this.buyItem(addItem, removeItem);
		} else {
			_delegate.purchaseFail(this, null, "MRGSPurchaseItem is null");
		}
	}
	@Override
	public void changeItem(final String addSku, final String removeSku, final String addItemType, final String developerPayload){
		MRGSPurchaseItem addItem = getProductInfo(addSku);
		MRGSPurchaseItem removeItem = getProductInfo(removeSku);

		if (addItem != null && removeItem != null) {
			addItem.sku = addSku;
			addItem.type = addItemType;
			addItem.developerPayload = developerPayload;
			removeItem.sku = removeSku;
			removeItem.type = addItemType;
			removeItem.developerPayload = developerPayload;
			this.buyItem(addItem, removeItem);
		} else {
			_delegate.purchaseFail(this, null, "MRGSPurchaseItem is null");
		}
	}

	@Override
	public void changeItem(final MRGSPurchaseItem addItem, final MRGSPurchaseItem removeItem) {
		// The object overload passes the items through unchanged and relies on buyItem's checks.
		buyItem(addItem, removeItem);
	}
	//Установить авторестор транзакций
	@Override
	public void autoRestoreTransactions(boolean isAuto){
		// Read only when products finish loading, where it starts restoreTransaction.
		this._autoRestoreTransactions = isAuto;
	}	
	//Спросить сервис о покупках
	@Override
	public void restoreTransaction() {
		MRGSLog.function();

		// All checks run on the background thread, so a call made before the service connects
		// returns without restoring.
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
		
				//Проверяем подключение
				if (_mService == null) {
					MRGSLog.error("Error:_mService is null! Can`t bind service");
					return;
				}
				
				// Products must be loaded first, since purchaseComplete looks items up by product
				// id.
				if (_products.isEmpty()) {
					MRGSLog.v("restoreTransaction must be called after getProductsInfoWithTypes");	
					return;
				}

				// A stored start of 0 means no purchase in progress, so the time check passes.
				long startTime = MRGS.getUserDefaults(BUYING_START_TIME_KEY, 0L);
				long currentTime = System.currentTimeMillis();

				if (currentTime <= startTime + RESTORE_WAIT_TIMEOUT){	
					MRGSLog.v("restoreTransaction() will not be called because there is active buying process");	
					return;
				}


				// Both inapp and subscription purchases are fetched, each paged through all
				// continuation tokens.
				Pair<ArrayList<String>, ArrayList<String>> inappPurchases = getPurchasesSync(IN_APP);
				Pair<ArrayList<String>, ArrayList<String>> subsPurchases = getPurchasesSync(SUBS);

				ArrayList<String> purchaseDatas = new ArrayList<String>(inappPurchases.first.size() + subsPurchases.first.size());
				ArrayList<String> signatures = new ArrayList<String>(inappPurchases.second.size() + subsPurchases.second.size());


				purchaseDatas.addAll(inappPurchases.first);
				purchaseDatas.addAll(subsPurchases.first);
				signatures.addAll(inappPurchases.second);
				signatures.addAll(subsPurchases.second);


				//TODO нет обработки ошибок для списка
				for ( int i = 0; i < purchaseDatas.size(); i++) {
					// Each owned purchase is sent through the normal completion path as if just
					// bought, pairing purchase data and signature by list index.
					purchaseComplete(purchaseDatas.get(i), signatures.get(i));
				}
			}
		});
	}

	//Синхронный запрос купленных вещей
	private Pair<ArrayList<String>, ArrayList<String>> getPurchasesSync(String type) {
		// A null token requests the first page.
		String token = null;
		Bundle ownedItems = null;
		ArrayList<String> purchaseDatas = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();

		try {
			do {
				synchronized(mServiceLock){
					ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), type, token);	
				}

				if (ownedItems != null) {

					if (ownedItems.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
						// Only OK pages add purchases; the continuation token is still read from a
						// non-OK page.
						purchaseDatas.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
						signatures.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));
					}


					// ================= Log ================
					MRGSPayLog.log("restoreTransaction", "token = " + token + " ownedItems = " + MRGSPayLog.convert(ownedItems));
					// ======================================
					//Получем токен
					token = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
				}

			} while(token != null);


		} catch (RemoteException e) {
			// An exception ends paging; the lists gathered so far are still returned.
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			// ================= Log ================
			MRGSPayLog.log("restoreTransaction", "RemoteExeption " + e);
			// ======================================
		} catch (Throwable e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			// ================= Log ================
			MRGSPayLog.log("restoreTransaction", "Throwable " + e);
			// ======================================
		}

		// First element holds purchase JSON strings, second their signatures, in matching order.
		return new Pair<ArrayList<String>, ArrayList<String>>(purchaseDatas, signatures);
	}
	/**
	 * Consumes the owned inapp purchase whose sku matches the item, so a consumable can be bought
	 * again; only the first page of owned purchases is searched.
	 */
	private void consumeBuyedItem(final MRGSPurchaseItem item) {
		if (_mService == null) {
			MRGSLog.error("Error:_mService is null! Can`t bind service");
			return;
		}
		if (item == null) {
			MRGSLog.error("Error:can`t consume, item is null!");
			return;
		}
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {

				Bundle ownedItems = null;
				String purchaseToken = null;
				int response = -1;
				try {
					synchronized(mServiceLock){
						// Only inapp purchases are listed, so subscriptions are never consumed
						// here.
						ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), "inapp", null);
					}
				} catch (RemoteException e) {
					MRGSPayLog.log("consumeBuyedItem", "RemoteException on getPurchases " + e, item);
					MRGSPayLog.setSendForce();
					
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					
				} catch (Throwable e) {
					
					// ================= Log ================
					MRGSPayLog.log("consumeBuyedItem", "Throwable " + e);
					MRGSPayLog.setSendForce();
					// ======================================
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					
					return;
				}

				if (ownedItems != null) {
					response = ownedItems.getInt(RESPONSE_CODE);
					//Если ответ позитивный
					if (response == 0) {
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> purchaseIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						//Проверяем что пришло
						if (purchaseIds != null && purchaseDataList != null) {
							//Линг всех вернувшихся данных
							for (int i = 0; i < purchaseIds.size(); i++) {
								// The item list and data list from the same response are parallel,
								// so index i links a sku to its purchase JSON.
								if (purchaseIds.get(i).equals(item.sku)) {  
									try {
										MRGSMap purchaseData = MRGSJson.mapWithString(purchaseDataList.get(i));
										// consumePurchase needs the purchaseToken taken from the
										// purchase JSON, not the sku.
										purchaseToken = purchaseData.valueForKey("purchaseToken").toString(); 
										synchronized(mServiceLock){
											int consumePurchase = _mService.consumePurchase(3, MRGService.getAppContext().getPackageName(), purchaseToken);
											// The consume response code is only logged; a non-zero
											// code does not reach the delegate.
											MRGSPayLog.log("consumePurchase", "Response code: " + consumePurchase);
										}

									} catch (RemoteException e) {
										e.printStackTrace();
										MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
										MRGSPayLog.setSendForce();
									} catch (Throwable e) {
										MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
										MRGSPayLog.setSendForce();
										
									}
								}
							}
						}
					}
				}
			
			}
		});
	}
	/**
	 * Handles the result of the purchase activity; only RC_REQUEST with a non-null intent is
	 * processed, anything else fails with a null item.
	 */
	void purchaseComplete(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RC_REQUEST && intent != null) {

			//Что то касающиеся транзакции?
			String purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// A missing code defaults to 0, so a RESULT_OK intent without RESPONSE_CODE counts as
			// success.
			int responseCode = intent.getIntExtra(RESPONSE_CODE, 0);
			
			if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				MRGSMetrics.addMetric(-2, 1, 1, 3);
			
				//Процесс запустился на помощь
				purchaseComplete(purchaseData, dataSignature);
			} else {
				
				//Для разных кодов ошибок
				try {
					// Falls back to the last sku bought when the intent has no purchase data or
					// the JSON lacks productId.
					String productId = _lastSku;
					if (purchaseData != null) {
						JSONObject obj = new JSONObject(purchaseData);
						if (obj.has("productId")) {
							productId = obj.optString("productId");
						}
					}
					
					MRGSPurchaseItem purchase = getProductInfo(productId);
					
					// RESULT_CANCELED with code 1 is a user cancel and is not reported to the
					// server; every other combination is treated as an error and reported.
					if (resultCode == Activity.RESULT_CANCELED) {
						if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
							// Metrics
							MRGSMetrics.addMetric(-2, 1, 2, 12);
							
							requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", purchase, true);
						} else {
							// Metrics
							MRGSMetrics.addMetric(-2, 1, 2, 4);
							
							requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, purchase, false);
						}
					} else {
						// Metrics
						MRGSMetrics.addMetric(-2, 1, 2, 4);
						
						requestFail("[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode, purchase, false);
					}
				} catch (Exception e) {
					// Malformed purchase JSON ends here with a null item.
					requestFail("[Billing] Ошибка при покупке ResultIntend Invalid Json " + e.getMessage(), null, false);
				}
			}
		} else {
			requestFail("[FatalInternalError] RequestCode is " + requestCode, "", null);
		}
	}
	
	/**
	 * Public entry that feeds an already obtained purchase data and signature pair into the same
	 * receipt path as a completed purchase.
	 */
	public void sendPaymentInfo(String purchaseData, String signature) {
		purchaseComplete(purchaseData, signature, true);
	}
	
	private void purchaseComplete(String purchaseData, String signature) {
		purchaseComplete(purchaseData, signature, false);		 
	}
	
	/**
	 * Parses the purchase JSON, resolves the product and queues a receipt request; any missing
	 * piece ends in requestFail instead.
	 */
	private void purchaseComplete(final String purchaseData, final String dataSignature, final boolean fromPaymentInfo) {
		MRGSLog.function(true);

		//Покупка завершена на стороне Google
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				// ================= Log ================
				MRGSPayLog.log("purchaseComplete", "Data = " + purchaseData + " Signature = " + dataSignature);
				// ======================================
				MRGSPurchaseItem purchaseItem = null;

				// Data and signature are both required; without either, nothing is parsed.
				if (purchaseData != null && dataSignature != null) {
					//------ Получаем покупаемый продукт
					MRGSMap purchaseInfo = MRGSJson.mapWithString(purchaseData);
					
					// ================= Log ================
					MRGSPayLog.log("purchaseComplete", " Get purchaseInfo from "+purchaseData+" result " + purchaseInfo);
					// ======================================
					
					if (purchaseInfo != null) {
						int resultCode = -1;
						// purchaseState becomes the result code; when it is absent the code stays
						// -1, which fails the purchase below. Example: purchaseState 0 gives
						// resultCode 0 and continues.
						Object code = purchaseInfo.valueForKey("purchaseState");
						{
							if (code != null) {
								resultCode = Integer.parseInt(code.toString());
							}
						}

						String productId = purchaseInfo.valueForKey("productId").toString();
						//------ Получить полную инфу по продукту
						purchaseItem = getProductInfoSync(productId);
						String googlePurchaseInfo = "";
						if (purchaseItem != null){
							googlePurchaseInfo = purchaseItem.rawPurchaseInfo;
						}
						MRGSLog.vp("purchaseData = " + purchaseData);
						MRGSLog.vp("dataSignature = " + dataSignature);
						MRGSLog.vp("purchaseInfo = " + googlePurchaseInfo);
						
						// The receipt is a JSON map holding the signature and the original
						// purchase data.
						String receipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", dataSignature).addObject("data", purchaseData));
						if (MRGSMyTracker.getInstance() != null)
							MRGSMyTracker.getInstance().trackPurchaseEvent(googlePurchaseInfo, purchaseData, dataSignature);

						// ================= Log ================
						MRGSPayLog.log("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, purchaseItem);
						// ======================================
						if (purchaseItem == null || receipt == null || resultCode == -1) {
							//FAIL
							requestFail("[Billing] Ошибка при покупке "+
									"item is " + (purchaseItem == null ? "null for " + productId : "not null") +
									", receipt is " + (receipt == null ? "null" : "not null") +
									" result code is " + resultCode, 
									purchaseItem, false);
						} else {
							// Transaction id comes from getTransactionId, which handles test skus
							// and purchases without orderId.
							purchaseItem.transactionId = getTransactionId(purchaseItem.sku, purchaseInfo);
							purchaseItem.resultCode = resultCode;

							MRGSRequest.BankCheckReceipt billingParams = new MRGSRequest.BankCheckReceipt(false);
							billingParams.setGooglePurchaseInfo(googlePurchaseInfo, purchaseData, dataSignature);
							
							Object price_amount_micros = purchaseItem.dictionary.get("price_amount_micros");
							Object price_currency_code = purchaseItem.dictionary.get("price_currency_code");

							if (price_amount_micros != null && price_currency_code != null){
								// Converts micros to units: 990000 × 0.000001 = 0.99 in the item's
								// currency.
								double price = Double.parseDouble(price_amount_micros.toString()) * 0.000001; 
								billingParams.setPrice(price, price_currency_code.toString());
							} else {
								// Without micros and currency, the item's price field is sent
								// instead.
								billingParams.setPrice(purchaseItem.price); 
							}
							
							billingParams.setProductDescription(purchaseItem.description)
							.setProductTitle(purchaseItem.title)
							.setProductSku(purchaseItem.sku);

							billingParams.setTransactionReceipt(receipt)
							.setTransactionId(purchaseItem.transactionId)
							.setBilling("google");
							
							// =====================DEVELOPER PAYLOAD ==================
							{
								String userId = null;
								String developerPayload = null;
								
								if (purchaseInfo.containsKey("developerPayload")) {
									// The payload is parsed as the JSON map built in buyItem; if
									// it is not such a map, the whole payload string is taken as
									// the user id.
									MRGSMap extToServerMap = MRGSJson.mapWithString((String)purchaseInfo.get("developerPayload"));
									if (extToServerMap != null){
										userId = (String)extToServerMap.get("userId");	
										developerPayload = (String)extToServerMap.get("developerPayload");
									} else {
										userId = (String) purchaseInfo.get("developerPayload");
									}
									
									// The user id is attached only for consumable items, even when
									// the payload carries one.
									if (purchaseItem.type.equals("cons")){
										billingParams.setUserId(userId);
									}
									
									if (developerPayload != null){
										billingParams.setDeveloperPayload(developerPayload);
										purchaseItem.developerPayload = developerPayload;
									}
								} else {
									//Пробуем для пользователя
									MRGSMap user = MRGSUsers.instance().getCurrentUser();
									// Without a payload, the current user's id is used only when
									// its slot value is above 0.
									if (user != null 
											&& user.objectForKey("slot") != null 
											&& Integer.parseInt(user.objectForKey("slot").toString()) > 0) {
										userId = user.objectForKey("userId").toString();
										if (userId != null) {
											billingParams.setUserId(userId);
										}
									}
								}
								
								//Определяем метод выдачи
								if (purchaseInfo.containsKey("orderId") == false) {
									// A purchase without orderId is flagged as promo.
									billingParams.setPromoFlag(true);
								}
								
								billingParams.setProductType(purchaseItem.type);
							}
							
							// ============================================================
							MRGSLog.vp("billing params2Send = "+ billingParams.build());
							
							//-------- Отправляем на сервер
							MRGSTransferManager.addToSendingBuffer(billingParams);
							
							// This path only queues the request; nothing here notifies the
							// delegate of success.
							MRGSLog.v("информация о товаре отправлена");
							// ======================================
						}
					} else {
						//---------- FAIL
						requestFail("[Billing] Ошибка при покупке item is null", "", null);
					}
				} else {
					//---------- FAIL
					requestFail("[Billing] Ошибка при покупке data or signature is null", "", null);	
				}
			}
		});
	}

	/**
	 * infoId is treated as a sku: a cached item is handled at once, otherwise a background lookup
	 * resolves it first.
	 */
	@Override
	void requestSuccess(String answer, final String infoId, MRGSMap dict) {
		MRGSLog.function(true);		
		MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);

		MRGSPurchaseItem item = getProductInfo(infoId);

		if (item != null) {
			requestSuccess(answer, item);
		} else {
			MRGSThreadUtil.invokeInBackground(new Runnable() {

				@Override
				public void run() {
					MRGSPurchaseItem item  = getProductInfoSync(infoId);
					requestSuccess(answer, item);
				}
			});
		}
	}
	
	/**
	 * A null item ends here silently, so the delegate gets no callback.
	 */
	private void requestSuccess(String answer, MRGSPurchaseItem item) {
		if (item == null) {
			return;
		}
		
		//Удаляем список для повторного присвоения
		if (item.type != null){
			//Если Consumable и Rewarded
			if (item.type.equals("cons") || item.type.equals("rewarded")){
				//Удаляем из списка потребления 
				this.consumeBuyedItem(item);
			}
		}

		// Clears the in-progress start time so restoreTransaction may run again.
		MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0l);

		Bundle bundle = new Bundle();
		bundle.putString("answer", answer);

		Message msg = new Message();
		msg.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
		msg.obj = item;
		msg.setData(bundle);
		// The pay log is cleared on success; failures send it to the server instead.
		MRGSPayLog.instance().clear();	
		_handler.sendMessage(msg);
	}

	@Override
	void requestFail(String answer, final String sku, MRGSMap dict) {
		MRGSLog.function(true);

		if (sku != null && sku.length() != 0) {
			//Если продукт найден в списке товаров
			MRGSPurchaseItem purchase = getProductInfo(sku);
			if (purchase != null) {
				//Продолжаем выполнение
				requestFail(answer, purchase, false);
			} else {
				MRGSThreadUtil.invokeInBackground(new Runnable() {

					@Override
					public void run() {
						MRGSPurchaseItem item  = getProductInfoSync(sku);	
						requestFail(answer, item, false);
					}
				});
			}
		} else {
			requestFail(answer, null, false);
		}
	}

	/**
	 * Resets the start time, reports non-cancel failures to the server, then posts the failure to
	 * the delegate through the handler.
	 */
	private void requestFail(String answer, final MRGSPurchaseItem item, boolean isCanceled) {
		MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
		MRGSLog.error("Billing " + answer);
		MRGSPayLog.log("requestFail", "Answer from server " + answer, item);

		//Отправляем на сервер
		Bundle bundle = new Bundle();
		bundle.putString("answer", answer);

		if (isCanceled == false) {
			MRGSPayLog.instance().sendToServer(answer);
		}

		Message msg = new Message();
		msg.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
		msg.obj = item;
		msg.setData(bundle);
		_handler.sendMessage(msg);
	}
	
	@Override
	public void onResume(){
		//Проверяем подключение к сервису
		if (_mService == null) {
			// Starts a rebind whenever the app resumes without a connected service.
			this.serviceImplement();
		}
	}
	
	/**
	 * Unbinds the connection and drops the singleton reference; _mService on this object is not
	 * cleared.
	 */
	void destroy(){	
		if (_mServiceConn != null) {
			MRGService.getAppContext().unbindService(_mServiceConn);
		}	
		
		_instance = null;
	}
	
	/**
	 * Test skus get a generated id plus the unix time, so repeats differ; a purchase without
	 * orderId gets an md5 of productId, purchaseTime and purchaseToken joined; otherwise orderId
	 * is used.
	 */
	private static String getTransactionId( final String productId, MRGSMap purchase) {
        if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)){
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        else if(!purchase.containsKey("orderId")) {
            // The leading empty string forces string concatenation, so a missing field becomes the
            // text "null" instead of throwing.
            return MRGS.md5("" + purchase.get("productId") + purchase.get("purchaseTime") + purchase.get("purchaseToken"));
        }
        return purchase.valueForKey("orderId").toString();
    }

	@Override
	public String getBillingName(){
		return "google";
	}

	@Override
	public void onPause() {
	}

    /**
     * Buy-intent bundles from loadRewardedSku, keyed by sku, stored only when the response code is
     * 0.
     */
    private final Map<String, Bundle> _rewardedIntents = new ConcurrentHashMap<String, Bundle>();
	
	
	
}
