/* Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which this build cannot use: it
 * answers unpaid, with nothing to sell. Only the members that MRGSAmazonBilling calls. */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }
}
