/* Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which this build cannot use: it
 * answers unpaid, with nothing to sell. Only the members that MRGSAmazonBilling calls. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
