/*
 * Shows a full-window dialog whose WebView loads a signed support-widget URL and lets the page
 * talk back to native code. onCreate builds a frame holding the WebView and a centred progress
 * bar, then loadData waits for a device id and loads the URL built from the project, user, locale
 * and secret. SupportWebViewClient keeps same-site links in the WebView, sends others to an
 * external app, hides the spinner when a page finishes and closes the dialog when the URL carries
 * "#/close". Load errors pass through handleError, which lets the listener take the error or shows
 * an alert. The page reaches native code through the object registered as "MRGS" to start a file
 * upload in MRGSMyComSupportUtilActivity or to save a notification URL.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * {@link MRGSMyComSupportDialog} – widget for My.com support service
 */
public class MRGSMyComSupportDialog extends Dialog {

    /**
     * Callbacks for the host: onMyComSupportError returns true when the listener takes over the
     * error, which makes handleError dismiss the dialog instead of showing the alert;
     * onMyComSupportClose is called from every dismiss.
     */
    public interface MyComListener {
        boolean onMyComSupportError(Exception e);
        void onMyComSupportClose();
    }

    /**
     * Only the scheme and host of this value are used, by isSupportSite, to decide which links
     * stay inside the WebView.
     */
    private static final String SUPPORT_SITE = "https://widget.support.my.com"; //constant to open external links

    /**
     * Base for loadData; buildUpon appends the query parameters after the "?".
     */
    private static final String SUPPORT_URL = SUPPORT_SITE + "/?"; //my.com support site
    /**
     * Defaults for the error alert, replaced through setErrorMessage, setErrorTitle and
     * setErrorButton.
     */
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    /**
     * One shared instance, applied only to the WebView.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    //data
    private final String mSecret;
    private final Activity mActivity;
    private final boolean mHardwareAcceleration;
    private MyComListener mListener;
    private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
    private String mErrorTitle = ERROR_TITLE_DEFAULT;
    private String mErrorButton = ERROR_BUTTON_DEFAULT;
    /**
     * Read only in onCreate, so it has an effect only if set before the dialog is created.
     */
    private boolean mFullscreen;
    /**
     * Category and text become the URL fragment "#/category/text"; text is ignored when no
     * category is set.
     */
    private String mCategory;
    private String mText;

    /**
     * Settings for the upload helper activity; each is forwarded as an intent extra only when
     * non-null and non-empty, or for themes only when non-zero.
     */
    private String mRequestRationalActivityClassName;
    private String mRequestRationalDialogText;
    private String mRequestRationalDialogHeader;
    private int mRequestRationalDialogTheme;
    private String mRequestSettingClassName;
    private String mRequestSettingsDialogText;
    private String mRequestSettingsPositiveButton;
    private String mRequestSettingsNegativeButton;
    private String mRequestSettingsDialogHeader;
    private String mRequestSettingsToastMessage;
    private int mRequestSettingsDialogTheme;

    //internal use
    private volatile boolean mInProgress;
    /**
     * Set by dismiss and reset in onCreate; it stops dismissIfNeeded and handleError from acting
     * once the dialog is closing, so a "#/close" URL reported by both onPageStarted and
     * onPageFinished dismisses only once.
     */
    private boolean mAlreadyDismissed;

    //ui
    private ProgressBar mProgress;
    private WebView mWebView;

