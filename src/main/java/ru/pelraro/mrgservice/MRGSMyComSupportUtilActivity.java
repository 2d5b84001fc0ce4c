package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Picks a file for the support page and uploads it; the support dialog hears of the upload
 * through responseCallback.
 */
public class MRGSMyComSupportUtilActivity extends Activity {

    /** Answers of an upload, in the order onUploadStart, then onUploadFinished(JSON or null). */
    interface OnUploadResponseCallback {
        void onUploadFinished(String response);

        void onUploadStart();
    }

    static OnUploadResponseCallback responseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
