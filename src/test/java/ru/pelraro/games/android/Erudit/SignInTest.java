/*
 * Checks the sign-in flows that the core starts through EruditService. Each one starts another
 * activity, and the test plays that activity's part by answering the started intent with a result
 * code and extras through the shadow. It then reads the resulting core calls. openVk, openOk,
 * openFb, the two invites and the EruditWebView pages for the mail login and the captcha are
 * covered. The pages are built from the intent the activity started and driven by calling their
 * WebViewClient's onPageFinished.
 */
package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

/** Sign-in with VK, OK and Facebook, the invites, and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Erudit erudit;
    /**
     * The activity's shadow records the intents the activity starts and lets a test deliver their
     * results back to it.
     */
    private ShadowActivity host;

    @Before
    public void startGame() {
        erudit = GameHost.start().get();
        host = shadowOf(erudit);
    }

    /** The host's part: the service's screen answers the request it was started for. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next unread started intent, so it must follow each open call once.
        // receiveResult then delivers the result to the activity as if that screen had finished.
        Intent request = host.getNextStartedActivity();
        host.receiveResult(request, resultCode, data);
        return request;
    }

    @Test
    public void vkLoginEndsInTokenAndUserOrCancel() throws Exception {
        EruditService.openVk();
        // The request asks for five scopes. An OK result with access_token and user_id reaches the
        // core as onVkOpen with both values, and a cancelled one becomes onCancel().
        Intent request = answer(Activity.RESULT_OK,
                new Intent().putExtra("access_token", "vk-token").putExtra("user_id", 1234L));
        assertEquals(Arrays.asList("friends", "wall", "photos", "messages", "offline"),
                request.getStringArrayListExtra("scopes"));
        assertEquals(Arrays.asList("onVkOpen(vk-token, 1234)"), GameHost.callsOf("onVkOpen("));

        EruditService.openVk();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(1, GameHost.callsOf("onCancel()").size());
    }

    /**
     * Counts the "no valid token" messages logged under the tag "OK:". A start logs one when no
     * token is kept, so the count shows whether a later start found one.
     */
    private static int okTokenErrors() {
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OK:")) {
            errors += "no valid token".equals(item.msg) ? 1 : 0;
        }
        return errors;
    }

    @Test
    public void okLoginEndsInTokenAndSecretAndKeepsTheToken() throws Exception {
        assertEquals("the start checks the tokens, and none is kept yet", 1, okTokenErrors());
        EruditService.openOk();
        Intent request = answer(Activity.RESULT_OK,
                new Intent().putExtra("access_token", "ok-token").putExtra("session_secret_key", "secret"));
        assertEquals(Erudit.OK_REDIRECT_URL, request.getStringExtra("redirect_uri"));
        assertEquals(Arrays.asList("onOkOpen(ok-token, secret)"), GameHost.callsOf("onOkOpen("));

        // The second start logs no new error, so the count stays 1, showing that the token from
        // the result was stored.
        GameHost.start();
        assertEquals("the next start finds the kept token", 1, okTokenErrors());
    }

    @Test
    public void okLoginCancelsOnMissingKeyDeniedOrCancelAndReportsOtherErrors() throws Exception {
        EruditService.openOk();
        // Three of these answers end in onCancel(): a token without session_secret_key, the
        // access_denied error, and RESULT_CANCELED. Any other error text goes to onOkError, and
        // none of the four reaches onOkOpen.
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "ok-token"));
        EruditService.openOk();
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        EruditService.openOk();
        answer(Activity.RESULT_CANCELED, null);
        EruditService.openOk();
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));

        assertEquals(3, GameHost.callsOf("onCancel()").size());
        assertEquals(Arrays.asList("onOkError(network down)"), GameHost.callsOf("onOkError("));
        assertEquals(Collections.emptyList(), GameHost.callsOf("onOkOpen("));
    }

    @Test
    public void facebookLoginEndsInTokenCancelOrError() throws Exception {
        EruditService.openFb();
        // The request asks for two permissions. A token becomes onFbOpen, a cancel becomes
        // onCancel(), and an error extra becomes onFbError with its text.
        Intent request = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        assertEquals(Arrays.asList("public_profile", "user_friends"), request.getStringArrayListExtra("permissions"));
        EruditService.openFb();
        answer(Activity.RESULT_CANCELED, null);
        EruditService.openFb();
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "blocked"));

        assertEquals(Arrays.asList("onFbOpen(fb-token)"), GameHost.callsOf("onFbOpen("));
        assertEquals(1, GameHost.callsOf("onCancel()").size());
        assertEquals(Arrays.asList("onFbError(blocked)"), GameHost.callsOf("onFbError("));
    }

    @Test
    public void invitesCarryTheLinkWithTheId() throws Exception {
        // The invite link ending in ?p= and the id is put into st.comment. The result extra
        // reaches the core unchanged through onOkListener.
        EruditService.inviteOk(77);
        Intent suggest = answer(Activity.RESULT_OK, new Intent().putExtra("result", "{\"sent\":1}"));
        assertTrue(suggest.getStringExtra("st.comment").endsWith("?p=77"));
        assertEquals(Arrays.asList("onOkListener({\"sent\":1})"), GameHost.callsOf("onOkListener("));

        EruditService.inviteFb("100500", 78);
        // inviteFb is not answered here; only its request is checked, for the recipient list and
        // for the link with the id at the end of the message.
        Intent request = host.getNextStartedActivity();
        assertEquals(Arrays.asList("100500"), request.getStringArrayListExtra("to"));
        assertTrue(request.getStringExtra("message").endsWith("?p=78"));
    }

    private static WebView webView(Activity page) {
        // The page's WebView is taken to be the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ActivityController<EruditWebView> openPage() {
        // The page is built from the intent the activity just started, so it gets the URL and
        // extras the service put there. setup runs it through create, start and resume.
        return Robolectric.buildActivity(EruditWebView.class, host.getNextStartedActivity()).setup();
    }

    private static void finishPage(ActivityController<? extends Activity> page, String url) {
        WebView view = webView(page.get());
        // Calling the WebViewClient directly lets the test choose which URL the page has just
        // finished loading.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void mailLoginPageSendsTheTokensFromTheFragment() throws Exception {
        EruditService.openMm();
        ActivityController<EruditWebView> page = openPage();
        String success = "http://connect.pelraro.ru/oauth/success.html#access_token=a1&refresh_token=r1&x_mailru_vid=7";
        // A fragment with access_token, refresh_token and x_mailru_vid finishes the page and sends
        // onMmOpen(a1, r1, 7). EruditeWebView, started with no intent, gives the second identical
        // call on the same URL, and neither page sends onCancel().
        finishPage(page, success);
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        ActivityController<EruditeWebView> loginPage = Robolectric.buildActivity(EruditeWebView.class).setup();
        finishPage(loginPage, success);
        loginPage.pause().stop().destroy();

        assertEquals(Arrays.asList("onMmOpen(a1, r1, 7)", "onMmOpen(a1, r1, 7)"), GameHost.callsOf("onMmOpen("));
        assertEquals(Collections.emptyList(), GameHost.callsOf("onCancel()"));
    }

    @Test
    public void mailLoginPageLeftWithoutAllTokensIsACancel() throws Exception {
        EruditService.openMm();
        ActivityController<EruditWebView> page = openPage();
        // Without refresh_token the page reports no login, and destroying it then sends onCancel()
        // once.
        finishPage(page, "http://connect.pelraro.ru/oauth/success.html#access_token=a1&x_mailru_vid=7");
        page.pause().stop().destroy();

        assertEquals(Collections.emptyList(), GameHost.callsOf("onMmOpen("));
        assertEquals(1, GameHost.callsOf("onCancel()").size());
    }

    @Test
    public void captchaPageSendsTheMessageOnTheExitMarker() throws Exception {
        EruditService.openVkCaptcha("https://vk.example/captcha", "текст", "sid9");
        ActivityController<EruditWebView> page = openPage();
        // An intermediate captcha URL sends nothing. Only the blank.html URL finishes the page and
        // sends the text and sid that were given to openVkCaptcha.
        finishPage(page, "https://vk.example/captcha?step=2");
        assertEquals(Collections.emptyList(), GameHost.callsOf("onVkMessage("));
        finishPage(page, "https://vk.example/blank.html#success=1");

        assertTrue(page.get().isFinishing());
        assertEquals(Arrays.asList("onVkMessage(текст, sid9)"), GameHost.callsOf("onVkMessage("));
    }
}
