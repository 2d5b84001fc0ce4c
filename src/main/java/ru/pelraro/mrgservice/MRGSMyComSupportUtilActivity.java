/*
 * Runs one short-lived flow: get the read permission, pick a file, upload it, close. onCreate
 * picks at once, explains first, or asks. The permission and activity results lead back into
 * pickFile, askPermission or finishWith. upload reads the chosen content on a background thread
 * and posts the reply back to the UI thread. The paths that end the flow call finishWith, which
 * tells the static callback and then closes the activity.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.pelraro.mrgservice.utils.PermissionUtils;

/**
 * Lets the user pick a file for the support page and uploads it. It first asks for the permission
 * to read files, explaining why (extras requestResult, dialogHeader, dialogText, dialogTheme) and,
 * when the permission was refused for good, offering the app's settings (extras settingResult,
 * settingsDialogHeader, settingsDialogText, settingsDialogTheme, settingsDialogOk,
 * settingsDialogCancel, settingsDialogToast). The dialog hears of the upload through
 * responseCallback: onUploadStart, then onUploadFinished with the server's JSON, or null when
 * nothing was sent.
 */
public class MRGSMyComSupportUtilActivity extends Activity {

    /** Answers of an upload, in the order onUploadStart, then onUploadFinished(JSON or null). */
    interface OnUploadResponseCallback {
        /**
         * Gets null after a refused permission, a cancelled pick or a failed upload alike, so a
         * null alone does not tell which of these happened.
         */
        void onUploadFinished(String response);

        void onUploadStart();
    }

    /**
     * Static, so the caller sets it before starting the activity and it outlives each instance; it
     * may be null, and each use checks for that.
     */
    static OnUploadResponseCallback responseCallback;

    static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String UPLOAD_API = "support/upload";
    /**
     * REQUEST_PERMISSION goes to requestPermissions. The other three go to startActivityForResult
     * and are matched in onActivityResult, where REQUEST_SETTINGS falls to finishWith(null)
     * whatever the result.
     */
    static final int REQUEST_PERMISSION = 1;
    static final int REQUEST_FILE = 2;
    static final int REQUEST_RATIONALE = 3;
    static final int REQUEST_SETTINGS = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the flow has already started and its pending results still arrive here,
        // so starting again would open a second request or picker.
        if (savedInstanceState != null) {
            return;
        }
        if (PermissionUtils.checkSelfPermission(this, PERMISSION)) {
            pickFile();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(PERMISSION)) {
            explain("requestResult", "dialogHeader", "dialogText", "dialogTheme", REQUEST_RATIONALE, null, null,
                    new Runnable() {
                        public void run() {
                            askPermission();
                        }
                    });
        } else {
            askPermission();
        }
    }

    private void askPermission() {
        // Below M there is no runtime request, so a permission that is not granted ends the flow
        // with nothing sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{PERMISSION}, REQUEST_PERMISSION);
        } else {
            finishWith(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request can deliver empty grantResults, which is treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pickFile();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(PERMISSION)) {
            // Refused for good: only the app's settings can grant it now.
            explain("settingResult", "settingsDialogHeader", "settingsDialogText", "settingsDialogTheme",
                    REQUEST_SETTINGS, getIntent().getStringExtra("settingsDialogOk"),
                    getIntent().getStringExtra("settingsDialogCancel"), new Runnable() {
                        public void run() {
                            String toast = getIntent().getStringExtra("settingsDialogToast");
                            if (toast != null) {
                                Toast.makeText(MRGSMyComSupportUtilActivity.this, toast, Toast.LENGTH_LONG).show();
                            }
                            // The flow still ends with null right after, so after granting in
                            // settings the user has to start the upload again.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)));
                            finishWith(null);
                        }
                    });
        } else {
            finishWith(null);
        }
    }

    /**
     * Shows why the permission is needed: the activity that the class extra names, or else a dialog
     * with the header, text and theme extras; its OK runs next, its cancel ends with nothing sent.
     */
    private void explain(String classExtra, String headerExtra, String textExtra, String themeExtra, int requestCode,
            String ok, String cancel, final Runnable next) {
        // With a class extra, the named activity takes the place of the dialog and ok, cancel and
        // next go unused; its result comes back under requestCode.
        String className = getIntent().getStringExtra(classExtra);
        if (className != null) {
            startActivityForResult(new Intent().setClassName(this, className), requestCode);
            return;
        }
        // A theme of 0, when the extra is missing, makes the builder use its default alert theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getIntent().getIntExtra(themeExtra, 0));
        builder.setTitle(getIntent().getStringExtra(headerExtra));
        builder.setMessage(getIntent().getStringExtra(textExtra));
        // Back or a tap outside can't close it, so the flow goes on only through one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                next.run();
            }
        });
        builder.setNegativeButton(cancel != null ? cancel : getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishWith(null);
                    }
                });
        builder.show();
    }

    private void pickFile() {
        // Any MIME type, but only items that can be opened as a stream, which is what send needs
        // from openInputStream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RATIONALE && resultCode == RESULT_OK) {
            askPermission();
        } else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        } else {
            finishWith(null);
        }
    }

    /** Sends the file to the support server in the background, then answers with its reply. */
    private void upload(final Uri file) {
        if (responseCallback != null) {
            // Runs on the UI thread before any background work starts.
            responseCallback.onUploadStart();
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                // Stays null when send throws, so a failed upload reaches the callback as
                // onUploadFinished(null).
                String response = null;
                try {
                    response = send(file);
                } catch (IOException e) {
                    MRGSLog.error("Fail to upload the file to support", e);
                }
                final String answer = response;
                // finishWith calls finish and the callback, so it is posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finishWith(answer);
                    }
                });
            }
        });
    }

    private String send(Uri file) throws IOException {
        InputStream in = getContentResolver().openInputStream(file);
        if (in == null) {
            throw new IOException("no file at " + file);
        }
        // The whole file is held in memory first because setFixedLengthStreamingMode below needs
        // the byte count before the body is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        // For example, a Uri ending in /photo.jpg sends name=photo.jpg.
        String name = file.getLastPathSegment() != null ? file.getLastPathSegment() : "file";
        URL url = new URL(MRGService.getMRGSHost().getSSLMRGSHost() + UPLOAD_API + "?name="
                + URLEncoder.encode(name, "UTF-8") + "&user_id="
                + URLEncoder.encode(String.valueOf(MRGSUsers.instance().getCurrentUserId()), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(bytes.size());
            OutputStream out = connection.getOutputStream();
            bytes.writeTo(out);
            out.close();
            // Any code but 200, even another 2xx, becomes an IOException and so a null answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + connection.getResponseCode());
            }
            InputStream answer = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reuses buf and n from the file read above.
            while ((n = answer.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            answer.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void finishWith(String response) {
        if (responseCallback != null) {
            responseCallback.onUploadFinished(response);
        }
        finish();
    }
}
