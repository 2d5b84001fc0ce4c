/*
 * Keeps one shared table of product prices, keyed first by product group and then by product id.
 * The first instance() call fills it from the MRGSSamsungItems.xml asset: SamsungItems holds Group
 * elements with an id attribute, and each Group holds empty Item elements with id and price
 * attributes. parse, readGroup and readItem walk that tree in turn, and each leaves the parser on
 * the tag its caller expects next. addProductPrice adds entries later, and getPrice reads them
 * from the same map.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MRGSSamsungPrice {
	private Context mContext;
	private static MRGSSamsungPrice mInstance = null;
	/**
	 * Both levels are ConcurrentHashMap, so a null group id, product id or price is refused with
	 * an exception.
	 */
	private final Map<String, Map<String, Double>> mPrices = new ConcurrentHashMap<String, Map<String, Double>>();
	/**
	 * A null namespace makes require() skip the namespace check, so only the event type and tag
	 * name must match.
	 */
	private static final String NS = null;
	
	private class Item {
		String id;
		double price;
	}
	
	private MRGSSamsungPrice(Context context) {
		mContext = context;
	}

    /**
     * Synchronized, so only one caller creates the instance and reads the asset. The instance is
     * kept even when readPrices returns false, holding whatever groups were parsed before the
     * failure.
     */
    public static synchronized MRGSSamsungPrice instance() {
		if (mInstance == null) {
			mInstance = new MRGSSamsungPrice(MRGService.getAppContext());
			// read prices
			boolean result = mInstance.readPrices();
			MRGSLog.v("readPrices result: " + result);
		}

		return mInstance;
	}

    /**
     * A null or empty group id falls back to the default group; a product id already in the group
     * gets its price replaced.
     */
    public void addProductPrice(String productGroupID, final String productID, final double productPrice) {
		if (productGroupID == null || productGroupID.length() == 0) { // use default group
			productGroupID = MRGSSamsungBilling.getDefaultGroupId();
		}

		if (mPrices.containsKey(productGroupID)) {
			mPrices.get(productGroupID).put(productID, productPrice);
		} else {
			@SuppressWarnings({"serial"})
			Map<String, Double> priceMap = new ConcurrentHashMap<String, Double>() {{ put(productID, productPrice); }};
			mPrices.put(productGroupID, priceMap);
		}
	}

	/**
	 * Returns -1 when the group or the product inside it is unknown; e.g. getPrice("g", "p") gives
	 * -1 before anything for group g is loaded.
	 */
	double getPrice(String productGroupID, String productID) {
        if (!mPrices.containsKey(productGroupID)) {
				return -1;
		}

		Map<String, Double> priceMap = mPrices.get(productGroupID);
		if (!priceMap.containsKey(productID)) {
			return -1;
		}

		return priceMap.get(productID);
	}
	
	/**
	 * Every failure, including a non-numeric price, is logged and becomes false instead of
	 * reaching instance().
	 */
	private boolean readPrices() {
		try {
            final InputStream input = mContext.getAssets().open("MRGSSamsungItems.xml");
			return parse(input);
		} catch (XmlPullParserException e) {
            MRGSLog.error("SamsungItems.xml parsing error - " + e.getMessage(), e);
		} catch (IOException e) {
            MRGSLog.error("SamsungItems.xml read file error - " + e.getMessage(), e);
		} catch (Throwable e) {
            MRGSLog.error("SamsungItems.sml other error - " + e.getMessage(), e);
		}
		return false;
	}
	
	private boolean parse(InputStream stream) throws XmlPullParserException, IOException {
		try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser p = factory.newPullParser();

            p.setInput(new InputStreamReader(stream));

			p.nextTag();
            p.require(XmlPullParser.START_TAG, NS, "SamsungItems");

			p.nextTag();
            while (!p.getName().equals("SamsungItems") && p.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

				readGroup(p);
			}

			p.require(XmlPullParser.END_TAG, NS, "SamsungItems");

			return true;
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Takes the group id from the id attribute (null if absent) and stores each nested Item under
	 * it, creating the inner map on first use. The final nextTag() steps past </Group>, so the
	 * caller sees the next Group or the closing root tag.
	 */
	private void readGroup(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NS, "Group");

		String groupId = null;

		int attrCount = parser.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String key = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
            if (key.equals("id")) {
                groupId = value;
            }
		}

		parser.nextTag(); // jump to nested <Item> tag
		while(!parser.getName().equals("Group") && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

			final Item item = readItem(parser);

			if (!mPrices.containsKey(groupId)) {
				mPrices.put(groupId, new ConcurrentHashMap<String, Double>());
			}

            mPrices.get(groupId).put(item.id, item.price);
		}

		parser.require(XmlPullParser.END_TAG, NS,"Group");
		parser.nextTag();
	}
	
	/**
	 * Item must have no content: the first nextTag() has to land on </Item>, and the second moves
	 * on to the next Item or </Group>.
	 */
	private Item readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NS, "Item");

		int attrCount = parser.getAttributeCount();

		final Item item = new Item();

		for (int i = 0; i < attrCount; i++) {
			String key = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

            if (key.equals("id")) {
                item.id = value;
            } else if (key.equals("price")) {
                // A missing price attribute leaves 0.0; a non-numeric one throws
                // NumberFormatException, which readPrices catches.
                item.price = Double.parseDouble(value);
            }
		}

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, NS, "Item");
		parser.nextTag();

		return item;
	}
}
