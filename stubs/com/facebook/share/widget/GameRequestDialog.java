/* Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here. A login
 * or game request starts the Facebook screen (absent here) for a result; CallbackManager turns the
 * result Intent into the callback: RESULT_OK with extra "access_token" a success, an "error" extra an
 * error, RESULT_CANCELED a cancel. Only the members the game calls. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public final class GameRequestDialog {

    public static final int REQUEST_CODE = 64213;
    public static final String ACTION_GAME_REQUEST = "com.facebook.action.GAME_REQUEST";
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST).putExtra("message", content.getMessage())
                .putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
