/*
 * Drives the Erudit activity through Robolectric's ActivityController and checks what reaches the
 * native core and the "started" preference. Each test starts the game with GameHost.start. It then
 * reads the core calls that GameHost.callsOf returns for a prefix, the intents recorded on the
 * activity's shadow, or the "gcm_file" preferences. Besides stop and restart, it covers the back
 * press and the static EruditService entry points: rateMe, openLink, getDate, getHeight,
 * isInternet and hideKeyboard. These act on the activity GameHost started.
 */
package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The activity's lifecycle, the back button and the small entry points of EruditService. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * Returns -1 when the key was never written, so a test can tell an unset flag apart from one
     * the activity cleared to 0.
     */
    private static int started(Erudit erudit) {
        SharedPreferences prefs = erudit.getSharedPreferences("gcm_file", Context.MODE_PRIVATE);
        return prefs.getInt("started", -1);
    }

    @Test
    public void startStopAndRestartTellTheCore() throws Exception {
        // Right after GameHost.start the flag is already 1, yet login() has not been called. The
        // first start does not log in; only a restart after a stop does, as the later steps show.
        ActivityController<Erudit> game = GameHost.start();
        Erudit erudit = game.get();
        assertEquals(1, started(erudit));
        assertEquals(0, GameHost.callsOf("login()").size());

        // A stop clears the flag to 0 and sends onKeyboardClose() and logout() to the core once
        // each. It also leaves the view both paused and stopped.
        game.pause().stop();
        assertEquals(0, started(erudit));
        assertEquals(1, GameHost.callsOf("onKeyboardClose()").size());
        assertEquals(1, GameHost.callsOf("logout()").size());
        assertTrue(erudit.mView.isPaused() && erudit.mView.isStopped());

        // The restart sets the flag back to 1 and is what produces the first login() call.
        game.restart().resume();
        assertEquals(1, started(erudit));
        assertEquals(1, GameHost.callsOf("login()").size());

        game.pause().stop();
        // A link opened while the activity is stopped makes the next restart skip login, so the
        // count stays at 1 rather than 2.
        EruditService.openLink("https://game.example/?a=1", 0);
        game.restart().resume();
        assertEquals("a link clears bStart, so no second login", 1, GameHost.callsOf("login()").size());

        // After destroy the activity has dropped its view, so mView is null.
        game.pause().stop().destroy();
        assertTrue(erudit.mView == null);
    }

    @Test
    public void backClosesTheActivityWhenTheCoreTakesNoBackPress() throws Exception {
        Erudit erudit = GameHost.start().get();
        // The press is forwarded once to the core's pressBackButton(). Because the core does not
        // take it, the activity then finishes itself.
        erudit.onBackPressed();

        assertEquals(1, GameHost.callsOf("pressBackButton()").size());
        assertTrue(erudit.isFinishing());
    }

    @Test
    public void rateMeOpensTheStoreAppOrElseTheWebStore() {
        Erudit erudit = GameHost.start().get();
        ShadowActivity activity = shadowOf(erudit);
        // By default the host does not check that an intent can be resolved, so the market: URI of
        // the first rateMe is recorded as started.
        EruditService.rateMe();
        assertEquals(Uri.parse("market://details?id=ru.pelraro.games.android.Erudit"),
                activity.getNextStartedActivity().getData());

        // Once checkActivities(true) is on, an intent that nothing resolves throws
        // ActivityNotFoundException. Registering a resolver only for the http store page therefore
        // makes the second rateMe fall back to that page.
        shadowOf(erudit.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(erudit.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=ru.pelraro.games.android.Erudit")), browser);
        EruditService.rateMe();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=ru.pelraro.games.android.Erudit"),
                activity.getNextStartedActivity().getData());
    }

    @Test
    public void openLinkAppendsTheDeviceOnlyForIdOne() {
        Erudit erudit = GameHost.start().get();
        // With id 1, device, ver and flags parameters built from mDeviceName, mVersion and
        // mAndroidVersion are appended with '&', because the link already has a query. With id 0
        // the URL is opened unchanged.
        EruditService.openLink("https://game.example/?p=5", 1);
        Intent withDevice = shadowOf(erudit).getNextStartedActivity();
        EruditService.openLink("https://game.example/?p=5", 0);
        Intent plain = shadowOf(erudit).getNextStartedActivity();

        assertEquals("https://game.example/?p=5&device=" + erudit.mDeviceName + "&ver=and-" + erudit.mVersion
                + "&flags=android-" + erudit.mAndroidVersion, withDevice.getDataString());
        assertEquals("https://game.example/?p=5", plain.getDataString());
    }

    @Test
    public void queriesAnswerAsTheirCommentsSay() {
        Erudit erudit = GameHost.start().get();
        // getDate takes seconds, hence the division of the millisecond clock by 1000. The same
        // prefix is expected now and an hour ahead, while three days back only needs a non-empty
        // text.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(EruditService.getDate(now).startsWith("только что, "));
        assertTrue("a future time is just now", EruditService.getDate(now + 3600).startsWith("только что, "));
        assertTrue(EruditService.getDate(now - 3 * 24 * 3600).length() > 0);
        assertTrue(EruditService.getHeight() > 0);

        // With the host's default connectivity isInternet answers 1. Clearing the network info for
        // both the wifi and mobile types makes it answer 0.
        assertEquals(1, EruditService.isInternet());
        ConnectivityManager cm = (ConnectivityManager) erudit.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(0, EruditService.isInternet());
    }

    @Test
    public void hideKeyboardWithoutAFieldDoesNothing() {
        Erudit erudit = GameHost.start().get();
        // No showKeyboard came first, so there is no text_field. hideKeyboard has to cope with the
        // null field and leave it null.
        EruditService.hideKeyboard();
        assertNull(erudit.text_field);
    }
}
