/* Stand-in for the Odnoklassniki (OK) sign-in SDK (ru.ok.android.sdk), a sign-in service that is
 * not rebuilt here. requestAuthorization and performAppSuggest start the OK screen (absent here) for a
 * result; the result Intent turns into the listener calls: RESULT_OK with extras "access_token" and
 * "session_secret_key" (or, for a suggestion, "result" JSON) is a success, an "error" extra an error,
 * RESULT_CANCELED a cancel. Only the members the game calls. */
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {

    public static final int OK_AUTH_REQUEST_CODE = 22890;
    public static final int OK_VIRAL_REQUEST_CODE = 22891;
    public static final String ACTION_AUTH = "ru.ok.android.sdk.action.AUTH";
    public static final String ACTION_APP_SUGGEST = "ru.ok.android.sdk.action.APP_SUGGEST";

    private static final String PREFERENCES = "oksdkprefs";
    private static final String CANCELED = "Авторизация была отменена";
    private static Odnoklassniki instance;

    private final SharedPreferences preferences;
    private final String appId;
    private final String appKey;

    public Odnoklassniki(Context context, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        instance = this;
    }

    public static Odnoklassniki getInstance() {
        return instance;
    }

    /** A success with the kept token, or an error when this install has none. */
    public void checkValidTokens(OkListener listener) {
        // Unlike the OK SDK, which checks the kept token with the OK server, this only reads
        // preferences: any stored token succeeds, with an empty secret when none is stored.
        String token = preferences.getString("access_token", null);
        if (token == null) {
            listener.onError("no valid token");
            return;
        }
        try {
            listener.onSuccess(new JSONObject().put("access_token", token)
                    .put("session_secret_key", preferences.getString("session_secret_key", "")));
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        // Unlike the OK SDK, which opens its own authorization screen through the OK app or a web
        // page, this sends ACTION_AUTH, whose screen is absent here, with the app id, key,
        // redirect URI and scopes as extras.
        Intent intent = new Intent(ACTION_AUTH).putExtra("client_id", appId).putExtra("application_key", appKey)
                .putExtra("redirect_uri", redirectUri).putExtra("auth_type", authType.name())
                .putStringArrayListExtra("scopes", new ArrayList<>(Arrays.asList(scopes)));
        activity.startActivityForResult(intent, OK_AUTH_REQUEST_CODE);
    }

    public void performAppSuggest(Activity activity, HashMap<String, String> args) {
        Intent intent = new Intent(ACTION_APP_SUGGEST).putExtra("client_id", appId);
        for (Map.Entry<String, String> arg : args.entrySet()) {
            intent.putExtra(arg.getKey(), arg.getValue());
        }
        activity.startActivityForResult(intent, OK_VIRAL_REQUEST_CODE);
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OK_AUTH_REQUEST_CODE;
    }

    public boolean isActivityRequestViral(int requestCode) {
        return requestCode == OK_VIRAL_REQUEST_CODE;
    }

    public void onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            if (listener instanceof OkAuthListener) {
                ((OkAuthListener) listener).onCancel(CANCELED);
            } else {
                listener.onError(CANCELED);
            }
            return;
        }
        if (data.hasExtra("error")) {
            listener.onError(data.getStringExtra("error"));
            return;
        }
        try {
            JSONObject json = new JSONObject();
            String token = data.getStringExtra("access_token");
            String secret = data.getStringExtra("session_secret_key");
            if (token != null) {
                json.put("access_token", token);
                preferences.edit().putString("access_token", token).apply();
            }
            if (secret != null) {
                json.put("session_secret_key", secret);
                preferences.edit().putString("session_secret_key", secret).apply();
            }
            listener.onSuccess(json);
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }

    public void onActivityResultResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onError("suggest canceled");
            return;
        }
        if (data.hasExtra("error")) {
            listener.onError(data.getStringExtra("error"));
            return;
        }
        try {
            String result = data.getStringExtra("result");
            listener.onSuccess(new JSONObject(result != null ? result : "{}"));
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }
}
