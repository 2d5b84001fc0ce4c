/* Stand-in for the VK sign-in SDK (com.vk.api.sdk): the result of a login, read from the result
 * Intent of VK's login screen. */
package com.vk.api.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Collection;

public abstract class VKAuthenticationResult {

    /** Action of VK's login screen. */
    public static final String ACTION_LOGIN = "com.vk.api.sdk.action.LOGIN";

    public static final class Success extends VKAuthenticationResult {
        private final VKAccessToken token;

        public Success(VKAccessToken token) {
            this.token = token;
        }

        public VKAccessToken getToken() {
            return token;
        }
    }

    public static final class Failed extends VKAuthenticationResult {
        private final VKAuthException exception;

        public Failed(VKAuthException exception) {
            this.exception = exception;
        }

        public VKAuthException getException() {
            return exception;
        }
    }

    /** Why a login failed: the login page's error code, and a message. */
    public static final class VKAuthException extends RuntimeException {
        private final int webViewError;

        public VKAuthException(int webViewError, String message) {
            super(message);
            this.webViewError = webViewError;
        }

        public int getWebViewError() {
            return webViewError;
        }
    }

    /** Starts the login screen with the scope names, and reads its answer. */
    public static final class Contract extends ActivityResultContract<Collection<VKScope>, VKAuthenticationResult> {
        @Override
        public Intent createIntent(Context context, Collection<VKScope> scopes) {
            // Unlike the VK SDK, which opens the VK app or its own web login, this asks for
            // ACTION_LOGIN, whose screen is absent here, with lower-cased scope names in a
            // "scopes" extra.
            ArrayList<String> names = new ArrayList<>();
            for (VKScope scope : scopes) {
                names.add(scope.name().toLowerCase());
            }
            return new Intent(ACTION_LOGIN).putStringArrayListExtra("scopes", names);
        }

        @Override
        public VKAuthenticationResult parseResult(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                return new Success(new VKAccessToken(data.getStringExtra("access_token"),
                        data.getLongExtra("user_id", 0)));
            }
            int code = data != null ? data.getIntExtra("error_code", 0) : 0;
            String message = data != null && data.hasExtra("error") ? data.getStringExtra("error") : "canceled";
            return new Failed(new VKAuthException(code, message));
        }
    }
}
