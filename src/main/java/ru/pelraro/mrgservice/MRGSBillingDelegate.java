package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Receives the results of a billing store: the product list, a finished and a failed purchase.
 */
public interface MRGSBillingDelegate {

    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> products);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
