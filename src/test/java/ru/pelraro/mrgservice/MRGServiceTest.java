/*
 * Drives the SDK end to end under Robolectric. Each test starts the service through the Backend
 * helper with a Delegate, then triggers lifecycle calls, SDK sends or direct uploadFinished calls.
 * It then reads back the requests the backend recorded, or polls a condition with Backend.until.
 * Tests share MRGSTransferManager state within the process, and the backend's failNext counter
 * lets a test refuse sends to check requeueing and the sendBuf.buf file under the writable app
 * path.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The SDK's start, its sessions and its exchange with the (stand-in) backend. */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    /**
     * Records the server-data map and the thread that delivered it. The fields are volatile so a
     * value written by the callback is visible to whichever thread runs the polled check.
     */
    static class Delegate implements MRGSServerData.MRGSServerDataDelegate {
        volatile MRGSMap serverData;
        volatile Thread thread;

        @Override
        public void loadServerDataDidFinished(MRGSMap data) {
            serverData = data;
            thread = Thread.currentThread();
        }

        /**
         * No test here checks promo banners, so this callback drops its data.
         */
        @Override
        public void loadPromoBannersDidFinished(MRGSMap data) {
        }
    }

    /** The SDK is one per process: a test that stops the app leaves the transfer paused for the next. */
    @After
    public void resumeTransfer() {
        MRGSTransferManager.onResume();
    }

    /**
     * The cast is unchecked, so a recorded request without a POST entry yields null here.
     */
    private static MRGSMap post(MRGSMap request) {
        return (MRGSMap) request.get("POST");
    }

    /**
     * The first onStart opens the session and the last onStop ends it; sendBuf.buf is written only
     * after that stop.
     */
    @Test
    public void firstStartOpensASessionAndLoadsServerDataLastStopEndsIt() throws Exception {
        Delegate delegate = new Delegate();
        Backend.startService(delegate, null);
        // setup() runs the activity through its creation and start, so the SDK receives a started
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);

        // applicationRun is awaited before ServerData, and the delegate is then polled because its
        // answer arrives later than the request.
        Backend.await("applicationRun");
        Backend.await("ServerData");
        Backend.until("server data", () -> delegate.serverData != null);
        assertEquals("ServerData", delegate.serverData.get("action"));
        // The callback must come back on the test's own thread, not on a sending thread.
        assertEquals(Thread.currentThread(), delegate.thread);
        assertTrue(MRGService.instance().isAppActive());

        // Stopping the only started activity turns isAppActive false at once, while
        // applicationExit and the saved buffer follow later.
        MRGService.instance().onStop(activity);
        assertFalse(MRGService.instance().isAppActive());
        Backend.await("applicationExit");
        File buffer = new File(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        Backend.until("the saved buffer", buffer::exists);
    }

    /**
     * A refused send leaves the request list unchanged, and the same request must arrive later
     * exactly once.
     */
    @Test
    public void aFailedSendIsQueuedAgainAndSentLater() throws Exception {
        MRGSBackendStandIn backend = Backend.startService(new Delegate(), null);
        Backend.await("userLogin");
        // The count is taken after userLogin so that the startup requests are already included in
        // it.
        int before = backend.requests().size();
        // One refusal is armed; failuresLeft reaching 0 proves the SDK tried this send and was
        // turned away.
        backend.failNext(1);
        MRGService.sendHandleException("boom", "Test");
        Backend.until("the refused send", () -> backend.failuresLeft() == 0);
        assertEquals("the refused request is not read", before, backend.requests().size());

        List<MRGSMap> sent = Backend.await("HandleException");
        assertEquals("boom", post(sent.get(0)).get("Description"));
        // A size of 1 shows the requeue did not duplicate the exception report.
        assertEquals(1, sent.size());
    }

    @Test
    public void theBufferSavedWhilePausedIsLoadedAtTheNextStart() throws Exception {
        MRGSBackendStandIn backend = Backend.startService(new Delegate(), null);
        Backend.await("userLogin");
        // MAX_VALUE refuses every send, so the report stays buffered until onPause writes it to
        // disk.
        backend.failNext(Integer.MAX_VALUE);
        MRGService.sendHandleException("kept for later", "Test");
        MRGSTransferManager.onPause();
        File saved = new File(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        // Existence alone is not enough; a positive length shows the entry is in the file.
        Backend.until("the saved buffer", () -> saved.exists() && saved.length() > 0);

        // The next process starts with an empty buffer and reads the saved one.
        java.lang.reflect.Field buffer = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
        buffer.setAccessible(true);
        // The list is cleared while holding its monitor, so the process appears to start with an
        // empty buffer.
        synchronized (buffer.get(null)) {
            ((List<?>) buffer.get(null)).clear();
        }
        // openSendingBuffer is private and reached by reflection; it refills the emptied buffer
        // from the saved file before transfer resumes and sends are allowed again.
        java.lang.reflect.Method open = MRGSTransferManager.class.getDeclaredMethod("openSendingBuffer");
        open.setAccessible(true);
        open.invoke(null);
        MRGSTransferManager.onResume();
        backend.failNext(0);

        assertEquals("kept for later", post(Backend.await("HandleException").get(0)).get("Description"));
    }

    @Test
    public void promoCodesAreCreatedAndListed() throws Exception {
        Backend.startService(new Delegate(), null);
        final List<Object> answers = new ArrayList<>();
        MRGSPromoCodes.instance().setDelegate(new MRGSPromoCodes.MRGSPromoCodesDelegate() {
            public void createPromoCodeSuccessful(MRGSMap code) {
                answers.add(code.get("promo_code"));
            }

            public void getAllPromoCodesSuccessful(MRGSList list) {
                answers.add(list.size());
            }

            public void promoCodeFailed(String error) {
                answers.add("failed: " + error);
            }
        });
        // Each until waits for the previous answer, so indexes 0 and 1 of answers follow the call
        // order.
        MRGSPromoCodes.instance().createCode(500);
        Backend.until("the new code", () -> answers.size() == 1);
        MRGSPromoCodes.instance().getAllCodes();
        Backend.until("the code list", () -> answers.size() == 2);
        // uploadFinished is fed answers directly: an errorText yields "failed: limit", while a
        // createPromoCode answer carrying only its action yields the SDK's generic error text.
        MRGService.instance().uploadFinished("{\"action\":\"createPromoCode\",\"errorText\":\"limit\"}", new MRGSMap());
        MRGService.instance().uploadFinished("{\"action\":\"createPromoCode\"}", new MRGSMap());

        assertEquals("PROMO200-1", answers.get(0));
        assertEquals(1, answers.get(1));
        assertEquals("failed: limit", answers.get(2));
        assertEquals("failed: Сервер вернул ошибочные данные", answers.get(3));
    }

    @Test
    public void aNewDayDuringASessionKeepsTheTotalAndCountsTheTimeOnce() throws Exception {
        Backend.startService(new Delegate(), null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        // A stored total of 1000 and a stored day one before today make dateChange see a new day.
        MRGS.setUserDefaults("allSessionKey", 1000);
        MRGS.setUserDefaults("currentDayKey", MRGS.day() - 1);
        MRGSApplication.instance().dateChange();
        // The second dateChange falls on the same day, so it must leave this total unchanged.
        int total = MRGS.getUserDefaults("allSessionKey", 0);
        MRGSApplication.instance().dateChange();

        // The session time of this short test is added to 1000 rather than replacing it, hence the
        // range from 1000 up to below 1100.
        assertTrue("the stored total stays", total >= 1000 && total < 1100);
        assertEquals(MRGS.day(), MRGS.getUserDefaults("currentDayKey", 0));
        assertEquals(total, MRGS.getUserDefaults("allSessionKey", 0));
        MRGService.instance().onStop(activity);
    }

    @Test
    public void theInstallReferrerIsSentAsTrackingAndClearedOnOk() throws Exception {
        Backend.startService(new Delegate(), null);
        Application app = RuntimeEnvironment.getApplication();
        // The referrer is a query string that the receiver splits into utm_source and utm_medium.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=shop&utm_medium=banner");
        new MRGSBroadcastReceiver().onReceive(app, referrer);

        MRGSMap tracking = (MRGSMap) post(Backend.await("Tracking").get(0)).get("tracking");
        assertEquals("shop", tracking.get("utm_source"));
        assertEquals("banner", tracking.get("utm_medium"));
        // Once the backend accepts the Tracking request, the stored params gain _mrgs_removed set
        // to "true", and checkRefferer then reports nothing to send.
        Backend.until("the referrer cleared",
                () -> "true".equals(MRGSBroadcastReceiver.retrieveReferralParams().get("_mrgs_removed")));
        assertFalse("a cleared referrer is not sent again", MRGService.instance().checkRefferer());
    }

    @Test
    public void aUtmSourceOptionIsTrackedOnceConfirmed() throws Exception {
        Bundle options = new Bundle();
        options.putString("utmSource", "partner");
        Backend.startService(new Delegate(), options);

        MRGSMap tracking = (MRGSMap) post(Backend.await("Tracking").get(0)).get("tracking");
        assertEquals("partner", tracking.get("utm_source"));
        // MRGSIsSourceSent turns true only after the backend answers, so it is polled.
        Backend.until("the source confirmed", () -> MRGS.getUserDefaults("MRGSIsSourceSent", false));
    }

    @Test
    public void anUncaughtExceptionIsReportedWhenCrashReportsAreOn() throws Exception {
        Bundle options = new Bundle();
        options.putBoolean("crashReports", true);
        Backend.startService(new Delegate(), options);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        // The thread is subscribed before it starts, and join makes sure it has died before the
        // report is awaited.
        MRGSCrashReports.subscribe(crashing);
        crashing.start();
        crashing.join();

        MRGSMap report = post(Backend.await("HandleException").get(0));
        assertEquals("UncaughtException", report.get("Reason"));
        assertEquals("crash for the report", report.get("ExceptionReason"));
    }

    @Test
    public void fiveMetricsGoAsOneBatch() throws Exception {
        MRGSBackendStandIn backend = Backend.startService(new Delegate(), null);
        for (int i = 1; i <= 5; i++) {
            MRGSMetrics.addMetric(100 + i, i);
        }
        // A match needs GET multimetrics=1 and a metrics map keyed "0" to "4", whose last entry
        // carries metricId 105 (100 + 5).
        Backend.until("the batch of five", () -> {
            for (MRGSMap request : backend.requests()) {
                MRGSMap metrics = (MRGSMap) post(request).get("metrics");
                if ("1".equals(((MRGSMap) request.get("GET")).get("multimetrics")) && metrics != null
                        && metrics.size() == 5 && "105".equals(((MRGSMap) metrics.get("4")).get("metricId"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anEmptyAppIdOrSecretIsRefused() throws Exception {
        // Backend.start is used without startService, so a refused call leaves any id and secret
        // from earlier tests; hence only inequality is checked.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        MRGService.service(app, new Delegate(), "app-9", "");
        MRGService.service(app, new Delegate(), "", "secret-9");
        assertNotEquals("app-9", MRGSApplication.instance().getAppId());
        assertNotEquals("secret-9", MRGSApplication.instance().getAppSecret());
    }

    @Test
    public void requestsEncodeAndHashSoTheBackendReadsThem() {
        byte[] key = "key".getBytes();
        byte[] data = "tracking[utm_source]=a b&x=1".getBytes();
        // The round trip goes through encode and decode with the same key and must give back the
        // original bytes.
        assertEquals(new String(data), new String(MRGS.decode(MRGS.encode(data, key), key)));

        MRGSMap map = new MRGSMap("tracking", new MRGSMap("utm_source", "a b&c")).addObject("x", 1);
        // formatForHTTP must escape the space and & so parseForm reads "a b&c" back as one nested
        // value; the number 1 comes back as the text "1".
        MRGSMap read = MRGSBackendStandIn.parseForm(MRGS.formatForHTTP(map, null));
        assertEquals("a b&c", ((MRGSMap) read.get("tracking")).get("utm_source"));
        assertEquals("1", read.get("x"));
        // The expected value is the standard MD5 test digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MRGS.md5("abc"));
    }
}
