/*
 * Exercises the SDK's billing classes for four stores, with unpaid store apps installed and a user
 * logged in against the backend that Backend.startService starts before each test. Recorder writes
 * down, in order, what a store tells its delegate, and awaitEvents runs the main looper until
 * enough has arrived. The tests cover the choice of store from the billing option and product
 * queries and refused purchases. They also cover the missing Samsung app and its pending list, and
 * the receipt round trip through BankCheckReceipt, the delegate and BankFinishReceipt.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK's billing stores, against their unpaid stand-ins and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Writes down what a store tells its delegate. */
    static class Recorder implements MRGSBillingDelegate {
        /**
         * A synchronized list, because awaitEvents polls it from the test thread while the stores
         * add to it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> products) {
            events.add("products " + products.size());
        }

        public void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            // item may be null, in which case the event text ends in null instead of a sku.
            events.add("complete " + (item == null ? null : item.sku));
        }

        public void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
            events.add("fail " + answer);
        }
    }

    private Recorder recorder;

    @Before
    public void startService() throws Exception {
        // A fresh user and backend for each test. installUnpaid and clearing TestPlayStore's
        // static catalogue keep the products of an earlier test out of this one.
        Backend.startService(new MRGServiceTest.Delegate(), null);
        StoreApps.installUnpaid();
        StoreApps.TestPlayStore.catalogue.clear();
        recorder = new Recorder();
    }

    /** The store, bound to its service and with the recorder as its delegate. */
    private MRGSBilling connect(MRGSBilling store) {
        store.setDelegate(recorder);
        // Idling the main looper lets the store finish binding to its service before the test
        // calls it.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /**
     * Two SKUs, both of type cons, used for the product queries.
     */
    private static ArrayList<Pair<String, String>> skus() {
        ArrayList<Pair<String, String>> skus = new ArrayList<>();
        skus.add(new Pair<>("coins", "cons"));
        skus.add(new Pair<>("vip", "cons"));
        return skus;
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Backend.until idles the main looper every 20 ms until the count is reached, and fails
        // the test after 30 seconds.
        Backend.until(count + " store answers", () -> recorder.events.size() >= count);
    }

    private static MRGSMap post(MRGSMap request) {
        return (MRGSMap) request.get("POST");
    }

    @Test
    public void theBillingOptionChoosesTheStore() throws Exception {
        // Without a billing option the SDK picks the store named google. Each later service call
        // switches MRGSBilling.instance to the store its option names, and the last call returns
        // to Google and idles the looper.
        assertEquals("google", MRGSBilling.instance().getBillingName());
        Bundle options = new Bundle();
        options.putString("billing", MRGService.BILLING_AMAZON);
        MRGService.service(RuntimeEnvironment.getApplication(), null, "app-1", "secret-1", options);
        assertEquals("amazon", MRGSBilling.instance().getBillingName());
        options.putString("billing", MRGService.BILLING_CAFE_BAZAAR);
        MRGService.service(RuntimeEnvironment.getApplication(), null, "app-1", "secret-1", options);
        assertEquals("bazaar", MRGSBilling.instance().getBillingName());
        options.putString("billing", MRGService.BILLING_SAMSUNG);
        MRGService.service(RuntimeEnvironment.getApplication(), null, "app-1", "secret-1", options);
        assertEquals("samsung", MRGSBilling.instance().getBillingName());
        options.putString("billing", MRGService.BILLING_GOOGLE);
        MRGService.service(RuntimeEnvironment.getApplication(), null, "app-1", "secret-1", options);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleHasNoProductsAndRefusesPurchases() throws Exception {
        MRGSBilling store = connect(MRGSGoogleBilling.instance());
        assertTrue(store.isBillingAvailable(RuntimeEnvironment.getApplication()));
        // Both the query with types and the one from purchase info answer with zero products.
        store.getProductsInfoWithTypes(skus());
        awaitEvents(1);
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = "coins";
        item.type = "cons";
        ArrayList<MRGSPurchaseItem> items = new ArrayList<>(Collections.singletonList(item));
        store.getProductsInfoFromPurchaseInfo(items);
        awaitEvents(2);
        store.buyItem("coins");
        store.buyItem("coins", "cons");
        store.buyItem("coins", "cons", "payload");
        store.buyItem(item);
        store.changeItem("coins", "vip", "subs");
        // The four buyItem forms and changeItem each add one fail event, which brings the count to
        // seven. The restore calls that follow are made, but their events are not checked.
        awaitEvents(7);
        store.restoreTransaction();
        store.autoRestoreTransactions(true);

        assertEquals("products 0", recorder.events.get(0));
        assertEquals("products 0", recorder.events.get(1));
        for (String event : recorder.events.subList(2, 7)) {
            assertTrue(event, event.startsWith("fail "));
        }
    }

    @Test
    public void bazaarHasNoProductsAndRefusesPurchases() throws Exception {
        MRGSBilling store = connect(MRGSCafebazaarBilling.instance());
        assertTrue(store.isBillingAvailable(RuntimeEnvironment.getApplication()));
        assertEquals("bazaar", store.getBillingName());
        store.getProductsInfoWithTypes(skus());
        awaitEvents(1);
        // The unknown SKU is refused with RESPONSE_CODE 4, and the list must hold exactly these
        // two events.
        store.buyItem("coins");
        awaitEvents(2);
        store.restoreTransaction();
        store.autoRestoreTransactions(true);

        assertEquals(java.util.Arrays.asList("products 0", "fail [Billing] Ошибка при покупке RESPONSE_CODE  = 4"),
                recorder.events);
    }

    @Test
    public void amazonHasNoProductsAndRefusesAnUnknownSku() throws Exception {
        MRGSBilling store = connect(MRGSAmazonBilling.instance());
        store.getProductsInfoWithTypes(skus());
        awaitEvents(1);
        // An unknown SKU makes this store fail too, with an answer starting with [Billing].
        store.buyItem("coins");
        awaitEvents(2);
        store.restoreTransaction();

        assertEquals("products 0", recorder.events.get(0));
        assertTrue(recorder.events.get(1), recorder.events.get(1).startsWith("fail [Billing]"));
    }

    @Test
    public void samsungWithoutItsStoreAppReportsTheMissingApp() throws Exception {
        MRGSSamsungBilling store = (MRGSSamsungBilling) connect(MRGSSamsungBilling.instance());
        // Holds onError's two flags; the wait below ends only when both are true.
        boolean[] missing = new boolean[2];
        store.setIapListener(new MRGSSamsungBilling.IapListener() {
            public void needUpgrade(String url) {
            }

            public void onError(boolean notInstalled, boolean wrongSignature) {
                missing[0] = notInstalled;
                missing[1] = wrongSignature;
            }
        });
        // Without the store app, billing is unavailable. The product query then reports the app as
        // not installed and as having a wrong signature.
        assertFalse(store.isBillingAvailable(RuntimeEnvironment.getApplication()));
        store.getProductsInfoWithTypes(skus());
        Backend.until("the missing app", () -> missing[0] && missing[1]);
        assertEquals("samsung", store.getBillingName());
    }

    @Test
    public void samsungDropsThePendingPurchaseThatWasVerified() throws Exception {
        // mInstance is cleared through reflection, so that instance() creates a new one for this
        // test.
        java.lang.reflect.Field instance = MRGSSamsungPendingPurchases.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null); // the one of an earlier test holds that test's application
        MRGSSamsungPendingPurchases pending = MRGSSamsungPendingPurchases.instance();
        // The two entries for coins differ only in mPaymentId and user. remove matches by sku and
        // transactionId, so only user-b's p-2 goes and user-a keeps one entry.
        pending.put("{\"mItemId\":\"coins\",\"mPaymentId\":\"p-1\"}", "user-a");
        pending.put("{\"mItemId\":\"coins\",\"mPaymentId\":\"p-2\"}", "user-b");
        MRGSPurchaseItem verified = new MRGSPurchaseItem();
        verified.sku = "coins";
        verified.transactionId = "p-2";
        pending.remove(verified);

        List<MRGSPurchaseItem> items = new ArrayList<>();
        assertEquals(1, pending.getAll(items, "user-a").size());
        assertEquals(0, pending.getAll(items, "user-b").size());
    }

    @Test
    public void aPaidPurchaseGoesToTheServerWhoseAnswerReachesTheStore() throws Exception {
        StoreApps.TestPlayStore.catalogue.add("{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"1 $\","
                + "\"title\":\"Coins\",\"description\":\"A pocket\"}");
        MRGSBilling store = connect(MRGSGoogleBilling.instance());
        // The purchase is posted as BankCheckReceipt, with the orderId as transactionId and google
        // as billing. The backend's answer then reaches the delegate as complete coins.
        MRGSGoogleBilling.instance().sendPaymentInfo(
                "{\"orderId\":\"GPA.9\",\"productId\":\"coins\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig");

        MRGSMap receipt = post(Backend.await("BankCheckReceipt").get(0));
        assertEquals("GPA.9", receipt.get("transactionId"));
        assertEquals("google", receipt.get("billing"));
        awaitEvents(1);
        assertEquals("complete coins", recorder.events.get(0));

        MRGSPurchaseItem consumed = new MRGSPurchaseItem();
        consumed.sku = "coins";
        consumed.transactionId = "GPA.9";
        // Reporting the consumption sends BankFinishReceipt carrying the item's sku.
        store.notifyMRGSAboutConsume(consumed);
        MRGSMap finish = post(Backend.await("BankFinishReceipt").get(0));
        assertEquals("coins", finish.get("sku"));
    }

    @Test
    public void aRefusedReceiptOrAFailedSendReachesTheStoreAsAFailure() throws Exception {
        connect(MRGSAmazonBilling.instance());
        // params has the shape of a BankCheckReceipt upload: sq holds the sku and POST names
        // amazon as the billing.
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt").addObject("sq", "coins"))
                .addObject("POST", new MRGSMap("billing", "amazon").addObject("transactionId", "r-1"));
        // An answer with errorText becomes "fail [SrvAns]" followed by that text, and a failed
        // upload becomes fail with its error. An answer that names samsung as the billing adds no
        // event for the Amazon store's delegate.
        MRGService.instance().uploadFinished("{\"action\":\"BankCheckReceipt\",\"errorText\":\"bad receipt\"}", params);
        MRGService.instance().uploadFailed(new MRGSMap("params", params), "timeout", params);
        MRGSMap otherStore = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"))
                .addObject("POST", new MRGSMap("billing", "samsung"));
        MRGService.instance().uploadFinished("{\"action\":\"BankCheckReceipt\"}", otherStore);

        assertEquals(java.util.Arrays.asList("fail [SrvAns] bad receipt", "fail timeout"), recorder.events);
    }

    @Test
    public void anUnboundStoreAnswersNothing() throws Exception {
        MRGSBilling store = MRGSGoogleBilling.instance();
        // Clearing _mService through reflection leaves the Google store unbound. Its product query
        // must then produce no delegate call, even after a wait and an idle.
        java.lang.reflect.Field service = MRGSGoogleBilling.class.getDeclaredField("_mService");
        service.setAccessible(true);
        service.set(store, null);
        store.setDelegate(recorder);
        store.getProductsInfoWithTypes(skus());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), recorder.events);
    }
}
