/* Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here. A login
 * or game request starts the Facebook screen (absent here) for a result; CallbackManager turns the
 * result Intent into the callback: RESULT_OK with extra "access_token" a success, an "error" extra an
 * error, RESULT_CANCELED a cancel. Only the members the game calls. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The stand-in has nothing to set up. */
    public static void sdkInitialize(Context context) {
    }
}
