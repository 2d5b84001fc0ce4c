package ru.pelraro.games.android.Erudit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the game in its host, Robolectric, through create, start and
 * resume, with the SDK pointed at its stand-in backend on this machine, and prints what the native
 * core's stand-in received. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        GameHost.start();
        GameHost.awaitCoreCall("setPushId(");
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== The game started; its core received:");
        for (String call : GameHost.coreCalls()) {
            System.out.println("EruditLib: " + call);
        }
    }
}
