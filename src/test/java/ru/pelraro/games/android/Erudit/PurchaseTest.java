/*
 * Checks how the game prices its products, starts purchases and reports their results to the core.
 * The Google path is driven through PlayStore's static catalogue and scripted purchase flows. The
 * SDK path is driven by calling the delegate methods on mPurchase directly. Results are read from
 * the core calls GameHost records and, for a paid purchase, from the requests that Backend.backend
 * received. A last test covers preloading and showing the rewarded ad.
 */
package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.Backend;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPurchaseItem;

/** Prices, purchases and the rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void emptyStore() {
        // PlayStore keeps its catalogue in static state, so it is emptied before each test.
        // Otherwise products sold in one test would be priced in the next.
        PlayStore.clear();
    }

    @Test
    public void productsOnSaleArePricedByTheirType() throws Exception {
        PlayStore.sell("coinspocket", "10 ₽");
        PlayStore.sell("vip1", "99 ₽");
        GameHost.start();

        // Prices arrive asynchronously, so the test waits for the last one it expects. The core
        // then holds the push marker at -3 first, then coinspocket at index 0 and vip1 at index 6.
        GameHost.awaitCoreCall("setPrice(6, ");
        assertEquals(Arrays.asList("setPrice(-3, push)", "setPrice(0, 10 ₽)", "setPrice(6, 99 ₽)"),
                GameHost.callsOf("setPrice("));
    }

    @Test
    public void theEmptyStorePricesNothing() throws Exception {
        GameHost.start();
        assertEquals(Arrays.asList("setPrice(-3, push)"), GameHost.callsOf("setPrice("));
    }

    @Test
    public void aProductNotOnSaleIsNotFound() throws Exception {
        GameHost.start();
        // Neither index 2 nor index 3 has a product in the empty store. Both the EruditService
        // entry point and the static one on Erudit report onError(0, Not found sku), whatever the
        // second argument.
        EruditService.beginPurchase(2, 5);
        Erudit.beginPurchase(3, 100);

        assertEquals(Collections.nCopies(2, "onError(0, Not found sku)"), GameHost.callsOf("onError("));
    }

    @Test
    public void aCancelledOrRefusedPurchaseEndsInTheEngineCancelCode() throws Exception {
        PlayStore.sell("coinsbox", "50 ₽");
        GameHost.start();
        GameHost.awaitCoreCall("setPrice(2, ");
        // The first flow is cancelled and ends in -1005 with Purchase Canceled, and settle lets it
        // finish. The second buy has nothing scripted and also ends in -1005, but with the text
        // Error.
        PlayStore.cancelNextFlow();
        EruditService.beginPurchase(2, 1);
        GameHost.settle();
        EruditService.beginPurchase(2, 1);

        assertEquals(Arrays.asList("onError(-1005, Purchase Canceled)", "onError(-1005, Error)"),
                GameHost.callsOf("onError("));
    }

    @Test
    public void aPaidPurchaseIsConsumedThenCheckedAndReportedWithItsSku() throws Exception {
        PlayStore.sell("vip1", "99 ₽");
        GameHost.start();
        GameHost.awaitCoreCall("setPrice(6, ");
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"vip1\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        // The next purchase flow returns this JSON and signature. The core then receives
        // checkPurchase with the type 6, the orderId, the signature and the unparsed JSON.
        PlayStore.payNextFlow(json, "sig");
        EruditService.beginPurchase(6, 1);

        assertEquals("checkPurchase(6, GPA.1, sig, " + json + ")", GameHost.awaitCoreCall("checkPurchase("));
        // The finish receipt is sent later, so the loop settles and rescans every backend request
        // for up to 30 seconds. It keeps the POST of the last BankFinishReceipt request it finds.
        long end = System.currentTimeMillis() + 30000;
        MRGSMap finish = null;
        while (finish == null && System.currentTimeMillis() < end) {
            GameHost.settle();
            for (MRGSMap request : Backend.backend.requests()) {
                if ("BankFinishReceipt".equals(((MRGSMap) request.get("GET")).get("action"))) {
                    finish = (MRGSMap) request.get("POST");
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no BankFinishReceipt; the backend got " + Backend.backend.requests(), finish);
        assertEquals("vip1", finish.get("sku"));
        assertEquals("GPA.1", finish.get("transactionId"));
    }

    @Test
    public void skuAndTypeAgreeOnEveryIndex() {
        // getSKU and getType must be inverses for each index below numSku, and an unknown SKU maps
        // to -1.
        EruditPurchase4 purchase = new EruditPurchase4();
        for (int i = 0; i < EruditPurchase4.numSku; i++) {
            assertEquals(i, purchase.getType(purchase.getSKU(i)));
        }
        assertEquals(-1, purchase.getType("unknown"));
    }

    @Test
    public void theSdkProductListIsPricedThenEndedWithTheMarker() throws Exception {
        Erudit erudit = GameHost.start().get();
        List<MRGSPurchaseItem> products = new ArrayList<>();
        for (String[] product : new String[][]{{"coinsbag", "300 ₽"}, {"vip2", "999 ₽"}}) {
            MRGSPurchaseItem item = new MRGSPurchaseItem();
            item.sku = product[0];
            item.price = product[1];
            products.add(item);
        }
        // Server data, here an empty map, is reported as setPrice(-2, mgrs). The product list
        // handed over next is then priced by each item's type.
        erudit.mPurchase.loadServerDataDidFinished(new MRGSMap());
        erudit.mPurchase.loadProductsDidFinished(null, new ArrayList<>(products));

        // indexOfSubList requires coinsbag at 3, vip2 at 7 and the -1 marker to be consecutive,
        // while the -2 marker only has to appear somewhere.
        List<String> prices = GameHost.callsOf("setPrice(");
        assertTrue(prices.toString(), prices.contains("setPrice(-2, mgrs)"));
        // The SDK's store may answer the request of loadServerDataDidFinished too, with its own marker.
        assertTrue(prices.toString(), Collections.indexOfSubList(prices,
                Arrays.asList("setPrice(3, 300 ₽)", "setPrice(7, 999 ₽)", "setPrice(-1, prices)")) >= 0);
    }

    @Test
    public void anSdkPurchaseFailureSendsTheFirstDigitOfItsState() throws Exception {
        Erudit erudit = GameHost.start().get();
        // The core gets the first digit found in the answer: 4 from "error 42", and 0 from
        // "refused", which has none. The message part is empty in both calls.
        erudit.mPurchase.purchaseFail(null, null, "error 42");
        erudit.mPurchase.purchaseFail(null, null, "refused");

        assertEquals(Arrays.asList("onError(4, )", "onError(0, )"), GameHost.callsOf("onError("));
    }

    @Test
    public void theRewardedAdIsPreloadedAndNotShownOnApi30AndAbove() throws Exception {
        GameHost.start();
        // Once the start has settled, the ad counts as loaded. unityPreload clears the flag, and
        // the next settle sets it again.
        GameHost.settle();
        assertTrue(EruditService.isUnityLoaded());

        EruditService.unityPreload();
        assertFalse("a preload clears the flag until the ad is loaded", EruditService.isUnityLoaded());
        GameHost.settle();
        assertTrue(EruditService.isUnityLoaded());

        // Under this host's API level, unityShow leads to no onUnityAdvertise call to the core.
        EruditService.unityShow();
        assertEquals(Collections.emptyList(), GameHost.callsOf("onUnityAdvertise("));
    }
}
