package ru.pelraro.games.android.Erudit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void theGameStarts() throws Exception {
        Erudit erudit = GameHost.start().get();
        String dataDir = erudit.getApplicationInfo().dataDir;

        String initApp = GameHost.awaitCoreCall("initApp(");
        assertTrue(initApp, initApp.contains(", " + dataDir + ", " + dataDir + "/temp, ru, "));
        GameHost.awaitCoreCall("setDeviceName(");
        GameHost.awaitCoreCall("generateLogin(");
        GameHost.awaitCoreCall("setPrice(-3, push)");
        String pushId = GameHost.awaitCoreCall("setPushId(");
        assertTrue(pushId, pushId.endsWith(", 0)"));
    }
}
