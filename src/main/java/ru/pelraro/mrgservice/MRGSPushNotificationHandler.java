package ru.pelraro.mrgservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Push registration.
 */
class MRGSPushNotificationHandler {

    private static final String GSF_PACKAGE = "com.google.android.gms";

    /** Asks the push service to register this app for the sender id (the c2dm REGISTER intent). */
    static void runService(String senderId) {
        Context context = MRGService.getAppContext();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        MRGSLog.v("MRGSPushNotificationHandler register sender " + senderId);
        context.startService(intent);
    }
}
