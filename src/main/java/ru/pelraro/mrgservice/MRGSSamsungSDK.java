/*
 * Describes the Samsung billing external SDK: the name it is registered under, plus an operation
 * mode taken from the "mode" parameter.
 */
package ru.pelraro.mrgservice;

class MRGSSamsungSDK extends MRGSExtSDK {
	static final String MODE_PRODUCTION = "production";
	static final String MODE_TEST = "test";

	private String operationMode = MODE_PRODUCTION; // default mode is 'production'

	@Override
	String getSdkName() {
		return "SamsungBilling";
	}

	@Override
	protected void setParam(String key, String value) {
		super.setParam(key, value);
		
		// Only exactly "test" or "production" changes the mode; any other value keeps the current
		// one, which starts as production.
		if (key != null && value != null && key.equals("mode")) {
			if (value.equals(MODE_TEST)) {
                operationMode = MODE_TEST;
            } else if (value.equals(MODE_PRODUCTION)) {
                operationMode = MODE_PRODUCTION;
            }
		}
	}
	
	String getOperationMode() {
		return operationMode;
	}
}
