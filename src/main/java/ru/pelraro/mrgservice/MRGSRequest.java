/*
 * Collects the fields of a server request in three maps, GET, POST and SENDING_PARAMS, which
 * build() nests under those keys in a new MRGSMap. Subclasses fill the maps in their constructors
 * and through chained setters. BankCheckReceipt describes a purchase receipt, with the product
 * details nested in POST under product.
 */
package ru.pelraro.mrgservice;

public abstract class MRGSRequest
{
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build()
    {
        return new MRGSMap().addObject("GET", mGet).addObject("POST", mPost).addObject("SENDING_PARAMS", mSendingParams);
    }

    static final class BankCheckReceipt extends MRGSRequest
    {
        private final MRGSMap mProduct = new MRGSMap();

        /**
         * statOnly is sent in POST as 1 or 0, and is also kept as a boolean under
         * PAYMENT_STAT_ONLY in the sending parameters.
         */
        BankCheckReceipt(boolean statOnly)
        {
            mGet.put("action", "BankCheckReceipt");
            // The product map is placed into POST here at construction; the product setters below
            // write into it.
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            mPost.put("stat_only", statOnly ? 1 : 0);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
        }

        BankCheckReceipt setBilling(String billing)
        {
            mPost.put("billing", billing);
            return this;
        }

        BankCheckReceipt setTransactionId(String transactionId)
        {
            mPost.put("transactionId", transactionId);
            return this;
        }

        BankCheckReceipt setTransactionReceipt(String transactionReceipt)
        {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        /**
         * The SKU goes to three places: sq in GET, transactionIdentifier in POST and
         * productIdentifier inside product.
         */
        BankCheckReceipt setProductSku(String sku)
        {
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            mProduct.put("productIdentifier", sku);
            return this;
        }

        BankCheckReceipt setProductTitle(String title)
        {
            mProduct.put("localizedTitle", title);
            return this;
        }

        BankCheckReceipt setProductDescription(String description)
        {
            mProduct.put("localizedDescription", description);
            return this;
        }

        BankCheckReceipt setPrice(double price, String localeIdentifier)
        {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", localeIdentifier);
            return this;
        }

        /**
         * Unlike the double overload, this form stores the price as a string and sets no
         * localeIdentifier.
         */
        BankCheckReceipt setPrice(String price)
        {
            mProduct.put("price", price);
            return this;
        }

        BankCheckReceipt setUserId(String userId)
        {
            mPost.put("userId", userId);
            return this;
        }

        BankCheckReceipt setPromoFlag(boolean promo)
        {
            mPost.put("promo", promo);
            return this;
        }

        BankCheckReceipt setProductType(String productType)
        {
            mPost.put("productType", productType);
            return this;
        }

        BankCheckReceipt setDeveloperPayload(String developerPayload)
        {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        /**
         * These three values go into the sending parameters only, not into the POST body.
         */
        BankCheckReceipt setGooglePurchaseInfo(String itemId, String purchaseData, String dataSignature)
        {
            mSendingParams.put("GOOGLE_ITEM", itemId);
            mSendingParams.put("GOOGLE_DATA", purchaseData);
            mSendingParams.put("GOOGLE_SIGNATURE", dataSignature);
            return this;
        }
    }
}
