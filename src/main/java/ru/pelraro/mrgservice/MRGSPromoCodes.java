/*
 * Asks the server to create promo codes or list them, and passes the replies to a single delegate.
 * createCode and getAllCodes only add a request to the transfer manager's sending buffer. Each
 * request has a GET part with the action, a POST part with the arguments, and SENDING_PARAMS with
 * SEND_NOW set. Replies come back through requestSuccess, which chooses the handler by the reply's
 * "action" value, or through requestFail. A shared instance is created lazily by instance().
 */
package ru.pelraro.mrgservice;

public class MRGSPromoCodes {
	
	public interface MRGSPromoCodesDelegate {
		void createPromoCodeSuccessful(MRGSMap code);
		void getAllPromoCodesSuccessful(MRGSList list);
		void promoCodeFailed(String error);
	}

	private static MRGSPromoCodes _instance = null;
	private MRGSPromoCodesDelegate _delegate;
	
	public MRGSPromoCodes() {
		super();
		_delegate = null;
	}	

	public void setDelegate(MRGSPromoCodesDelegate delegate) {
		_delegate = delegate;
	}
	
	/**
	 * The shared instance is created on the first call and reused after that.
	 */
	public static MRGSPromoCodes instance() {
		if (null == _instance) {
			_instance = new MRGSPromoCodes();
		}
		return _instance;
	}

	public void createCode(int promoLevel) {
		// The level is clamped to the range 1 to 200, so 0 becomes 1 and 500 becomes 200.
		if (promoLevel > 200) promoLevel = 200;
		if (promoLevel < 1) promoLevel = 1;
		MRGSMap getSet = new MRGSMap();
		MRGSMap getMap = new MRGSMap("action","createPromoCode");
		getSet.put("GET", getMap);
		MRGSMap postMap = new MRGSMap("promoLevel",promoLevel);
		getSet.put("POST", postMap);
		getSet.put("SENDING_PARAMS", new MRGSMap("SEND_NOW",true));
		MRGSTransferManager.addToSendingBuffer(getSet);
	}
	
	public void getAllCodes() {
		MRGSMap getSet = new MRGSMap();
		MRGSMap getMap = new MRGSMap("action","getAllPromoCodes");
		getSet.put("GET", getMap);
		getSet.put("POST", new MRGSMap());
		getSet.put("SENDING_PARAMS", new MRGSMap("SEND_NOW",true));
		MRGSTransferManager.addToSendingBuffer(getSet);
	}
	
	/**
	 * Each return path leads to exactly one delegate call when a delegate is set: a success call
	 * for a valid createPromoCode or getAllPromoCodes reply, and promoCodeFailed for anything
	 * else, including an unknown action.
	 */
	void requestSuccess(MRGSMap data) {
		if (null == data) {
			String errMsg = "Сервер вернул ошибочные данные";
			requestFail(errMsg);
			return;
		}
		
		String action = data.valueForKey("action").toString();
				
		// реакция на ответ
		if (action.equals("createPromoCode")) {
			MRGSMap recivedCode = (MRGSMap) data.valueForKey("response");
			// A missing response, or a missing or empty "promo_code" in it, is treated as a failure.
			if (recivedCode == null || recivedCode.valueForKey("promo_code") == null || recivedCode.valueForKey("promo_code").toString().length() <= 0) {
				String errMsg = "Сервер вернул ошибочные данные";
				requestFail(errMsg);
				return;
			}
			
	        if (null != _delegate) _delegate.createPromoCodeSuccessful(recivedCode);
    		return;
		}
		else if (action.equals("getAllPromoCodes")) {
			// Only a missing list counts as a failure, so an empty list is passed to the delegate
			// as a success.
			MRGSList recivedCodesList = (MRGSList) data.valueForKey("response");			
			if (null == recivedCodesList) {
				String errMsg = "Сервер вернул ошибочные данные";
				requestFail(errMsg);
				return;
			}
			
	        if (null != _delegate) _delegate.getAllPromoCodesSuccessful(recivedCodesList);
    		return;
		}
		
		String errMsg = "Сервер вернул ошибочные данные";
		requestFail(errMsg);
		return;
	}

	void requestFail(String error) {
        // When no delegate is set, failures are dropped without any log.
        if (null != _delegate) _delegate.promoCodeFailed(error);
	}
	
}
