/*
 * Builds a bank receipt-check request from three billing strings: the SKU details JSON, the
 * purchase JSON and its signature. Product fields come from the SKU details, and the transaction
 * id comes from the purchase data. The receipt wraps the raw purchase string together with its
 * signature. The billing name and the statOnly flag are fixed when the object is built and are
 * copied into every request it makes.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSPurchaseEvent {

    private final boolean statOnly;
    private final String billing;

    MRGSPurchaseEvent(String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    Optional<? extends MRGSRequest> createPurchaseRequest(String skuDetails, String purchaseData,
                                                          String dataSignature) {
        // If any input is empty, the method returns an empty Optional before any JSON is parsed.
        if (MRGSStringUtils.isEmpty(skuDetails) || MRGSStringUtils.isEmpty(purchaseData) ||
                MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.error("MRGSMetrics.addPurchase some input params are null or empty");
            return Optional.empty();
        }

        MRGSMap purchase = MRGSJson.mapWithString(purchaseData);
        MRGSMap skuDetailsMap = MRGSJson.mapWithString(skuDetails);

        // Missing SKU detail keys default to an empty string instead of null.
        String productId = (String) skuDetailsMap.get("productId", "");
        String title = (String) skuDetailsMap.get("title", "");
        String description = (String) skuDetailsMap.get("description", "");
        String type = (String) skuDetailsMap.get("type", "");
        String transactionId = getTransactionId(productId, purchase);
        Optional<Double> priceMicros = getPriceDouble(skuDetailsMap);
        Optional<String> currency = getCurrency(skuDetailsMap);
        String price = (String) skuDetailsMap.get("price", "");
        // The receipt is a JSON object whose "signature" holds the signature and whose "data"
        // holds the unparsed purchase string.
        String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", dataSignature)
                .addObject("data", purchaseData));

        MRGSRequest.BankCheckReceipt req = new MRGSRequest.BankCheckReceipt(statOnly);
        req.setProductSku(productId);
        req.setProductDescription(description);
        req.setProductTitle(title);
        req.setProductType(type);
        req.setUserId(getUserId());
        req.setTransactionId(transactionId);
        req.setTransactionReceipt(transactionReceipt);
        req.setBilling(billing);
        // The numeric price is used only when both the micros amount and the currency code are
        // present; otherwise the display price string is sent, for example "$0.99".
        if (priceMicros.isPresent() && currency.isPresent()) {
            req.setPrice(priceMicros.get(), currency.get());
        } else {
            req.setPrice(price);
        }
        return Optional.of(req);
    }

    private String getTransactionId(String sku, MRGSMap purchase) {
        // Test SKUs get a new id from a unique id plus the current Unix time, so repeated test
        // purchases never share a transaction id.
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            // If item is a product of test, create fake transaction ID
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if (!purchase.containsKey("orderId")) {
            // If 'orderId' is not present in purchase info, create fake transaction ID.
            return MRGS.md5(
                    "" +
                            purchase.get("productId") +
                            purchase.get("purchaseTime") +
                            purchase.get("purchaseToken"));
        } else {
            return purchase.valueForKey("orderId").toString();
        }
    }

    private String getUserId() {
        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        // The user id is sent only when the current user has a slot above 0; a missing user, a
        // missing slot or slot 0 gives an empty string.
        return (null != user &&
                null != user.objectForKey("slot") &&
                Integer.parseInt(user.objectForKey("slot").toString()) > 0) ?
                user.objectForKey("userId").toString() : "";
    }

    private Optional<Double> getPriceDouble(MRGSMap dictionary) {
        Object microsPrice = dictionary.get("price_amount_micros");
        if (microsPrice != null) {
            // Converts micros to whole currency units, so 990000 becomes 0.99.
            return Optional.of(Double.parseDouble(microsPrice.toString()) * 1e-06);
        }
        return Optional.empty();
    }

    private Optional<String> getCurrency(MRGSMap dictionary) {
        Object currency = dictionary.get("price_currency_code");
        if (currency != null) {
            return Optional.of((String) currency);
        }
        return Optional.empty();
    }
}
