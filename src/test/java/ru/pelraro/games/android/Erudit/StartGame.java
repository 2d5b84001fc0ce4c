package ru.pelraro.games.android.Erudit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the game in its host, Robolectric, through create, start and
 * resume, and prints what the native core's stand-in received. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("HOST", "127.0.0.1:9/").commit();
        Robolectric.buildActivity(Erudit.class).setup();
        GameStartTest.awaitCoreCall("setPushId(");
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== The game started; its core received:");
        for (String call : GameStartTest.coreCalls()) {
            System.out.println("EruditLib: " + call);
        }
    }
}
