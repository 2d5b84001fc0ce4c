/*
 * Robolectric tests that drive the SDK's support and feedback screens through their views, dialogs
 * and callbacks. Before each test, startService starts the service with a push sender id, builds a
 * bare game activity and passes it to MRGService.onStart. The feedback test fills the form fields
 * that find collects. The support tests load the signed page in a WebView, drive its JavaScript
 * bridge and the upload activity, and capture that activity's results with recordUploads. Other
 * tests cover the storage-permission paths, the ticket check against URLs on the test backend, and
 * re-registration on an instance-id refresh.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.mrgservice.utils.PermissionUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The support screens, the feedback form and the instance-id service. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Gives access to the local backend; its host builds the ticket notify URLs.
     */
    private MRGSBackendStandIn backend;
    private Activity game;

    @Before
    public void startService() throws Exception {
        Bundle options = new Bundle();
        options.putString("pushNotifications", "sender-1");
        // The sender id sender-1 is the value the token-refresh test later expects in the REGISTER
        // intent.
        backend = Backend.startService(new MRGServiceTest.Delegate(), options);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Activities and dialogs opened below are read from this activity's shadow.
        MRGService.instance().onStart(game);
    }

    /**
     * Walks depth-first, adding the root before its children and the children in index order, so
     * the list follows layout order. The feedback test relies on this to take email, subject and
     * body as items 0, 1 and 2.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void theFeedbackFormSendsByMailOnlyWithAValidAddress() {
        MRGSSendFeedbackActivity opener = MRGSSendFeedbackActivity.create();
        opener.setFeedBackEmailNotValid("Проверьте адрес");
        // Opening with true asks for the subject field, which shows up as the isShowSubj extra
        // checked below.
        opener.open(true);
        Intent form = shadowOf(game).getNextStartedActivity();
        assertTrue(form.getBooleanExtra("isShowSubj", false));
        // The form activity is built from the captured intent so it sees the same extras.
        Activity feedback = Robolectric.buildActivity(MRGSSendFeedbackActivity.class, form).setup().get();
        List<EditText> fields = find(feedback.getWindow().getDecorView(), EditText.class);
        assertEquals("email, subject and body", 3, fields.size());

        fields.get(0).setText("not an address");
        // Clicking the view with id 2 submits the form. With a malformed address it only shows the
        // configured toast, and the activity stays open.
        feedback.findViewById(2).performClick();
        assertEquals("Проверьте адрес", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        fields.get(0).setText("player@example.org");
        fields.get(1).setText("Вопрос");
        fields.get(2).setText("Не приходят монеты");
        feedback.findViewById(2).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is URL-encoded in the mailto URI, so @ becomes %40.
        assertEquals("mailto:player%40example.org", mail.getDataString());
        assertEquals("Вопрос", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Не приходят монеты", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A send with a valid address finishes the form.
        assertTrue(feedback.isFinishing());
    }

    /**
     * Shows the dialog, takes its first WebView and polls with Backend.until until some URL has
     * been loaded.
     */
    private WebView supportPage(MRGSMyComSupportDialog dialog) throws InterruptedException {
        dialog.show();
        WebView view = find(dialog.getWindow().getDecorView(), WebView.class).get(0);
        Backend.until("the support page", () -> shadowOf(view).getLastLoadedUrl() != null);
        return view;
    }

    @Test
    public void theSupportPageIsSignedForTheUserAndItsBridgeWorks() throws Exception {
        MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(game, "support-secret");
        dialog.setRequestRationalDialogParams("Файлы", "Нужен доступ к файлам");
        WebView view = supportPage(dialog);
        Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
        String user = MRGSUsers.instance().getCurrentUserId();
        assertEquals("app-1", page.getQueryParameter("project_id"));
        assertEquals(user, page.getQueryParameter("user_id"));
        // The signature is the MD5 of 1, the app id, the user id and the secret joined in that
        // order; for user u the hashed text is 1app-1usupport-secret.
        assertEquals(MRGS.md5("1" + "app-1" + user + "support-secret"), page.getQueryParameter("sig"));

        MRGSMyComSupportDialog.MRGSJavaScript bridge =
                (MRGSMyComSupportDialog.MRGSJavaScript) shadowOf(view).getJavascriptInterface("MRGS");
        bridge.startUpload();
        // The bridge's effects show only after the main looper runs its posted work, so the looper
        // is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.addFileBtnOnClick()", shadowOf(view).getLastLoadedUrl());
        // startUpload both calls the page's add-file handler and starts the upload activity,
        // passing the rationale text as dialogText.
        Intent upload = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSMyComSupportUtilActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("Нужен доступ к файлам", upload.getStringExtra("dialogText"));

        // The upload result comes in through the static responseCallback. The md5name of the first
        // file is passed to addFile with error 0.
        MRGSMyComSupportUtilActivity.responseCallback.onUploadFinished("{\"file\":[{\"md5name\":\"abc.png\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.addFile('abc.png', '0')", shadowOf(view).getLastLoadedUrl());
        // A response that is not JSON makes addFile receive an empty name and error 777.
        MRGSMyComSupportUtilActivity.responseCallback.onUploadFinished("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.addFile('', '777')", shadowOf(view).getLastLoadedUrl());

        // With checkActivities on, starting an intent that no app resolves throws
        // ActivityNotFoundException. The client must still return true for such a link, so the
        // WebView does not load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("a link that no app opens is dropped",
                shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tg://resolve?domain=support"));
    }

    /**
     * Replaces the static responseCallback with one that records start and finished events. They
     * go into a synchronized list because Backend.until polls it while the callback may add to it.
     * The callback is static, so the last test to set it owns it.
     */
    private List<String> recordUploads() {
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
            public void onUploadFinished(String response) {
                answers.add("finished " + response);
            }

            public void onUploadStart() {
                answers.add("start");
            }
        };
        return answers;
    }

    @Test
    public void thePickedFileIsUploadedAndItsNameAnswered() throws Exception {
        List<String> answers = recordUploads();
        // With the permission already granted, the activity skips the request and starts the file
        // picker at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity util = Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class).setup().get();
        Intent pick = shadowOf(util).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The picked file holds abc, so the answered name is the MD5 of that content plus the
        // file's .txt extension.
        File file = File.createTempFile("screen", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        shadowOf(util).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits for both events: start, then finished.
        Backend.until("the upload", () -> answers.size() == 2);

        assertEquals("start", answers.get(0));
        assertEquals("finished {\"file\":[{\"md5name\":\"" + MRGS.md5("abc") + ".txt\",\"error\":\"0\"}]}",
                answers.get(1));
        assertTrue(util.isFinishing());
    }

    @Test
    public void aPermissionRefusedForGoodOffersTheSettings() throws Exception {
        List<String> answers = recordUploads();
        // The extras carry the texts for the settings dialog and for the toast shown after a
        // refusal.
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), MRGSMyComSupportUtilActivity.class)
                .putExtra("settingsDialogHeader", "Нет доступа").putExtra("settingsDialogText", "Откройте настройки")
                .putExtra("settingsDialogToast", "Разрешите доступ к файлам");
        ActivityController<MRGSMyComSupportUtilActivity> controller =
                Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, extras).setup();
        MRGSMyComSupportUtilActivity util = controller.get();
        // Without a grant, the activity asks for READ_EXTERNAL_STORAGE as soon as it is created.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(util).getLastRequestedPermission().requestedPermissions[0]);

        // A denial for request code 1, with no rationale flagged, leads to the settings dialog
        // titled by settingsDialogHeader.
        util.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Нет доступа", shadowOf(settings).getTitle().toString());
        // Confirming opens the app's details settings screen and shows settingsDialogToast.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(util).getNextStartedActivity().getAction());
        assertEquals("Разрешите доступ к файлам", ShadowToast.getTextOfLatestToast());
        // The refusal ends the upload: the callback gets a single finished event with a null
        // response and no start event.
        assertEquals(Collections.singletonList("finished null"), answers);
    }

    @Test
    public void aPermissionRevokedInSettingsForAnOldTargetIsAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted, but its app-op is set to ignored. With targetSdkVersion
        // forced to 22 below, the activity must still ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // targetSdkVersion is a private static field of PermissionUtils, set to 22 through
        // reflection. The finally block writes 0 back whether or not the assertion passes.
        java.lang.reflect.Field target = PermissionUtils.class.getDeclaredField("targetSdkVersion");
        target.setAccessible(true);
        target.set(null, 22);
        try {
            MRGSMyComSupportUtilActivity util =
                    Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class).setup().get();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(util).getLastRequestedPermission().requestedPermissions[0]);
        } finally {
            target.set(null, 0);
        }
    }

    @Test
    public void aRationaleIsShownBeforeAskingAgain() {
        recordUploads();
        Application app = RuntimeEnvironment.getApplication();
        // When a rationale is called for, the activity shows dialogText in a dialog and requests
        // nothing until the dialog is confirmed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        Intent extras = new Intent(app, MRGSMyComSupportUtilActivity.class).putExtra("dialogHeader", "Файлы")
                .putExtra("dialogText", "Нужен доступ к файлам");
        MRGSMyComSupportUtilActivity util =
                Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, extras).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Нужен доступ к файлам", shadowOf(rationale).getMessage().toString());
        assertNull(shadowOf(util).getLastRequestedPermission());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request is made only after the positive button's click has run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(util).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void ticketsAreCheckedAtTheSavedNotifyAddress() throws Exception {
        Boolean[] answer = new Boolean[1];
        // The answer is kept in a one-element array so the lambda can set it; null means no answer
        // yet.
        MRGSMyComSupport.setTicketListener(has -> answer[0] = has);
        String user = MRGSUsers.instance().getCurrentUserId();
        // The saved info pairs the user with a notify URL on the test backend. Its support/notify
        // path answers that tickets exist, and support/none answers that none do.
        MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info(user, "https://" + backend.host() + "support/notify"));
        MRGSMyComSupport.checkTickets(game);
        Backend.until("the ticket answer", () -> answer[0] != null);
        assertTrue(answer[0]);

        answer[0] = null;
        MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info(user, "https://" + backend.host() + "support/none"));
        MRGSMyComSupport.checkTicketsWithDelay(game, 10);
        // The delayed check waits 10 ms, so the main looper's clock is moved forward that far
        // before the test waits for the answer.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        Backend.until("the ticket answer", () -> answer[0] != null);
        assertFalse(answer[0]);

        answer[0] = null;
        // After logout there is no current user, and the check must not answer. The test sleeps
        // 300 ms and drains the looper to give any answer a chance to arrive before asserting it
        // is still null.
        MRGSUsers.instance().logoutCurrentUser();
        MRGSMyComSupport.checkTickets(game);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no user, no check", answer[0]);
    }

    @Test
    public void aTokenRefreshRegistersAgainForTheSenderId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting the listener service with the instance-id action acts as a token refresh. It
        // must start a c2dm REGISTER service intent carrying the sender id set in startService.
        Robolectric.buildService(MRGSInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender-1", register.getStringExtra("sender"));

        Bundle options = new Bundle();
        // Restarting the service with an empty pushNotifications sender means the next refresh
        // starts no service.
        options.putString("pushNotifications", "");
        MRGService.service(app, new MRGServiceTest.Delegate(), "app-1", "secret-1", options);
        Robolectric.buildService(MRGSInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
