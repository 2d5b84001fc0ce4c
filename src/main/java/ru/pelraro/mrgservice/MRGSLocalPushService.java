/*
 * Schedules local notifications with AlarmManager, keeps their JSON in a list saved to a file, and
 * turns each alarm's broadcast into a notification on screen. A lazily created singleton loads the
 * saved list on first use and sends every entry back through the same add path, so pending alarms
 * are set again. Each add and each removal rewrites the file. The alarm intent carries title,
 * message, icons, sound, badge and group data as extras; showNotification reads them back, informs
 * the delegate and, while the app is not active, posts either a single notification or an
 * inbox-style group notification, then removes the entry by id.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class MRGSLocalPushService {

    /**
     * Added to the notification id to form the request code of the activity PendingIntent in
     * showNotification; for example, id 7 gives request code 1007.
     */
    private static final int REQUEST_CODE_BASE = 1000;

    /**
     * Guarded by the synchronized instance(); it is assigned before loadLocalPush runs, so the
     * nested instance() calls made while loading return this object rather than building another
     * one.
     */
    private static MRGSLocalPushService mInstance = null;
    /**
     * Holds the JSON of every scheduled notification in insertion order and is mirrored to
     * mSavePath after each change; duplicate ids are allowed.
     */
    private final MRGSList notificationsList = new MRGSList();
    /**
     * Computed once by initPath from the writable app path; every method that saves calls initPath
     * first, so it is set before any save.
     */
    private String mSavePath = null;

    private MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter mSingleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter();
    private MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper mGroupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper();

    /**
     * Loading happens inside this synchronized block, and addLocalPush re-enters it on the same
     * thread, which Java monitors allow.
     */
    static synchronized MRGSLocalPushService instance() {
        if (mInstance == null) {
            MRGSLog.v("MRGSLocalPushService create new instance");
            mInstance = new MRGSLocalPushService();
            mInstance.loadLocalPush(MRGService.getAppContext());
        }
        return mInstance;
    }

    /**
     * Null means not yet computed; later calls keep the first value even if another context is
     * passed.
     */
    private void initPath(Context context) {
        if (mSavePath == null) {
            mSavePath = MRGSFileManager.getWritableAppPath(context) + "localPush.buf";
        }
    }

    /**
     * Clears the in-memory list and then adds each saved entry through addLocalPush, which
     * schedules its alarm again, appends it and rewrites the file. If local push is disabled,
     * _addLocalPush returns early, so the list stays empty after loading.
     */
    private void loadLocalPush(Context context) {
        MRGSLog.v("MRGSLocalPushService loadLocalPush");
        initPath(context);

        // A null result skips the loop and leaves the list empty.
        MRGSList list = MRGSList.open(mSavePath);
        notificationsList.clear();
        if (list != null) {
            for (Object notifyJson : list) {
                MRGSPushNotification notification = MRGSPushNotification.create(notifyJson.toString());
                addLocalPush(notification);
            }
        }
        MRGSLog.v("MRGSLocalPushService loadLocalPush = " + notificationsList);
    }

    /**
     * Returns the wrapper rather than the raw delegate set by setDelegate; the wrapper is created
     * with the service and is never null.
     */
    MRGSPushNotificationHandler.MRGSPushNotificationDelegate getDelegate() {
        return mSingleDelegate;
    }

    public static void setDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        instance().mSingleDelegate.setDelegate(delegate);
    }

    public static void setGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        instance().mGroupDelegate.setDelegate(delegate);
    }

    MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getGroupDelegate() {
        return mGroupDelegate;
    }

    @Deprecated
    public static void addLocalPush(Context context, MRGSPushNotification notification) {
        instance()._addLocalPush(notification);
    }

    public static void addLocalPush(MRGSPushNotification notification) {
        instance()._addLocalPush(notification);
    }

    /**
     * Schedules one alarm and records the notification. Adding the same id twice builds a matching
     * PendingIntent (same receiver and request code), so the alarm is replaced, but the list gains
     * a second entry; _removeLocalPush later removes both.
     */
    private void _addLocalPush(MRGSPushNotification notification) {

        // With local push disabled nothing is scheduled or saved.
        if (!MRGService.instance()._isLocalPushEnabled) {
            MRGSLog.v("MRGSLocalPushService is disabled. So addLocalPush does nothing.");
            return;
        }

        MRGSLog.v("MRGSLocalPushService addLocalPush");

        Context context = MRGService.getAppContext();
        int notificationId = notification.getId();
        String msg = notification.getMessage();

        initPath(context);

        String packageName = context.getPackageName();
        String title = context.getPackageName(); // Сначала устанавливаем в качестве заголовка имя пакета
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // А потом, на всякий случай, пытаемся получить реальное название приложения
                title = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        // getIdentifier returns 0 when no drawable has that name, and 0 is then passed on as the
        // icon.
        int icon = context.getResources().getIdentifier(notification.getIcon(), "drawable", packageName);
        // An RTC_WAKEUP trigger is a wall-clock time in milliseconds; the value taken from the
        // notification's date is scaled by 1000 before use.
        long when = notification.getDate().getTime() * 1000;
        String sound = notification.getSound();
        int badgeNumber = notification.getBadgeNumber();

        // Добавляем локальный пуш
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // These extras use the same keys that showNotification and getNotificationBuilder read
        // back when the alarm fires.
        Intent notificationIntent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notificationId);
        notificationIntent.putExtra("MRGSNotificationIcon", icon);
        notificationIntent.putExtra("MRGSNotificationSound", sound);
        notificationIntent.putExtra("MRGSNotificationBadgeNumber", badgeNumber);
        notificationIntent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        notificationIntent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        notificationIntent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        // Without a large icon the extra is absent, and readers fall back to 0, which
        // getNotificationBuilder treats as no large icon.
        if (notification.getLargeIcon() != null) {
            int bigIcon = context.getResources().getIdentifier(notification.getLargeIcon(), "drawable", packageName);
            notificationIntent.putExtra("MRGSLargeNotificationIcon", bigIcon);
        }
        // The request code is the notification id, so each id has its own alarm;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Запланировать выполнение
        am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

        // Сохранение в файл
        notificationsList.add(notification.getJson());
        // The whole list is written on every add.
        notificationsList.save(mSavePath);
    }

    @Deprecated
    public static void removeLocalPush(Context context, int notificationId) {
        instance()._removeLocalPush(notificationId);
    }

    public static void removeLocalPush(int notificationId) {
        instance()._removeLocalPush(notificationId);
    }

    /**
     * Cancels the alarm and drops every stored entry whose id matches, saving after each removal.
     * Entries that fail to parse are logged and skipped.
     */
    private void _removeLocalPush(int notificationId) {
        Context context = MRGService.getAppContext();
        int i = 0;
        initPath(context);
        // Перебираем все ранее поставленные локальные пуши
        while (i < notificationsList.size()) {
            try {
                MRGSPushNotification notification = MRGSPushNotification.create(notificationsList.get(i).toString());
                if (notification != null) {
                    int notifyId = notification.getId();
                    if (notifyId == notificationId) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent notificationIntent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
                        // PendingIntent matching ignores extras, so an intent with the same
                        // receiver and request code as in _addLocalPush finds and cancels the
                        // scheduled alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        am.cancel(pendingIntent);
                        notificationsList.remove(i);
                        notificationsList.save(mSavePath);
                        MRGSLog.v("Local Notification Manager removed notification by id " + notificationId);

                        // The index is not advanced because remove shifts the next entry into
                        // position i; this lets consecutive duplicates with the same id all be
                        // removed.
                        continue;
                    }
                }
            } catch (Throwable tr) {
                Log.e(MRGSLog.LOG_TAG, tr.getMessage(), tr);
            }
            i++;
        }
    }

    public static MRGSPushNotification getLocalPush(int notificationId) {
        return instance()._getLocalPush(notificationId);
    }

    /**
     * The loop does not stop at the first match, so with duplicate ids the last matching entry is
     * returned; null means no entry has that id.
     */
    private MRGSPushNotification _getLocalPush(int notificationId) {
        MRGSPushNotification notification = null;
        for (int i = 0; i < notificationsList.size(); i++) {
            MRGSPushNotification notify = MRGSPushNotification.create(notificationsList.get(i).toString());
            int notifyId = notify.getId();
            if (notifyId == notificationId) {
                notification = notify;
            }
        }
        return notification;
    }

    public static MRGSList getAllLocalPushes() {
        return instance()._getAllLocalPushes();
    }

    /**
     * Returns freshly parsed notification objects in a new list, so adding to or removing from the
     * result does not touch the stored list.
     */
    private MRGSList _getAllLocalPushes() {
        MRGSList list = new MRGSList();
        for (int i = 0; i < notificationsList.size(); i++) {
            MRGSPushNotification notify = MRGSPushNotification.create(notificationsList.get(i).toString());
            list.add(notify);
        }
        return list;
    }

    /**
     * Called with the alarm's broadcast intent. The delegate is informed in every case, a visible
     * notification is posted only while the app is not active, and the stored entry is removed at
     * the end whether or not posting succeeded.
     */
    @SuppressWarnings("deprecation")
    void showNotification(Context context, Intent intent) {
        int notifId = 0;
        try{
            MRGSLog.v("MRGSLocalPush showNotification");

            // A missing id reads as 0; the same value is later passed to removeLocalPush.
            notifId = intent.getIntExtra("MRGSNotificationId", 0);
            int groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
            String msg = intent.getStringExtra("MRGSNotificationMessage");
            String title = intent.getStringExtra("MRGSNotificationTitle");

            if (this.mSingleDelegate != null) {
                this.mSingleDelegate.receivedNotification(notifId, title, msg, true);
            }

            /**
             * Если приложение уже активно, то локальные пуши не показываются.
             */
            if (!MRGService.instance()._isAppActive) {

                // создаем новый Intent для открытия MRGSGCMActivity
                Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
                notificationIntent.putExtra("MRGSNotificationTitle", title);
                notificationIntent.putExtra("MRGSNotificationMessage", msg);
                notificationIntent.putExtra("MRGSNotificationId", notifId);
                notificationIntent.putExtra("MRGSNotificationIsLocal", true);
                notificationIntent.putExtra("MRGSNotificationGroupId", groupId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // FLAG_UPDATE_CURRENT means a later notification with the same id overwrites these
                // extras in the existing PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        notifId + REQUEST_CODE_BASE,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification;
                // When the group is visible, the group's own notification id is posted, so it
                // replaces the group notification on screen instead of adding another one.
                if (MRGSPushNotificationGrouping.instance(context).isGroupVisible(groupId)) {
                    notification = getGroupNotification(context, intent, pendingIntent);
                    notification.deleteIntent = getDeleteIntent(context, groupId);
                    notificationManager.notify(MRGSPushNotificationGrouping.instance(context).getNotificationId(groupId), notification);
                } else {
                    NotificationCompat.Builder builder = getNotificationBuilder(context, intent, pendingIntent);

                    notification = builder.build();
                    notification.deleteIntent = getDeleteIntent(context, groupId);
                    notificationManager.notify(notifId, notification);
                }

                // Recorded after posting, so getGroupNotification's message list for this call
                // does not yet contain the current message; that message is added there as the
                // first line.
                MRGSPushNotificationGrouping.instance(context).add(groupId, notifId, msg);

            } else {
                // Игнорируем все push-уведомления в активном состоянии
                MRGSLog.v("App is active. Local push will not be shown.");
            }
        } catch (Throwable tr) {
            // не бросаем дальше никого.
            MRGSLog.error(tr);
        }
        // Outside the try block, so the entry and its alarm are cleared even if building the
        // notification threw.
        removeLocalPush(notifId);
    }

    /**
     * Builds the base notification from the group title and group message, then lists the newest
     * message and the stored group messages in an inbox style. The badge number is not copied into
     * groupData, so the group notification never shows one.
     */
    private static Notification getGroupNotification(Context context, Intent notificationData, PendingIntent pi) {
        Intent groupData = new Intent();
        groupData.putExtra("MRGSNotificationMessage", notificationData.getStringExtra("MRGSNotificationGroupMessage"));
        groupData.putExtra("MRGSNotificationIcon", notificationData.getIntExtra("MRGSNotificationIcon", 0));
        groupData.putExtra("MRGSLargeNotificationIcon", notificationData.getIntExtra("MRGSLargeNotificationIcon", 0));
        groupData.putExtra("MRGSNotificationTitle", notificationData.getStringExtra("MRGSNotificationGroupTitle"));
        groupData.putExtra("MRGSNotificationSound", notificationData.getStringExtra("MRGSNotificationSound"));
        NotificationCompat.Builder builder = getNotificationBuilder(context, groupData, pi);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder);
        String lastMessage = notificationData.getStringExtra("MRGSNotificationMessage");
        inbox.addLine(lastMessage);
        int count = 0, more = 0;
        int groupId = notificationData.getIntExtra("MRGSNotificationGroupId", 0);
        final List<String> messages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(groupId);
        for (String msg : messages) {
            // count <= 5 admits stored messages 0 to 5, so at most six are listed after the newest
            // line; with 9 stored messages, six are listed and the summary reads "+3 more".
            if (count <= 5) {
                inbox.addLine(msg);
            } else {
                more++;
            }
            count++;
        }
        if (more > 0) {
            inbox.setSummaryText("+" + more + " more");
        }

        Notification notification = inbox.build();
        // Auto-cancel is set on the built notification because InboxStyle.build returns a new
        // Notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Each group has one delete PendingIntent keyed by its group id; FLAG_CANCEL_CURRENT discards
     * the previous one before creating a new one, so the receiver gets this group_id.
     */
    private static PendingIntent getDeleteIntent(Context context, int groupId) {
        Intent intent = new Intent(context, MRGSNotificationDeleteReceiver.class);
        intent.putExtra("group_id", groupId);
        return PendingIntent.getBroadcast(context, groupId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Reads the extras written by _addLocalPush or getGroupNotification; missing ints read as 0.
     * When is set to the current time, not to the scheduled time.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, Intent intent, PendingIntent pendingIntent) {
        String msg = intent.getStringExtra("MRGSNotificationMessage");
        int icon = intent.getIntExtra("MRGSNotificationIcon", 0);
        int bigIcon = intent.getIntExtra("MRGSLargeNotificationIcon", 0);
        Bitmap largeIcon = null;
        // Decoded only for a non-zero resource id, so no bitmap work happens without a large icon.
        if (bigIcon != 0) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), bigIcon);
        }
        String title = intent.getStringExtra("MRGSNotificationTitle");
        String sound = intent.getStringExtra("MRGSNotificationSound");
        int badgeNumber = intent.getIntExtra("MRGSNotificationBadgeNumber", 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // число на значке уведомления
        if (badgeNumber > 0) {
            // Only positive counts are set; 0 or a missing extra leaves the number unset.
            builder.setNumber(badgeNumber);
        }
        int defaults = 0;
        defaults |= Notification.DEFAULT_VIBRATE;
        if (sound != null) {
            if (sound.equals("default")) {
                // default sound
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                // собственный звук из res/raw
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                builder.setSound(soundUri);
            }
        } else {
            // default sound
            defaults |= Notification.DEFAULT_SOUND;
        }
        // Set after setSound; DEFAULT_SOUND is absent for a custom sound, so it does not replace
        // the resource URI.
        builder.setDefaults(defaults);
        return builder;
    }

}
