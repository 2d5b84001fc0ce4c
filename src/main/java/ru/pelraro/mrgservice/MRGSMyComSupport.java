/*
 * Checks on a background thread whether a saved support notify URL for the current user answers
 * HTTP 200, and reports the result to a listener on the main thread. saveInfo stores the URL per
 * user id in shared preferences, and tryGetInfo reads it back under the same key. The listener is
 * called only when a request was actually made; with no user, no saved URL or an empty URL, it is
 * not called.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class MRGSMyComSupport {

    private static final String NOTIFY_URL_PREFIX = "notify_url_";
    private static final String PREFERENCE_NAME = "mrgservice.mycom.support.preferences";

    /**
     * A single static listener; setting a new one replaces the old one for every later check.
     */
    private static TicketListener mListener;

    public interface TicketListener {
        void onTicketResponse(boolean hasNotifications);
    }

    public static void setTicketListener(TicketListener listener) {
        mListener = listener;
    }

    /**
     * Проверка наличия ответов от поддержки My.com. В результате будет вызван метод onTicketResponse слушателя,
     * установленного в MRGSMyComSupport.setTicketListener
     */
    public static void checkTickets(final Context context) {
        // Network work runs off the calling thread; the result returns through invokeListener.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean hasNotifications = false;
                String userId = MRGSUsers.instance().getCurrentUserId();
                if (userId != null && userId.length() != 0) {
                    Info info = tryGetInfo(context, userId);
                    if (info != null) {
                        String notifyUrl = info.notifyUrl;
                        if (notifyUrl != null && notifyUrl.length() != 0) {
                            MRGSRestClient client = new MRGSRestClient(notifyUrl);
                            try {
                                client.Execute(MRGSRestClient.RequestMethod.GET, false);
                                // Only HTTP 200 counts as having notifications; any other status
                                // reports false.
                                hasNotifications = client.getResponseCode() == HttpURLConnection.HTTP_OK;
                                invokeListener(context, hasNotifications);
                            } catch (UnsupportedEncodingException e) {
                                MRGSLog.error("Fail to check user tickets in My.com support");
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Запускает метод checkTickets(final Context context) с задержкой.
     */
    public static void checkTicketsWithDelay(final Context context, int delayMillis) {
        // The delay is measured on the main looper; checkTickets then moves the actual request to
        // a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTickets(context);
            }
        }, delayMillis);
    }

    /**
     * Сохраняет notify URL из ответа поддержки My.com
     */
    static void saveInfo(Info info) {
        // Entries without a user id are ignored. apply() writes asynchronously, and a null
        // notifyUrl makes putString remove the key.
        if (info.userId != null && info.userId.length() != 0) {
            SharedPreferences prefs = MRGService.getSharedPreferences(PREFERENCE_NAME);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFY_URL_PREFIX + info.userId, info.notifyUrl);
            editor.apply();
        }

    }

    /**
     * Достает сохранённый notify url поддержки My.com для пользователя.
     */
    private static Info tryGetInfo(Context context, String userId) {
        Info info = null;

        if (userId != null && userId.length() != 0) {
            String urlKey = NOTIFY_URL_PREFIX + userId;
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            // The contains check makes a missing key return null rather than an Info with an empty
            // URL.
            if (prefs.contains(urlKey)) {
                info = new Info(userId, prefs.getString(urlKey, ""));
            }
        }

        return info;
    }

    private static void invokeListener(Context context, final boolean hasNotifications) {
        // The listener is taken now, so clearing it before the post runs changes nothing.
        final TicketListener listener = mListener;
        if (listener != null) {
            // Posting to the main looper makes onTicketResponse run on the main thread even though
            // the check ran in the background.
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTicketResponse(hasNotifications);
                }
            });
        }
    }

    /**
     * An immutable pair linking a user id to that user's notify URL.
     */
    static final class Info {
        final String userId;
        final String notifyUrl;

        public Info(String userId, String notifyUrl) {
            this.userId = userId;
            this.notifyUrl = notifyUrl;
        }
    }

}
