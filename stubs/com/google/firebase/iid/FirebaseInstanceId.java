/* Stand-in for Firebase Instance ID (com.google.firebase.iid), a push service that can't be had
 * here: it answers, through play-services-tasks' real Task, a token that this install keeps. The
 * application context comes from FirebaseInitProvider, which the manifest declares. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Context context = FirebaseInitProvider.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        if (instance == null) {
            instance = new FirebaseInstanceId(context);
        }
        return instance;
    }

    /** The id and token of this install, made on first use and kept. */
    public Task<InstanceIdResult> getInstanceId() {
        final String id = kept("id", UUID.randomUUID().toString().replace("-", "").substring(0, 22));
        final String token = kept("token", id + ":" + UUID.randomUUID().toString().replace("-", ""));
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String kept(String key, String fresh) {
        String value = preferences.getString(key, null);
        if (value == null) {
            value = fresh;
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }
}
