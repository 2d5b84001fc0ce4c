package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
    Class represent Samsung Item.
    MRGSSamsungItem has different fields than SkuDetails.
 */
@SuppressWarnings("unused")
public class MRGSSamsungItem
{
    /**
     Product identifier for Samsung Item.
     */
    public String itemId;

    /**
     Product name
     */
    public String itemName;

    /**
     Product price
     */
    public String itemPrice;

    /**
     Currency Code
     */
    public String currencyUnit;

    /**
     Product item description
     */
    public String itemDesc;

    /**
     Product item image Url
     */
    public String itemImageUrl;

    /**
     Product item download Url
     */
    public String itemDownloadUrl;

    /**
     Reserved
     */
    public String reserved1;

    /**
     Reserved
     */
    public String reserved2;

    /**
     Category
     */
    public String type;

    /**
     * Instances come only from parseJSON.
     */
    private MRGSSamsungItem()
    {
    }

    @Override
    public String toString()
    {
        // Price and currency are joined with no separator, e.g. "0.99" and "USD" print as
        // "0.99USD".
        return "MRGSSamsungItem = {"
                + "ID: " + itemId + ";\n"
                + "name: " + itemName + ";\n"
                + "price: " + itemPrice + currencyUnit + ";\n"
                + "}\n";
    }

    /**
     * Создание MRGSSamsungItem из JSON ответа самсунга
     * @param parseObject JSON ответ самсунга
     * @return {@link MRGSSamsungItem}
     */
    public static MRGSSamsungItem parseJSON(final String parseObject) throws JSONException
    {
        // Every key is required. getString throws JSONException on any missing key, so one absent
        // field fails the whole parse.
        final MRGSSamsungItem item = new MRGSSamsungItem();
        final JSONObject o = new JSONObject(parseObject);
        // The keys are the m-prefixed field names found in Samsung's JSON.
        item.itemId = o.getString("mItemId");
        item.itemName = o.getString("mItemName");
        item.itemPrice = o.getString("mItemPrice");
        item.currencyUnit = o.getString("mCurrencyUnit");
        item.itemDesc = o.getString("mItemDesc");
        item.itemImageUrl = o.getString("mItemImageUrl");
        item.itemDownloadUrl = o.getString("mItemDownloadUrl");
        item.reserved1 = o.getString("mReserved1");
        item.reserved2 = o.getString("mReserved2");
        item.type = o.getString("mType");

        return item;
    }
}
