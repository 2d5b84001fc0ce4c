package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    static class Delegate implements MRGSServerData.MRGSServerDataDelegate {
        volatile MRGSMap serverData;
        volatile Thread thread;

        @Override
        public void loadServerDataDidFinished(MRGSMap data) {
            serverData = data;
            thread = Thread.currentThread();
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap data) {
        }
    }

    @Test
    public void firstStartOpensASessionAndLoadsServerData() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Delegate delegate = new Delegate();
        MRGService.service(app, delegate, "app-1", "secret-1");
        String userId = MRGSUsers.instance().registerNewUserInSlot(1);
        MRGSUsers.instance().authorizationUserWithId(userId);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);

        List<MRGSMap> run = Backend.await("applicationRun");
        assertNotNull(run);
        Backend.await("ServerData");
        long end = System.currentTimeMillis() + 10000;
        while (delegate.serverData == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ServerData", delegate.serverData.get("action"));
        assertEquals(Thread.currentThread(), delegate.thread);
    }
}
