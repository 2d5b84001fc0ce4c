package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Support helpers.
 */
class MRGSSupport {

    /** Opens the mail app with the address, subject and body filled in. */
    static void sendWithEMail(String email, String subject, String body) {
        Context context = MRGService.getAppContext();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            MRGSLog.error("No mail app to send the feedback", e);
        }
    }
}