    /**
     * Uses a translucent no-title theme; hwAcceleration decides whether addWebView asks for a
     * hardware layer.
     */
    public MRGSMyComSupportDialog(Activity activity, String secret, boolean hwAcceleration) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mSecret = secret;
        mActivity = activity;
        mHardwareAcceleration = hwAcceleration;
    }

    /**
     * Same as the three-argument constructor with hardware acceleration on.
     */
    public MRGSMyComSupportDialog(Activity activity, String secret) {
        this(activity, secret, true);
    }

    /**
     * Set util activity for requestRational
     * @param name Name of activity
     */
    public void setRequestRationalActivityClassName(String name) {
        mRequestRationalActivityClassName = name;
    }

    /**
     * Set all params for requestRational dialog
     * @param dialogHeader Header of requestRationalDialog
     * @param dialogText Text of requestRationalDialog
     * @param dialogTheme Theme of requestRationalDialog
     */
    public void setRequestRationalDialogParams(String dialogHeader, String dialogText, int dialogTheme) {
        mRequestRationalDialogText = dialogText;
        mRequestRationalDialogHeader = dialogHeader;
        // A theme of 0 counts as unset and is not passed to the helper activity.
        mRequestRationalDialogTheme = dialogTheme;
    }

    /**
     * Set dialog params for requestRational
     * @param dialogHeader Header of dialog
     * @param dialogText Text of dialog
     */
    public void setRequestRationalDialogParams(String dialogHeader, String dialogText) {
        // Leaves the previously set theme unchanged.
        mRequestRationalDialogText = dialogText;
        mRequestRationalDialogHeader = dialogHeader;
    }

    /**
     * Set activity class name for setting dialog
     * @param className Name of class
     */
    public void setRequestSettingClassName(String className) {
        mRequestSettingClassName = className;
    }

    /**
     * Set setting dialog params for requestSetting
     * @param header Header of dialog
     * @param dialogText Text of dialog
     * @param toastMessage Toast message
     * @param dialogTheme Theme for dialog
     * @param positiveButton Positive button
     * @param negativeButton Negative button
     */
    public void setRequestSettingsDialogParams(String header, String dialogText, String toastMessage, int dialogTheme, String positiveButton, String negativeButton) {
        mRequestSettingsDialogText = dialogText;
        mRequestSettingsDialogHeader = header;
        mRequestSettingsPositiveButton = positiveButton;
        mRequestSettingsNegativeButton = negativeButton;
        mRequestSettingsToastMessage = toastMessage;
        mRequestSettingsDialogTheme = dialogTheme;
    }

    /**
     * Set setting dialog params for requestSetting
     * @param header Header of dialog
     * @param dialogText Text of dialog
     * @param toastMessage Toast message
     * @param dialogTheme Theme for dialog

     */
    public void setRequestSettingsDialogParams(String header, String dialogText, String toastMessage, int dialogTheme) {
        // Leaves the previously set positive and negative button texts unchanged.
        mRequestSettingsDialogText = dialogText;
        mRequestSettingsDialogHeader = header;
        mRequestSettingsToastMessage = toastMessage;
        mRequestSettingsDialogTheme = dialogTheme;
    }

    public void setListener(MyComListener listener) {
        mListener = listener;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public void setErrorTitle(String title) {
        mErrorTitle = title;
    }

    public void setErrorButton(String button) {
        mErrorButton = button;
    }

    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setText(String text) {
        // Encoded here because the text goes into the URL fragment as a path segment; for example
        // "a b/c" is stored as "a%20b%2Fc", so a slash cannot add a segment.
        mText = Uri.encode(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so a dialog shown again after a dismiss reacts to close URLs and errors again.
        mAlreadyDismissed = false;
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // resize the window so the keyboard does not cover the page's input fields
        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        // The WebView is added first and the progress bar second, so the bar draws on top of it in
        // the FrameLayout.
        addWebView(frame);
        addProgressBar(frame);
        // Keeps the WebView invisible and the spinner visible until the first page finishes.
        setProgress(true);

        setContentView(frame);
        // Runs after the views exist, because the device id callback uses mWebView.
        loadData();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the dialog only when there is nothing to
        // go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // Set before the stop and blank load so callbacks they trigger neither dismiss again nor
        // report errors.
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        // Replaces the page so it stops running scripts and network work after the dialog closes.
        mWebView.loadUrl("about:blank");
        // Called on every dismiss, including those from the listener error path and the alert
        // button.
        invokeListenerClose();
        super.dismiss();
    }

    /**
     * Generate webView with parameters
     * @param content Container for the web view
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup content) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // The widget page needs JavaScript and DOM storage; the bridge is exposed as window.MRGS
        // to any page loaded in this WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");
        // setLayerType exists only from API 11, so the hardware layer is requested only there and
        // only when the constructor asked for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && mHardwareAcceleration) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    /**
     * Allow add ProgressBar
     * @param content Container for the progress bar
     */
    private void addProgressBar(ViewGroup content) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        content.addView(mProgress);
    }

    /**
     * Showing is immediate, but hiding is posted 50 ms later on the main looper and rechecks
     * mInProgress, so a setProgress(true) arriving within that delay keeps the spinner up.
     */
    private void setProgress(boolean progress) {
        mInProgress = progress;
        if (progress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }

            }, 50);
        }
    }

    /**
     * Load all data to support dialog
     */
    private void loadData() {
        // The builder is captured by the callback below and filled only once the device id
        // arrives.
        final Uri.Builder builder = Uri.parse(SUPPORT_URL).buildUpon();
        // The page starts loading only when getOpenUDID delivers its result to this callback.
        MRGSDevice.CallbackOpenUDID widgetLoader = new MRGSDevice.CallbackOpenUDID() {
            public void result(String openUDID) {

                String project = MRGSApplication.instance()._appId;
                String user = MRGSUsers.instance().getCurrentUserId();
                String lng = Locale.getDefault().toString();
                // The auth type is both sent as a parameter and included in the signed string.
                String authType = "1";
                // The signature input is authType, project, user and secret joined in that order;
                // with project "p", user "u" and secret "s" the string passed to MRGS.md5 is
                // "1pus".
                String sig = MRGS.md5(authType + project + user + mSecret);
                builder.appendQueryParameter("authentication_type", authType);
                builder.appendQueryParameter("project_id", project);
                builder.appendQueryParameter("user_id", user);
                builder.appendQueryParameter("device_id", openUDID);
                builder.appendQueryParameter("locale", lng);
                // The advertising id parameter is added only when MRGSDevice reports one as set.
                if (MRGSDevice.instance().isAdvertisingIdSet()){
                    builder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
                }
                builder.appendQueryParameter("sig", sig);
                builder.appendQueryParameter("v", "2");
                Uri uri = builder.build();
                if (uri != null) {
                    String url = uri.toString();
                    // The fragment is appended after the built query; with category "faq" and text
                    // "a%20b" the URL ends in "&v=2#/faq/a%20b".
                    if (mCategory != null) {
                        url += "#/" + mCategory;
                        if (mText != null) {
                            url += "/" + mText;
                        }
                    }
                    mWebView.loadUrl(url);
                } else {
                    // When no URI is built, nothing loads and only a debug line is logged, so the
                    // spinner stays up.
                    MRGSLog.d("loadData: uri is null");
                }
            }
        };
        MRGSDevice.instance().getOpenUDID(widgetLoader);
    }

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean handled;
            // Scheme and host must both match ignoring case; an http link to the same host counts
            // as external.
            if (isSupportSite(url)) {
                handled = false;
            } else {
                //open link in system browser; a link that no app opens is dropped
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MRGSLog.error("No app opens " + url);
                }
                // Returns true even when no app was found, so an external link never loads inside
                // the WebView.
                handled = true;
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checked both when a page starts and when it finishes; mAlreadyDismissed keeps the
            // second check from dismissing again.
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
            // The spinner is hidden after every finished page, including pages that ended in an
            // error.
            setProgress(false);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy error callback is turned into an IOException whose message reads
            // "description (errorCode)".
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            // Matches "#/close" anywhere in the URL, so the page closes the dialog by navigating
            // to that fragment.
            if (url.contains("#/close") && !mAlreadyDismissed) {
                dismiss();
            }
        }

        private boolean isSupportSite(String url) {
            Uri site = Uri.parse(SUPPORT_SITE);
            Uri target = Uri.parse(url);
            return site.getScheme().equalsIgnoreCase(target.getScheme())
                    && site.getHost().equalsIgnoreCase(target.getHost());
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logged as "LEVEL - text" and then handled as the base class would.
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.v("[My.com Support Console] " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * JavaScript interface class - so the SDK and web view can communicate
     */
    public class MRGSJavaScript {

        /**
         * Method invokes when user wants to upload file
         */
        @JavascriptInterface
        public void startUpload() {
            // JavascriptInterface methods run on a WebView background thread, so every WebView
            // call is posted to the activity's UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String str = "javascript:window.addFileBtnOnClick()";
                    MRGSLog.d("WEBVIEW " + str);
                    mWebView.loadUrl(str);
                }
            });

            // The callback is stored in a static field of the helper activity, so a later
            // startUpload replaces the earlier callback.
            MRGSMyComSupportUtilActivity.OnUploadResponseCallback finishedCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
                @Override
                public void onUploadFinished(String response) {
                    // Used when the response is null or cannot be parsed: an empty file name with
                    // error code '777'.
                    String jsCommand = "javascript:window.addFile('', '777')";
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Expects a "file" array and reads only its first object; a missing
                            // "error" key leaves the error at "0".
                            JSONObject file = json.getJSONArray("file").getJSONObject(0);
                            String md5name = file.optString("md5name");
                            String error = "0";
                            if (file.has("error")) {
                                error = file.optString("error");
                            }
                            // The page receives the result as a call to window.addFile with the
                            // file name and the error code.
                            jsCommand = String.format("javascript:window.addFile('%s', '%s')", md5name, error);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from My.com Support", e);
                        }
                    }
                    final String finalJsCommand = jsCommand;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            mWebView.loadUrl(finalJsCommand);
                        }
                    });
                }

                @Override
                public void onUploadStart() {
                    mActivity.runOnUiThread(new Runnable() {
                        // Tells the page that the upload has begun so it can show its own loading
                        // state.
                        final String finalJsCommand = "javascript:window.fileOnStartLoading()";

                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            mWebView.loadUrl(finalJsCommand);
                        }
                    });
                }
            };
            MRGSMyComSupportUtilActivity.responseCallback = finishedCallback;

            Intent intent = new Intent(mActivity, MRGSMyComSupportUtilActivity.class);

            // Each extra is added only when set, so the helper activity receives just the values
            // the host configured.
            if (mRequestRationalActivityClassName != null && !mRequestRationalActivityClassName.equals("")) {
                intent.putExtra("requestResult", mRequestRationalActivityClassName);
            }

            if (mRequestRationalDialogText != null && !mRequestRationalDialogText.equals("")) {
                intent.putExtra("dialogText", mRequestRationalDialogText);
            }

            if (mRequestRationalDialogHeader != null && !mRequestRationalDialogHeader.equals("")) {
                intent.putExtra("dialogHeader", mRequestRationalDialogHeader);
            }

            if (mRequestRationalDialogTheme != 0) {
                intent.putExtra("dialogTheme", mRequestRationalDialogTheme);
            }

            if (mRequestSettingClassName != null && !mRequestSettingClassName.equals("")) {
                intent.putExtra("settingResult", mRequestSettingClassName);
            }

            if (mRequestSettingsDialogText != null && !mRequestSettingsDialogText.equals("")) {
                intent.putExtra("settingsDialogText", mRequestSettingsDialogText);
            }

            if (mRequestSettingsDialogHeader != null && !mRequestSettingsDialogHeader.equals("")) {
                intent.putExtra("settingsDialogHeader", mRequestSettingsDialogHeader);
            }

            if (mRequestSettingsDialogTheme != 0) {
                intent.putExtra("settingsDialogTheme", mRequestSettingsDialogTheme);
            }

            if (mRequestSettingsPositiveButton != null && !mRequestSettingsPositiveButton.equals("")) {
                intent.putExtra("settingsDialogOk", mRequestSettingsPositiveButton);
            }

            if (mRequestSettingsNegativeButton != null && !mRequestSettingsNegativeButton.equals("")) {
                intent.putExtra("settingsDialogCancel", mRequestSettingsNegativeButton);
            }

            if (mRequestSettingsToastMessage != null && !mRequestSettingsToastMessage.equals("")) {
                intent.putExtra("settingsDialogToast", mRequestSettingsToastMessage);
            }

            // Starts the helper activity, which reports back through the static callback set
            // above.
            mActivity.startActivity(intent);

        }

        @JavascriptInterface
        public void setNotificationUrl(final String url) {
            // The URL is saved only when a current user id exists; without one the call does
            // nothing.
            String uid = MRGSUsers.instance().getCurrentUserId();
            if (uid != null && uid.length() != 0) {
                MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info(uid, url));
            }
        }
    }

    /**
     * Ignored once the dialog is closing; otherwise the page is blanked on the main thread before
     * the listener decides between dismissing and the alert.
     */
    private void handleError(final Exception ex) {
        if (!mAlreadyDismissed) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl("about:blank");
                    boolean used = invokeListenerError(ex);
                    if (!used) {
                        showErrorDialog();
                    } else {
                        dismiss(); //if user uses listener, this means that dialog is not needed after error occurred
                    }
                }

            });
        }
    }

    /**
     * The alert's button calls this dialog's dismiss, so acknowledging the error closes the whole
     * support dialog.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mErrorTitle);
        builder.setMessage(mErrorMessage);
        builder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }

        });
        builder.create().show();
    }

    /**
     * Runs the task at once on the main thread and posts it otherwise, so from a background thread
     * it finishes after the caller returns.
     */
    private void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        }
        else {
            Handler mainHandler = new Handler(mainLooper);
            mainHandler.post(runnable);
        }
    }

    /**
     * With no listener the result is false, so handleError shows the alert.
     */
    private boolean invokeListenerError(final Exception e) {
        boolean error;
        if (mListener != null) {
            error = mListener.onMyComSupportError(e);
        } else {
            error = false;
        }
        return error;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void invokeListenerClose() {
        if (mListener != null) {
            mListener.onMyComSupportClose();
        }
    }

}
