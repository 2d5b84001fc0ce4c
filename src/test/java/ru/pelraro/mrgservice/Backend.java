package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The SDK started against its stand-in backend on this machine. */
public final class Backend {

    public static MRGSBackendStandIn backend;

    private Backend() {
    }

    /** A fresh backend with the SDK's host setting pointed at it. */
    public static MRGSBackendStandIn start() throws IOException {
        restartDeadTransfer();
        if (backend != null) {
            backend.stop();
        }
        backend = MRGSBackendStandIn.start();
        MRGSBackendStandIn.trustIt();
        RuntimeEnvironment.getApplication().getSharedPreferences("HOST_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("HOST", backend.host()).putBoolean("SSL", true).commit();
        return backend;
    }

    /**
     * The host resets its connectivity shadow after each test, from the test's thread and without a
     * lock, while the SDK's transfer thread, which outlives the test, may be reading it: the
     * thread can then die of an ArrayIndexOutOfBoundsException from inside the host. A dead one is
     * let go here, so that the next start of the SDK starts another, as a new process would.
     */
    private static void restartDeadTransfer() {
        try {
            java.lang.reflect.Field field = MRGSTransferManager.class.getDeclaredField("_thread");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(null);
            if (thread != null && !thread.isAlive()) {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the SDK, with a user logged in, against a fresh backend. */
    static MRGSBackendStandIn startService(MRGSServerData.MRGSServerDataDelegate delegate, Bundle options)
            throws IOException {
        start();
        MRGService.service(RuntimeEnvironment.getApplication(), delegate, "app-1", "secret-1", options);
        MRGSUsers.instance().setUsersInfo(new MRGSMap()); // the users of an earlier test are not this one's
        String userId = MRGSUsers.instance().registerNewUserInSlot(1);
        MRGSUsers.instance().authorizationUserWithId(userId);
        return backend;
    }

    /** Runs the main looper until the condition holds. */
    static void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The requests of the action that reached the backend, waiting for at least one. */
    static List<MRGSMap> await(String action) throws InterruptedException {
        return await(action, 1);
    }

    /** The requests of the action that reached the backend, waiting for at least count. */
    static List<MRGSMap> await(String action, int count) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<MRGSMap> found = new ArrayList<>();
            for (MRGSMap request : backend.requests()) {
                if (action.equals(((MRGSMap) request.get("GET")).get("action"))) {
                    found.add(request);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(20);
        }
        assertTrue("no " + action + " request reached the backend; it got " + backend.requests(), false);
        return null;
    }
}
