/* Stand-in for the myTracker analytics SDK (com.my.tracker): the tracker's parameters. */
package com.my.tracker;

public final class MyTrackerParams {

    private String vendorAppPackage;
    private String mrgsAppId;
    private String mrgsUserId;
    private String mrgsId;
    private String customUserId;
    private boolean autotrackingPurchaseEnabled = true;

    public void setDefaultVendorAppPackage() {
        vendorAppPackage = "com.my.games.vendorapp";
    }

    public void setMrgsAppId(String id) {
        mrgsAppId = id;
    }

    public void setMrgsUserId(String id) {
        mrgsUserId = id;
    }

    public void setMrgsId(String id) {
        mrgsId = id;
    }

    public void setCustomUserId(String id) {
        customUserId = id;
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        autotrackingPurchaseEnabled = enabled;
    }

    @Override
    public String toString() {
        return "vendor=" + vendorAppPackage + " appId=" + mrgsAppId + " userId=" + mrgsUserId + " mrgsId=" + mrgsId
                + " customUserId=" + customUserId + " autotrackingPurchase=" + autotrackingPurchaseEnabled;
    }
}
