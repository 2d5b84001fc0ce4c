/* Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which this build cannot use: it
 * answers unpaid, with nothing to sell. Only the members that MRGSAmazonBilling calls. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** No purchase succeeds here, so there is no receipt. */
    public Receipt getReceipt() {
        return null;
    }

    public UserData getUserData() {
        return null;
    }
}
