/* Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here. A login
 * or game request starts the Facebook screen (absent here) for a result; CallbackManager turns the
 * result Intent into the callback: RESULT_OK with extra "access_token" a success, an "error" extra an
 * error, RESULT_CANCELED a cancel. Only the members the game calls. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {

    /** Turns the result of one request code into its callback. */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** True when the request code is one of Facebook's, whose callback got the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
