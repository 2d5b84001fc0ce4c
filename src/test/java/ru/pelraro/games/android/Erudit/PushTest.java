/*
 * Feeds push intents to GCMIntentService through Robolectric's service controller and checks two
 * outcomes. While the started flag is set, chat and game messages become reloadChat and reloadGame
 * core calls and no notification is posted. Once the activity has stopped, a notification with a
 * sound chosen by type is posted instead. message builds RECEIVE intents with a fixed body,
 * deliver runs the service and waits for its work to settle, and posted reads notification id 0.
 */
package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.util.Arrays;
import java.util.Collections;

/** Push messages, delivered to GCMIntentService as the push service sends them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void deliver(Intent intent) throws InterruptedException {
        // startCommand hands the intent to the service. The 200 ms sleep and GameHost.settle give
        // work it queued time to finish before the test reads results.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        Thread.sleep(200);
        GameHost.settle();
    }

    private static Intent message(String type, String key, String value) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.body", "Ваш ход");
        if (type != null) {
            intent.putExtra("type", type);
        }
        // A null key leaves the intent without a payload extra. A null type leaves it without a
        // type, which is how the missing-type case is built.
        return key == null ? intent : intent.putExtra(key, value);
    }

    private static Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under id 0. The stopped-case test relies on a
        // second message replacing the first under that same id.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void registrationHandsTheIdToTheCoreAndMarksPush() throws Exception {
        GameHost.start();
        // The registration_id reaches the core with 1 as the second argument. The registration
        // also sends a second setPrice(-3, push), besides the one from the start.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));

        assertEquals(Arrays.asList("setPushId(reg-1, 1)"), GameHost.callsOf("setPushId(reg-1"));
        assertEquals(Collections.nCopies(2, "setPrice(-3, push)"), GameHost.callsOf("setPrice(-3"));
    }

    @Test
    public void chatAndGameMessagesReloadWhileTheGameIsStarted() throws Exception {
        GameHost.start();
        deliver(message("chat", "fromid", "501"));
        deliver(message("game", "mid", "g-7"));

        assertEquals(Arrays.asList("reloadChat(501)"), GameHost.callsOf("reloadChat("));
        assertEquals(Arrays.asList("reloadGame(g-7)"), GameHost.callsOf("reloadGame("));
        assertNull(posted());
    }

    @Test
    public void otherOrMissingTypesAreDroppedWhileStarted() throws Exception {
        GameHost.start();
        // While started, a type other than chat or game, or no type at all, causes neither a
        // reload nor a notification.
        deliver(message("news", null, null));
        deliver(message(null, null, null));

        assertEquals(Collections.emptyList(), GameHost.callsOf("reload"));
        assertNull(posted());
    }

    @Test
    public void aMessageWhileStoppedPostsTheNotification() throws Exception {
        // The stop clears the started flag, so the chat message does not reload anything. It is
        // posted with the app name as title, the body as text, the picon icon and the raw chat
        // sound, and its intent opens Erudit.
        GameHost.start().pause().stop();
        deliver(message("chat", "fromid", "501"));

        Notification notification = posted();
        ShadowNotification shadow = shadowOf(notification);
        assertEquals("Эрудит", shadow.getContentTitle());
        assertEquals("Ваш ход", shadow.getContentText());
        assertEquals(R.drawable.picon, notification.getSmallIcon().getResId());
        assertEquals(Uri.parse("android.resource://ru.pelraro.games.android.Erudit/raw/chat"), notification.sound);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Erudit.class.getName(), open.getComponent().getClassName());
        assertEquals(Collections.emptyList(), GameHost.callsOf("reloadChat("));

        // A game message uses the raw push sound instead, and it replaces the notification under
        // id 0.
        deliver(message("game", "mid", "g-7"));
        assertEquals(Uri.parse("android.resource://ru.pelraro.games.android.Erudit/raw/push"), posted().sound);
    }

    @Test
    public void withoutTheStartedFlagOtherTypesUseTheDefaultSound() throws Exception {
        GameHost.start();
        // Removing the key, rather than setting it to 0, makes a message of an unknown type get
        // posted, with the system's default notification sound.
        RuntimeEnvironment.getApplication().getSharedPreferences("gcm_file", Context.MODE_PRIVATE).edit()
                .remove("started").commit();
        deliver(message("news", null, null));

        assertNotNull(posted());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted().sound);
    }
}
