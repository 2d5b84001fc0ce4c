package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Before
    public void pointSdkAtThisMachine() {
        Context context = RuntimeEnvironment.getApplication();
        // The SDK's host setting: nothing listens on this port, so nothing leaves the machine.
        context.getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("HOST", "127.0.0.1:9/").commit();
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

    @Test
    public void theGameStarts() throws Exception {
        Erudit erudit = Robolectric.buildActivity(Erudit.class).setup().get();
        String dataDir = erudit.getApplicationInfo().dataDir;

        String initApp = awaitCoreCall("initApp(");
        assertTrue(initApp, initApp.contains(", " + dataDir + ", " + dataDir + "/temp, ru, "));
        awaitCoreCall("setDeviceName(");
        awaitCoreCall("generateLogin(");
        awaitCoreCall("setPrice(-3, push)");
        String pushId = awaitCoreCall("setPushId(");
        assertTrue(pushId, pushId.endsWith(", 0)"));
    }
}
