/*
 * Calls the SDK's public API one area per test and checks the requests that Backend recorded.
 * Before each test, startService starts the service with MRGServiceTest's Delegate, then logs out
 * and replaces the users info with an empty map. Each test therefore begins with no stored users,
 * although the registration the service start sent is still among the recorded requests.
 * userIdsSent and post pull fields out of those recorded requests. Some tests reach private fields
 * by reflection to clear the tracker or alter stored data.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The SDK's public calls: users, metrics, social events, safe data, device and files. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /**
     * This is kept for tests that scan every recorded request inside Backend.until.
     */
    private MRGSBackendStandIn backend;

    @Before
    public void startService() throws Exception {
        backend = Backend.startService(new MRGServiceTest.Delegate(), null);
        // The user state lives in a per-process singleton, so users left by an earlier test are
        // dropped here.
        MRGSUsers.instance().logoutCurrentUser();
        MRGSUsers.instance().setUsersInfo(new MRGSMap());
    }

    private static MRGSMap post(MRGSMap request) {
        return (MRGSMap) request.get("POST");
    }

    /**
     * This collects the userId from the POST user map of each request Backend.await returns for
     * the action. count is how many such requests the caller expects, including any sent during
     * startService.
     */
    private List<Object> userIdsSent(String action, int count) throws InterruptedException {
        List<Object> ids = new ArrayList<>();
        for (MRGSMap request : Backend.await(action, count)) {
            ids.add(((MRGSMap) post(request).get("user")).get("userId"));
        }
        return ids;
    }

    @Test
    public void usersAreRegisteredLoggedInAndOutAndRemoved() throws Exception {
        MRGSUsers users = MRGSUsers.instance();
        // Without an id an id is generated, an explicit id is returned as given, and slot 5 or
        // slot 3 places the user there; four users in all.
        String first = users.registerNewUser();
        assertEquals("u-2", users.registerNewUser("u-2"));
        assertEquals("u-5", users.registerNewUser("u-5", 5));
        String inSlot3 = users.registerNewUserInSlot(3);
        assertEquals(4, users.getAllUsers().size());

        assertTrue(users.authorizationUserWithId("u-5"));
        assertEquals("u-5", users.getCurrentUserId());
        // The slot is compared as text, so the check holds whatever number type it is stored as.
        assertEquals("5", users.getCurrentUser().get("slot").toString());
        assertEquals("u-5", users.getUserIdFromUser(users.getLastLoggedInUser().get()));
        // sendUserJsonData succeeds only while a user is logged in; after logout it returns false.
        assertTrue(users.sendUserJsonData("{\"level\":3}"));

        users.logoutCurrentUser();
        assertNull(users.getCurrentUser());
        assertFalse("no user, no data", users.sendUserJsonData("{}"));

        // Users are removed by id and by slot, and removeAllUser takes the last two, which gives
        // four userDelete requests in total.
        assertTrue(users.removeUser("u-2"));
        assertTrue(users.removeUser(3));
        users.removeAllUser();
        assertEquals(0, users.getAllUsers().size());

        // There are five registrations: the four above plus the one from startService.
        List<Object> registered = userIdsSent("userRegister", 5); // with the user of startService
        assertTrue(registered.toString(), registered.containsAll(java.util.Arrays.asList(first, "u-2", "u-5", inSlot3)));
        assertTrue(userIdsSent("userLogin", 2).contains("u-5"));
        assertTrue(userIdsSent("userLogout", 2).contains("u-5"));
        assertEquals(4, userIdsSent("userDelete", 4).size());
        // The JSON text must arrive unchanged under the jsonDada key.
        assertEquals("{\"level\":3}", post(Backend.await("userJsonData").get(0)).get("jsonDada"));
    }

    @Test
    public void usersSurviveARestartEncoded() throws Exception {
        String id = MRGSUsers.instance().registerNewUser("keeper");
        // onPause writes users.properties. Read as ISO-8859-1 bytes, the file must not contain the
        // id in plain text.
        MRGSUsers.instance().onPause();
        File file = new File(MRGSFileManager.getPastboardPath() + "users.properties");
        assertTrue(file.exists());
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(id));

        // After setUsersInfo(null) the list comes back from the saved file, as the matching id
        // shows.
        MRGSUsers.instance().setUsersInfo(null);
        assertEquals(id, ((MRGSMap) MRGSUsers.instance().getAllUsers().get(0)).get("userId"));
    }

    @Test
    public void unknownUsersEmptyAndBusySlotsAreRefused() {
        MRGSUsers users = MRGSUsers.instance();
        assertFalse(users.authorizationUserWithId("nobody"));
        assertFalse(users.removeUser(7));
        assertFalse(users.removeUser("nobody"));
        // Slot 0 is refused, as are a slot already taken and an id already registered; each
        // returns null.
        assertNull(users.registerNewUser("x", 0));
        assertEquals("x", users.registerNewUser("x", 2));
        assertNull("busy slot", users.registerNewUser("y", 2));
        assertNull("busy id", users.registerNewUser("x", 4));
    }

    @Test
    public void aFullListKeepsItsUsersAndARemovedUserStaysRemovedAtLogout() throws Exception {
        MRGSUsers users = MRGSUsers.instance();
        for (int slot = 1; slot <= 10; slot++) {
            users.registerNewUser("id-" + slot, slot);
        }
        // With all ten slots filled, both a generated id in slot 3 and a new user in slot 4 are
        // refused.
        assertNull(users.registerNewUserInSlot(3));
        assertNull(users.registerNewUser("id-4", 4));
        assertEquals(10, users.getAllUsers().size());

        assertTrue(users.authorizationUserWithId("id-3"));
        // The logged-in user is removed first; logout still sends userLogout with id-3, and the
        // list stays at nine.
        assertTrue(users.removeUser("id-3"));
        users.logoutCurrentUser();
        assertEquals(9, users.getAllUsers().size());
        assertFalse(users.removeUser("id-3"));
        Backend.until("the logout of the removed user", () -> {
            for (MRGSMap request : backend.requests()) {
                if ("userLogout".equals(((MRGSMap) request.get("GET")).get("action"))
                        && "id-3".equals(((MRGSMap) post(request).get("user")).get("userId"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void everyMetricOverloadIsSentInBatches() throws Exception {
        // Ints and strings are added with one to four arguments. The poll gathers metricCode when
        // present, otherwise metricId, from every request, and stops once 206, the last one added,
        // appears.
        MRGSMetrics.addMetric(201);
        MRGSMetrics.addMetric("code-a");
        MRGSMetrics.addMetric(202, 2);
        MRGSMetrics.addMetric("code-b", 3);
        MRGSMetrics.addMetric(203, 4, 1);
        MRGSMetrics.addMetric("code-c", 5, 1);
        MRGSMetrics.addMetric(204, 6, 1, 9);
        MRGSMetrics.addMetric("code-d", 7, 1, 9);
        MRGSMetrics.addMetric(205, 8, 1, 9);
        MRGSMetrics.addMetric(206, 9, 1, 9);

        List<String> sent = new ArrayList<>();
        Backend.until("two batches", () -> {
            sent.clear();
            for (MRGSMap request : backend.requests()) {
                MRGSMap metrics = (MRGSMap) post(request).get("metrics");
                for (int i = 0; metrics != null && i < metrics.size(); i++) {
                    MRGSMap metric = (MRGSMap) metrics.get(String.valueOf(i));
                    sent.add(String.valueOf(metric.containsKey("metricCode") ? metric.get("metricCode") : metric.get("metricId")));
                }
            }
            return sent.contains("206");
        });
        assertTrue(sent.containsAll(java.util.Arrays.asList("201", "code-a", "202", "code-b", "203", "code-c", "204",
                "code-d", "205", "206")));
    }

    @Test
    public void aPurchaseReachesTheServerAsAReceipt() throws Exception {
        String sku = "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"1 $\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\"}";
        String purchase = "{\"orderId\":\"GPA.7\",\"productId\":\"coins\",\"purchaseToken\":\"t\"}";
        // The first purchase goes out with the tracker present. Clearing its self field by
        // reflection then sends the second one down the path without it.
        MRGSMetrics.addPurchase(sku, purchase, "signature");
        Field tracker = MRGSMyTracker.class.getDeclaredField("self");
        tracker.setAccessible(true);
        tracker.set(null, null); // an app without the tracker module
        MRGSMetrics.addPurchase(sku, purchase.replace("GPA.7", "GPA.8"), "signature");

        List<Object> orders = new ArrayList<>();
        // Each receipt carries the productId as transactionIdentifier and the orderId as
        // transactionId.
        for (MRGSMap receipt : Backend.await("BankCheckReceipt", 2)) {
            assertEquals("coins", post(receipt).get("transactionIdentifier"));
            orders.add(post(receipt).get("transactionId"));
        }
        assertTrue(orders.toString(), orders.containsAll(java.util.Arrays.asList("GPA.7", "GPA.8")));
    }

    @Test
    public void trackerOptionsOfAnyTypeReachTheTracker() {
        Bundle tracker = new Bundle();
        tracker.putString("appId", "tracker-1");
        tracker.putBoolean("forwardMetrics", true);
        Bundle sdk = new Bundle();
        sdk.putBundle("MyTracker", tracker);
        // The tracker settings sit in a nested MyTracker Bundle of the last argument, with a
        // string and a boolean, and both must take effect.
        MRGService.service(RuntimeEnvironment.getApplication(), new MRGServiceTest.Delegate(), "app-1", "secret-1",
                null, sdk);

        assertTrue(MRGSMyTracker.getInstance().isEnable());
        assertTrue(MRGSMyTracker.getInstance().forwardMetrics());
    }

    @Test
    public void anyMapAndTheMapsInListsBecomeJson() throws Exception {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        // A plain HashMap holding a List that mixes an MRGSMap and another List must nest fully in
        // the JSON. A single key keeps the output order fixed.
        map.put("codes", java.util.Arrays.asList(new MRGSMap("code", "A1"), java.util.Arrays.asList(1, 2)));

        assertEquals("{\"codes\":[{\"code\":\"A1\"},[1,2]]}", MRGSJson.toJSON(map).toString());
    }

    @Test
    public void socialEventsAreSent() throws Exception {
        MRGSSocial.onLogin(MRGSSocial.VKONTAKTE);
        MRGSSocial.onPost(MRGSSocial.FACEBOOK, "post-1");
        MRGSSocial.onInvite(MRGSSocial.ODNOKLASSNIKI, 3);
        Bundle friends = new Bundle();
        friends.putString("friend1", "f-1");
        MRGSSocial.setFriends(MRGSSocial.MAILRU, 1, friends);
        MRGSSocialUserInfo info = new MRGSSocialUserInfo();
        info.socialNetwork = MRGSSocial.VKONTAKTE;
        info.userId = "vk-1";
        MRGSSocial.setUserInfo(info);
        Bundle user = new Bundle();
        user.putString("social", MRGSSocial.TWITTER);
        user.putString("userId", "tw-1");
        MRGSSocial.setUserInfo(user);

        // Counts go as text, so invitedCount arrives as "3".
        assertEquals("vkontakte", post(Backend.await("socialLogin").get(0)).get("social"));
        assertEquals("post-1", post(Backend.await("socialPost").get(0)).get("postId"));
        assertEquals("3", post(Backend.await("socialInvite").get(0)).get("invitedCount"));
        assertEquals("1", post(Backend.await("socialFriends").get(0)).get("count"));
        // One socialUser request comes from MRGSSocialUserInfo and one from the Bundle form.
        List<MRGSMap> userInfos = Backend.await("socialUser", 2);
        assertEquals(2, userInfos.size());
    }

    @Test
    public void safeDataKeepsItsValueAndReportsTampering() throws Exception {
        MRGSSafeData coins = new MRGSSafeData();
        // addInt returns the new total, 10 + 5 = 15.
        coins.setInt(10);
        assertEquals(15, coins.addInt(5));
        assertEquals(15, coins.intValue());

        Field data = MRGSSafeData.class.getDeclaredField("_data");
        data.setAccessible(true);
        // The raw field is overwritten so that the next intValue reads 99 instead of the 15 last
        // set. That read sends userCheater with want 15 and have 99.
        data.setInt(coins, 99 ^ 3936);
        coins.intValue();
        MRGSMap params = (MRGSMap) post(Backend.await("userCheater").get(0)).get("params");
        assertEquals("15", params.get("want"));
        assertEquals("99", params.get("have"));

        // markUserAsCheater sends a second userCheater, so index 1 holds its params and comment.
        MRGService.markUserAsCheater(1, 2, "note");
        MRGSMap marked = (MRGSMap) post(Backend.await("userCheater", 2).get(1)).get("params");
        assertEquals("note", marked.get("comment"));
    }

    @Test
    public void deviceIdsAreKeptAndFilesRoundTrip() throws Exception {
        String[] first = new String[1];
        // Two requests must both call back with the same id.
        MRGSDevice.instance().getOpenUDID(id -> first[0] = id);
        String[] second = new String[1];
        MRGSDevice.instance().getOpenUDID(id -> second[0] = id);
        Backend.until("the device id", () -> first[0] != null && second[0] != null);
        assertEquals(first[0], second[0]);
        // Robolectric has no Play services, so no advertising id is set.
        assertFalse("no Play services here", MRGSDevice.instance().isAdvertisingIdSet());

        String path = MRGSFileManager.getWritableAppPath() + "list.buf";
        MRGSList list = new MRGSList();
        // The saved list keeps types across the round trip: n comes back as the integer 3.
        list.add(new MRGSMap("key", "value").addObject("n", 3));
        list.save(path);
        assertTrue(MRGSFileManager.existFile(path));
        MRGSList read = MRGSList.open(path);
        assertEquals("value", ((MRGSMap) read.get(0)).get("key"));
        assertEquals(3, ((MRGSMap) read.get(0)).get("n"));
        // A list holding a plain Object cannot be saved, and the failed save must leave the
        // earlier file intact.
        MRGSList unwritable = new MRGSList();
        unwritable.add(new Object());
        unwritable.save(path);
        assertEquals("the good file stays", "value", ((MRGSMap) MRGSList.open(path).get(0)).get("key"));

        // A missing file gives null from both readers.
        assertNull(MRGSList.open(MRGSFileManager.getWritableAppPath() + "missing.buf"));
        assertNull(MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "missing.buf"));
        // Clearing the directory returns true and removes list.buf.
        assertTrue(MRGSFileManager.removeContentOfDirectory(MRGSFileManager.getWritableAppPath()));
        assertFalse(MRGSFileManager.existFile(path));
    }
}
