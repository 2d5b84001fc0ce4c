package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.Backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the game in its host and reads what reached the core's stand-in. */
final class GameHost {

    private GameHost() {
    }

    /** Starts the game, with the SDK pointed at a fresh stand-in backend. */
    static ActivityController<Erudit> start() {
        try {
            Backend.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(Erudit.class).setup();
    }

    static List<String> coreCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EruditLib.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Runs the main looper until the core has received a call starting with prefix. */
    static String awaitCoreCall(String prefix) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : coreCalls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the core got no " + prefix + " call; it got " + coreCalls());
    }

    /** Lets the main looper and the view's queue run everything handed to them so far. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            Erudit.Instance().mView.queueEvent(done::countDown);
            assertTrue("the view's queue is stuck", done.await(10, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core calls, after settling, that start with prefix. */
    static List<String> callsOf(String prefix) throws InterruptedException {
        settle();
        List<String> calls = new ArrayList<>();
        for (String call : coreCalls()) {
            if (call.startsWith(prefix)) {
                calls.add(call);
            }
        }
        return Collections.unmodifiableList(calls);
    }
}
