/*
 * Reports social network activity to the server. Each static method builds a POST map from its
 * arguments, pairs it with a GET map naming the action (socialLogin, socialPost, socialInvite,
 * socialFriends or socialUser), and queues the pair with MRGSTransferManager.addToSendingBuffer.
 * The constants are network names callers can pass as the network argument. Nothing here waits for
 * a reply, and the verbose log line is written straight after queueing.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import java.util.Set;

public class MRGSSocial {

    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE_GAMES = "google_games";
    public static final String ODNOKLASSNIKI = "odnoklassniki";
    public static final String VKONTAKTE = "vkontakte";
    public static final String MY_COM = "mycom";
    public static final String TWITTER = "twitter";
    public static final String GOOGLE_PLUS = "google_plus";
    public static final String MAILRU = "mailru";

    public static void onLogin(String network) {
        MRGSLog.function(true);

        MRGSMap POST = new MRGSMap();
        POST.put("social", network);

        MRGSMap sendingList = new MRGSMap();
        final MRGSMap GET = new MRGSMap("action", "socialLogin");
        sendingList.put("GET", GET);
        sendingList.put("POST", POST);

        MRGSTransferManager.addToSendingBuffer(sendingList);
        MRGSLog.v("Social login event has successfully sent");
    }

    public static void onPost(String network, String postId) {
        MRGSLog.function(true);

        MRGSMap POST = new MRGSMap();
        POST.put("social", network);
        POST.put("postId", postId);

        MRGSMap sendingList = new MRGSMap();
        final MRGSMap GET = new MRGSMap("action", "socialPost");
        sendingList.put("GET", GET);
        sendingList.put("POST", POST);

        MRGSTransferManager.addToSendingBuffer(sendingList);
        MRGSLog.v("Social post event has successfully sent");
    }

    public static void onInvite(String network, int invitedCount) {
        MRGSLog.function(true);

        MRGSMap POST = new MRGSMap();
        POST.put("social", network);
        // invitedCount is sent exactly as given; zero or negative values are not filtered.
        POST.put("invitedCount", invitedCount);

        MRGSMap sendingList = new MRGSMap();
        final MRGSMap GET = new MRGSMap("action", "socialInvite");
        sendingList.put("GET", GET);
        sendingList.put("POST", POST);

        MRGSTransferManager.addToSendingBuffer(sendingList);
        MRGSLog.v("Social invite event has successfully sent");
    }

    /**
     * friendsCount is sent as given and is not checked against the size of friends.
     */
    public static void setFriends(String network, int friendsCount, Bundle friends) {
        MRGSLog.function(true);

        MRGSMap POST = new MRGSMap();
        POST.put("social", network);
        POST.put("count", friendsCount);
        // Each friends entry is copied into POST under its own key, after social and count, as
        // whatever object the Bundle holds. A null bundle sends just those two fields.
        if (friends != null) {
            final Set<String> keys = friends.keySet();
            for (String key : keys) {
                POST.put(key, friends.get(key));
            }
        }

        MRGSMap sendingList = new MRGSMap();
        final MRGSMap GET = new MRGSMap("action", "socialFriends");
        sendingList.put("GET", GET);
        sendingList.put("POST", POST);

        MRGSTransferManager.addToSendingBuffer(sendingList);
        MRGSLog.v("Social friends has successfully sent");
    }

    /**
     * Converts through toBundle, whose keys match the ones the Bundle overload reads, and sends
     * nothing when that returns null.
     */
    public static void setUserInfo(MRGSSocialUserInfo info) {
        Bundle bundle = info.toBundle();
        if (bundle != null) {
            setUserInfo(bundle);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
	public static void setUserInfo(Bundle bundle) {
        MRGSLog.function(true);

        // Each known key present in the bundle is copied under a social-prefixed server name, and
        // absent keys are left out. For example, {userId: "u1", nick: "n"} posts {socialUserId:
        // "u1", socialNick: "n"}. A key present with a null value is still copied.
        MRGSMap POST = new MRGSMap();
        if (bundle.containsKey("social")) {
            POST.put("social", bundle.getString("social"));
        }
        if (bundle.containsKey("userId")) {
            POST.put("socialUserId", bundle.getString("userId"));
        }
        if (bundle.containsKey("name")) {
            POST.put("socialName", bundle.getString("name"));
        }
        if (bundle.containsKey("nick")) {
            POST.put("socialNick", bundle.getString("nick"));
        }
        if (bundle.containsKey("avatarUrl")) {
            POST.put("socialAvatarUrl", bundle.getString("avatarUrl"));
        }
        if (bundle.containsKey("birthDate")) {
            POST.put("socialBirthDate", bundle.getString("birthDate"));
        }
        if (bundle.containsKey("gender")) {
            POST.put("socialGender", bundle.getString("gender"));
        }
        if (bundle.containsKey("accessToken")) {
            POST.put("socialAccessToken", bundle.getString("accessToken"));
        }
        if (bundle.containsKey("tokenSecret")) {
            POST.put("socialTokenSecret", bundle.getString("tokenSecret"));
        }
        if (bundle.containsKey("expirationDate")) {
            // Read with getLong, so a value stored under another type gives 0.
            POST.put("socialExpirationDate", bundle.getLong("expirationDate"));
        }

        MRGSMap sendingList = new MRGSMap();
        final MRGSMap GET = new MRGSMap("action", "socialUser");
        sendingList.put("GET", GET);
        sendingList.put("POST", POST);

        MRGSTransferManager.addToSendingBuffer(sendingList);
        MRGSLog.v("Social user info has been sent");
    }
}
