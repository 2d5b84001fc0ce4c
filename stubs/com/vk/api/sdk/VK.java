/* Stand-in for the VK sign-in SDK (com.vk.api.sdk), which no package serves. login registers a
 * launcher on the activity that starts VK's login screen (absent here) for a result, and turns the
 * result Intent into VKAuthenticationResult: RESULT_OK with extras "access_token" and "user_id" is a
 * Success, anything else a Failed with extras "error_code" and "error". Only the called members. */
package com.vk.api.sdk;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public final class VK {

    private static VKAccessToken token;

    private VK() {
    }

    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
            final ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new VKAuthenticationResult.Contract(),
                new ActivityResultCallback<VKAuthenticationResult>() {
                    @Override
                    public void onActivityResult(VKAuthenticationResult result) {
                        if (result instanceof VKAuthenticationResult.Success) {
                            token = ((VKAuthenticationResult.Success) result).getToken();
                        }
                        callback.onActivityResult(result);
                    }
                });
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static void logout() {
        token = null;
    }
}
