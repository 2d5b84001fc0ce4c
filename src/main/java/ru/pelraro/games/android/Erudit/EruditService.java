/*
 * Connects the game core in EruditLib with the Android activity Erudit. Static entry points post
 * their UI work to the activity's UI thread with runOnUiThread. User input goes back to the game
 * as Runnables queued on Erudit's mView, so EruditLib callbacks run from that view's event queue.
 * The player ID, name and word dialogs queue a result when closed by a button, Enter or cancel,
 * and each guards against sending a second one; keyboard, link, store, social and purchase calls
 * forward to Erudit or to system activities. The class also tracks whether a Unity Ads rewarded
 * video is ready in the static loadUnity flag. Methods that call Instance() get null until the
 * constructor has set m_self.
 */
package ru.pelraro.games.android.Erudit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.sql.Time;

public class EruditService implements IUnityAdsInitializationListener
{
    /**
     * Character codes handed to EruditLib.onEnterChar for Delete (backspace, 8) and Enter
     * (carriage return, 13) key presses; see processKeyEvent.
     */
    public final static int VK_BACK = 0x8;
    public final static int VK_RETURN = 0xd;

    /**
     * Recipient ID and social code for the message dialog. sendMessage sets them, and the send
     * button reads them only when pressed, so a later sendMessage call also changes where an
     * already open dialog sends.
     */
    static String m_id;
    static int m_social;
    /**
     * True only after Unity Ads reports the video placement loaded; unityPreload clears it before
     * each load and unityShow checks it.
     */
    private static boolean loadUnity;
    /**
     * Dialog opened by beginSendCrash and closed by endCrash; null until the first crash dialog is
     * shown.
     */
    public AlertDialog mDialog = null;

    /**
     * Singleton set by the constructor and returned by Instance(); null until an EruditService has
     * been created.
     */
    static private EruditService m_self;

    /**
     * Game ID passed to UnityAds.initialize in the constructor.
     */
    private String unity_id = "YOUR_UNITY_GAME_ID";
    private String flurry_id = "YOUR_FLURRY_API_KEY";

    public EruditService()
    {

        // Stored before initialize so that static entries calling Instance() see this object.
        m_self = this;

        // Test mode is off, and this object receives onInitializationComplete, which starts
        // loading the first video ad.
        UnityAds.initialize(Erudit.Instance(), unity_id, false, this);

    }

    public static EruditService Instance() {
        return m_self;
    }

    /**
     * With is_text > 0 the activity builds its text field through createText; with 0 or less it
     * only raises the soft keyboard for an existing text_field and sets m_bShowKeyboard. Both
     * paths run on the UI thread.
     */
    static public void showKeyboard(int is_text)
    {
        if (is_text > 0) {
            Erudit.Instance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Erudit.Instance().createText();
                }
            });
        }
        else {
            Erudit.Instance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without a text field only the soft input request is skipped; the flag below
                    // is still set.
                    if (Erudit.Instance().text_field != null) {
                        InputMethodManager imm = (InputMethodManager) Erudit.Instance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(Erudit.Instance().text_field, InputMethodManager.SHOW_IMPLICIT);
                    }
                    Erudit.Instance().m_bShowKeyboard = true;
                }
            });
        }
    }

    /**
     * Hides the soft keyboard, removes the text field through deleteText and clears
     * m_bShowKeyboard, all on the UI thread; a missing text field only skips the hide request.
     */
    static public void hideKeyboard()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Erudit.Instance().text_field != null) {
                    InputMethodManager imm = (InputMethodManager) Erudit.Instance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(Erudit.Instance().text_field.getWindowToken(), 0);
                }
                // Comes after the hide request because hideSoftInputFromWindow takes the field's
                // window token, read while the field still exists.
                Erudit.Instance().deleteText();
                Erudit.Instance().m_bShowKeyboard = false;
            }
        });
    }

    /**
     * Maps a key-down of Enter to VK_RETURN and of Delete to VK_BACK, queues that code on mView
     * for EruditLib.onEnterChar, and returns true only for those two cases. Example: Delete with
     * ACTION_DOWN queues onEnterChar(8) and returns true; its ACTION_UP, or any other key, queues
     * nothing and returns false.
     */
    public boolean processKeyEvent(KeyEvent event)
    {
        boolean result = false;
        Runnable send_char = null;
        int code =  event.getAction();
        if( code == KeyEvent.ACTION_DOWN )
        {
            if( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                send_char = new sendString(VK_RETURN);
                result = true;
            }
            else if ( event.getKeyCode() == KeyEvent.KEYCODE_DEL ) {
                send_char = new sendString(VK_BACK);
                result = true;
            }
        }
        if( send_char != null)
            Erudit.Instance().mView.queueEvent(send_char);
        return result;
    }

    public void onResume() {


    }

    void onStart() {

    }

    void onStop() {

    }

    public void onPause()
    {
        // Closing the keyboard and dropping the text field on pause, and again on destroy, keeps
        // no input field alive while the activity is not in front.
        hideKeyboard();
    }

    public void onDestroy()
    {
        hideKeyboard();
    }

    /**
     * Runnable run from mView's queue that feeds EruditLib.onEnterChar: either the single code
     * from the int constructor, or each character of the string in order. For example, "ab" gives
     * onEnterChar('a') and then onEnterChar('b'). The string form applies whenever m_string is
     * non-null.
     */
    class sendString implements Runnable {
        private String m_string;
        private int m_char;

        sendString( int ch ) {
            m_char = ch;
        }
        sendString( String ch ) {
            m_string = ch;
        }

        @Override
        public void run() {
            if( m_string == null)
                EruditLib.onEnterChar(m_char);
            else {
                for(int i = 0; i < m_string.length(); i++)
                    EruditLib.onEnterChar(m_string.charAt(i));
            }
        }
    }

    /**
     * Returns the bottom of the window's visible display frame in pixels. When the soft keyboard
     * covers part of the window this edge moves up, so callers can read the space left above it.
     */
    static public int getHeight() {
        Rect r = new Rect();
        Erudit.Instance().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    /**
     * Returns 1 if a network is connected, else 0. From API 29 (Q) on it looks up the mobile and
     * Wi-Fi networks by type and accepts either one in the CONNECTED state; below that it asks for
     * the active network.
     */
    static public int isInternet() {
        boolean result = false;
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            ConnectivityManager cm = (ConnectivityManager) Erudit.Instance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //подключение через сотовую связь
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // подключение через wifi
            if( (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                    || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
                result = true;
            }
        } else {
            ConnectivityManager cm = (ConnectivityManager) Erudit.Instance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni != null && ni.isConnected())
                result = true;
        }
        return result ? 1 : 0;
    }

    /**
     * Same as beginSendCrash.
     */
    static public void beginCrash() {
        beginSendCrash();
    }

    /**
     * Shows that a crash report is being sent, on the UI thread, and keeps the dialog in mDialog
     * for endCrash to close.
     */
    static public void beginSendCrash() {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                alert.setTitle("Отчёт об ошибке");
                alert.setMessage("Отправка отчёта об ошибке...");
                alert.setCancelable(false);
                EruditService.Instance().mDialog = alert.show();
            }
        });
    }

    /**
     * Cancels the dialog saved by beginSendCrash, on the UI thread. It needs a prior
     * beginSendCrash, because mDialog starts null; both calls post to the same UI queue in call
     * order, so the dialog exists by the time this runs.
     */
    static public void endCrash() {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EruditService.Instance().mDialog.cancel();
            }
        });
    }

    /**
     * Asks for a numeric player ID in a dialog and queues OnEnterIdEvent with the entry and
     * msgType. msgType 0 shows the caller's own ID _id and labels the button OK; 1 is the
     * blacklist prompt with a search label; other values show no message. Cancel, back and an
     * empty OK all report "0".
     */
    static public void enterId(String _id, int msgType) {

        class EnterId implements Runnable {

            private String m_id;
            private int m_msgType;
            private AlertDialog mDialog;
            /**
             * Set by every path that queues its own event before closing, so the cancel listener
             * does not send an extra "0".
             */
            private boolean bProcess = false;

            EnterId(String id, int type) {
                m_id = id;
                m_msgType = type;
            }

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                alert.setTitle("Введите ID игрока");
                if( m_msgType == 0 )
                    alert.setMessage("Введите числовой идентификатор игрока, чтобы начать с ним игру (Мой ID:" + m_id + ")");
                else if( m_msgType == 1 )
                    alert.setMessage("Введите числовой идентификатор игрока, чтобы добавить его в черный список");

                final EditText input = new EditText(Erudit.Instance());
                input.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                            // Enter on key-up submits non-empty input; with an empty field it does
                            // nothing and the dialog stays open. Returning false lets the key also
                            // reach the field's default handling.
                            if(keyCode == KeyEvent.KEYCODE_ENTER) {
                                if(event.getAction() == KeyEvent.ACTION_UP) {
                                    String value = input.getText().toString();
                                    if( value.length() > 0 ) {
                                        bProcess = true;
                                        Erudit.Instance().mView.queueEvent(new OnEnterIdEvent(value,m_msgType));

                                        mDialog.cancel();
                                    }
                                }
                            }
                        return false;
                    }
                });
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.requestFocus();
                alert.setView(input);

                alert.setPositiveButton(m_msgType == 0 ? "OK" : "Найти", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        bProcess = true;
                        String value = input.getText().toString();
                        String data = "";
                        // An empty field sends "0", the same value cancel sends; for example ""
                        // gives onEnterId("0", m_msgType).
                        if( value.isEmpty() )
                            data = "0";
                        else
                            data = value;
                        Erudit.Instance().mView.queueEvent(new OnEnterIdEvent(data,m_msgType));

                        dialog.cancel();
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        bProcess = true;
                        Erudit.Instance().mView.queueEvent(new OnEnterIdEvent("0", m_msgType));
                        dialog.cancel();
                    }
                });

                mDialog = alert.show();
                // mDialog is assigned only after show(), and the Enter listener uses it. This
                // listener fires for the back key as well as for the cancel() calls above, and
                // bProcess tells them apart.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( !bProcess ) {
                            Erudit.Instance().mView.queueEvent(new OnEnterIdEvent("0", m_msgType));
                        }
                    }
                });
                // Keeps the soft keyboard visible while the dialog is up, so the number pad shows
                // without a tap.
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

        }

        // The dialog has to be built on the UI thread; the local class carries _id and msgType
        // there.
        Erudit.Instance().runOnUiThread(new EnterId(_id, msgType));
    }

    /**
     * This wrapper and the similar ones below only move the call to the UI thread and forward it
     * to Erudit unchanged.
     */
    static public void openVk()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().openVk();
            }
        });
    }

    /**
     * Starts EruditWebView with the captcha URL, the message, the session ID and a fixed exit
     * marker. They travel as Bundle extras under the keys url, exit, message and id.
     */
    static public void openVkCaptcha(String _url, String _message, String _session_id)
    {
        class openCaptcha implements Runnable {

            private String m_url;
            private String m_message;
            private String m_id;

            openCaptcha(String _url, String _message, String _id) {
                m_url = _url;
                m_message = _message;
                m_id = _id;
            }

            @Override
            public void run() {

                Intent intent = new Intent(Erudit.Instance(), EruditWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", m_url);
                bundle.putString("exit", "blank.html#success=1");
                bundle.putString("message",m_message);
                bundle.putString("id",m_id);
                intent.putExtras(bundle);
                Erudit.Instance().startActivity(intent);
            }
        }
        Erudit.Instance().runOnUiThread(new openCaptcha(_url, _message, _session_id));
    }

    static public void openMm()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().openMm();
            }
        });
    }

    static public void openOk()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().openOk();
            }
        });
    }

    static public void openFb()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().openFb();
            }
        });
    }

    /**
     * Calls flurryEvent on the calling thread, then starts the purchase of the given type and id
     * through Erudit's mPurchase on the UI thread.
     */
    static public void beginPurchase(int type, int id) {

        EruditService.Instance().flurryEvent("Purchase", "begin", type);

        class erPurchase implements Runnable {

            private int type;
            private int id;

            public erPurchase(int _type,int _id) {
                type = _type;
                id = _id;
            }

            @Override
            public void run() {

                Erudit.Instance().mPurchase.beginPurchase(type,id);
            }
        }

        Erudit.Instance().runOnUiThread(new erPurchase(type,id));
    }

    /**
     * Passes the user ID to Erudit.inviteOk on the UI thread.
     */
    static public void inviteOk(int id)
    {
        class inviteOkRunnable implements Runnable {

            private int m_userId;

            inviteOkRunnable(int userId ) {
                m_userId = userId;
            }

            @Override
            public void run() {
                Erudit.Instance().inviteOk(m_userId);
            }
        }

        Erudit.Instance().runOnUiThread(new inviteOkRunnable(id));
    }

    /**
     * Passes the recipient and user ID to Erudit.inviteFb on the UI thread.
     */
    static public void inviteFb(String fbTo, int userId)
    {
        class inviteFbRunnable implements Runnable {

            private String m_fbTo;
            private int m_userId;

            inviteFbRunnable(String fbTo,int _userId) {
                m_fbTo = fbTo;
                m_userId = _userId;
            }

            @Override
            public void run() {
                Erudit.Instance().inviteFb(m_fbTo,m_userId);
            }
        }

        Erudit.Instance().runOnUiThread(new inviteFbRunnable(fbTo,userId));
    }

    /**
     * Opens an editable multi-line dialog prefilled with text. The send button queues the edited
     * text to the game; cancel and back send nothing. The recipient ID and social code are kept in
     * the static m_id and m_social, not in the dialog.
     */
    static public void sendMessage(String text, String _id, int _social) {
        m_id = _id;
        m_social = _social;

        class openAlert implements Runnable {

            String m_message;

            public openAlert(String txt) {
                m_message = txt;
            }

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                alert.setTitle("Отправьте сообщение другу");

                final EditText input = new EditText(Erudit.Instance());
                input.setText(m_message,TextView.BufferType.EDITABLE);
                input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setLines(8);
                input.setMinLines(4);
                input.setMaxLines(8);
                input.setHorizontallyScrolling(false);
                input.setGravity(Gravity.TOP | Gravity.LEFT);
                // Replaces the input type set above; TYPE_CLASS_TEXT with the multi-line flag
                // gives a text keyboard that allows new lines.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                alert.setView(input);

                alert.setPositiveButton("Отправка", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        String value = input.getText().toString();

                        class OnSendMessage implements Runnable {
                            private String m_message;
                            private String m_id;
                            private int m_social;

                            OnSendMessage(String message, String id, int social) {
                                m_message = message;
                                m_id = id;
                                m_social = social;
                            }

                            @Override
                            public void run() {
                                // Social code 0 goes to onVkMessage and 3 goes to onMmMessage; any
                                // other code sends nothing.
                                if( m_social == 0 )
                                    EruditLib.onVkMessage(m_message,m_id);
                                else if( m_social == 3 )
                                    EruditLib.onMmMessage(m_message,m_id);
                            }
                        }

                        // Reads the statics when the button is pressed, not when the dialog was
                        // opened.
                        Erudit.Instance().mView.queueEvent(new OnSendMessage(value, EruditService.m_id, EruditService.m_social));

                        dialog.cancel();
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }

        }

        Erudit.Instance().runOnUiThread(new openAlert(text));
    }

    static public void flurryEvent(String category, String event, int value) {
    }

    static public void flurryError(int a) {
    }

    static public void flurryPuzzle(long puzzle_id, float reward, int complete, int score,  boolean passed, boolean multi, int milestone_id)
    {
    }

    /**
     * Starts loading the first video ad once the SDK is ready.
     */
    @Override
    public void onInitializationComplete() {
        unityPreload();
    }

    /**
     * Leaves loadUnity false, so each unityShow call then runs unityPreload again and reports 0 to
     * the game.
     */
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {

    }

    /**
     * Clears Erudit.bStart on the calling thread, then opens this package's store page through a
     * market: URI. If no activity handles that scheme, it opens the store's web page for the same
     * package instead.
     */
    static public void rateMe()
    {
        Erudit.Instance().bStart = false;
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String PackageName = Erudit.Instance().getPackageName();
                Uri uri = Uri.parse("market://details?id=" + PackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack; NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    Erudit.Instance().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Erudit.Instance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PackageName)));
                }
            }
        });

    }

    /**
     * Clears bStart and opens url in a viewer on the UI thread. With id 1 it appends the device
     * name, app version and Android version as query parameters, so url must already hold a query;
     * for example "p?a=1" becomes "p?a=1&device=D&ver=and-V&flags=android-A".
     */
    static public void openLink(String url, int id)
    {
        Erudit.Instance().bStart = false;
        class openLink implements Runnable {

            String m_url;
            int m_id;

            public openLink(String url, int _id) {m_url = url; m_id = _id;}

            @Override
            public void run() {
                if( m_id == 1 ) {
                    m_url += "&device=" + Erudit.Instance().mDeviceName + "&ver=and-" + Erudit.Instance().mVersion + "&flags=android-" + Erudit.Instance().mAndroidVersion;
                }
                Erudit.Instance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_url)));
            }
        }

        Erudit.Instance().runOnUiThread(new openLink(url,id));
    }

    static public void resetKeyboard()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().resetKeyboard();
            }
        });
    }


    /**
     * Asks for a player name and queues one OnEnterNameEvent when the dialog closes: the typed
     * text on Enter or the button, and "" on cancel or back.
     */
    static public void beginEnterName()
    {
        class EnterName implements Runnable {

            private AlertDialog mDialog;

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                alert.setTitle("Введите Имя");

                final EditText input = new EditText(Erudit.Instance());
                // Checks each inserted piece of text as a whole. It must hold only Cyrillic or
                // Latin letters, digits, spaces, the listed punctuation and hyphen. A failing
                // piece is dropped (the filter returns "") and a warning dialog appears; for
                // example, pasting "ab%" inserts nothing. Empty sources, as when deleting, pass
                // unchanged.
                input.setFilters( new InputFilter[]{new InputFilter(){
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                    {
                        if(source.length()==0) return source;
                        if(source.equals("")) return source;
                        String temp = source.toString();
                        if(temp.matches("([а-яА-Я a-zA-Z0-9._$*()+=@#!?:,]|[-])+"))return source;
                        else {

                            AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                            alert.setTitle("Вы ввели неправильный символ");

                            alert.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                            return "";
                        }
                    }
                }});

                input.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                            if(event.getAction() == KeyEvent.ACTION_UP) {
                                // Removing the cancel listener before cancel() stops it from
                                // queueing a second, empty name after this one.
                                mDialog.setOnCancelListener(null);
                                String value = input.getText().toString();
                                Erudit.Instance().mView.queueEvent(new OnEnterNameEvent(value));

                                mDialog.cancel();
                            }
                        }
                        return false;
                    }
                });
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.requestFocus();
                alert.setView(input);

                alert.setPositiveButton("Ввод имени", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        mDialog.setOnCancelListener(null);
                        String value = input.getText().toString();
                        Erudit.Instance().mView.queueEvent(new OnEnterNameEvent(value));

                        dialog.cancel();
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        mDialog.setOnCancelListener(null);
                        Erudit.Instance().mView.queueEvent(new OnEnterNameEvent(""));
                        dialog.cancel();
                    }
                });

                mDialog = alert.show();
                // Runs only when the dialog is cancelled without a button or Enter, such as by the
                // back key, and then reports an empty name.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Erudit.Instance().mView.queueEvent(new OnEnterNameEvent(""));
                    }
                });
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

        }

        Erudit.Instance().runOnUiThread(new EnterName());
    }

    /**
     * Word-check version of beginEnterName: the same dialog flow and single-result rule, but input
     * is limited to Cyrillic letters and the result goes to OnEnterWordEvent.
     */
    static public void beginWordCheck()
    {
        class EnterWord implements Runnable {

            private AlertDialog mDialog;

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                alert.setTitle("Введите Слово для проверки");

                final EditText input = new EditText(Erudit.Instance());
                // Accepts an inserted piece only if each character lies in the а–я or А–Я ranges.
                // For example, "дом" passes, while "дом1" is dropped whole and a warning is shown.
                input.setFilters( new InputFilter[]{new InputFilter(){
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                    {
                        if(source.length()==0) return source;
                        if(source.equals("")) return source;
                        String temp = source.toString();
                        if(temp.matches("[а-яА-Я]+"))return source;
                        else {

                            AlertDialog.Builder alert = new AlertDialog.Builder(Erudit.Instance());
                            alert.setTitle("Вводите только русские буквы");

                            alert.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                            return "";
                        }
                    }
                }});

                input.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                            if(event.getAction() == KeyEvent.ACTION_UP) {
                                // As in the name dialog, clearing the cancel listener first keeps
                                // the word from being followed by an empty one.
                                mDialog.setOnCancelListener(null);
                                String value = input.getText().toString();
                                Erudit.Instance().mView.queueEvent(new OnEnterWordEvent(value));

                                mDialog.cancel();
                            }
                        }
                        return false;
                    }
                });
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.requestFocus();
                alert.setView(input);

                alert.setPositiveButton("Проверка", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        mDialog.setOnCancelListener(null);
                        String value = input.getText().toString();
                        Erudit.Instance().mView.queueEvent(new OnEnterWordEvent(value));

                        dialog.cancel();
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        mDialog.setOnCancelListener(null);
                        Erudit.Instance().mView.queueEvent(new OnEnterWordEvent(""));
                        dialog.cancel();
                    }
                });

                mDialog = alert.show();
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Erudit.Instance().mView.queueEvent(new OnEnterWordEvent(""));
                    }
                });
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

        }

        Erudit.Instance().runOnUiThread(new EnterWord());
    }

    /**
     * Formats a Unix time in seconds as text relative to now. Times less than a minute ago give
     * "только что, " plus the current HH:mm. Older times use DateUtils relative text at minute
     * resolution, with a date shown once more than two days back. A time in the future is moved to
     * just before now and so takes the first branch.
     */
    static public String getDate(long _time) {
        // Converts seconds to the milliseconds of currentTimeMillis; for example, 1000 becomes
        // 1,000,000.
        _time *= 1000;
        long now = System.currentTimeMillis();
        if(now < _time) _time = now - 5 * 60;
        if( now - _time < DateUtils.MINUTE_IN_MILLIS )
            return "только что, " + DateFormat.format("HH:mm",new Time(now));

        return (String) DateUtils.getRelativeDateTimeString(Erudit.Instance(), _time,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2,DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Hands the previous and current cursor positions to Erudit.setCursor on the UI thread.
     */
    static public void setEditCursor(int prev_pos, int current_pos)
    {

        class setCursor implements Runnable {

            int mPrev_pos;
            int mCurrent_pos;

            public setCursor(int _prev, int _current) { mPrev_pos = _prev; mCurrent_pos = _current;}

            @Override
            public void run() {

                Erudit.Instance().setCursor(mPrev_pos,mCurrent_pos);
            }
        }

        Erudit.Instance().runOnUiThread(new setCursor(prev_pos,current_pos));
    }

    static public void checkKeyboard()
    {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().checkKeyboard();
            }
        });
    }

    /**
     * Finishes the activity, then ends the process with System.exit(0).
     */
    static public void exit2os() {
        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Erudit.Instance().finish();
                System.exit(0);
            }
        });
    }

    static public void serverNotification(String purchaseToken, int sku_code) {

        class notification implements Runnable {

            String m_transaction;
            int m_skuCode;

            notification(String transaction, int skuCode) {
                super();
                m_transaction = transaction;
                m_skuCode = skuCode;
            }

            @Override
            public void run() {
            }
        }

        Erudit.Instance().runOnUiThread(new notification(purchaseToken,sku_code));
    }

    public static void setLoadUnity(boolean load) {
        loadUnity = load;
    }

    public static boolean isUnityLoaded() {
        return loadUnity;
    }

    /**
     * Clears loadUnity, then asks Unity Ads to load the video placement; the listener sets the
     * flag true on success and false on failure. It runs after initialization, when a show starts
     * and when unityShow finds no ad ready.
     */
    static public void unityPreload()
    {
        setLoadUnity(false);

        UnityAds.load("video", new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
               setLoadUnity(true);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
               setLoadUnity(false);
            }
        });
    }

    /**
     * Shows the video ad and reports the outcome through EruditLib.onUnityAdvertise on mView's
     * queue: 1 when a show completes, 0 when no ad is loaded or the show fails. On API 30 (R) and
     * newer it returns at once, showing and reporting nothing.
     */
    static public void unityShow()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }

        Erudit.Instance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With no ad ready, it starts a new load and tells the game at once that nothing
                // was shown.
                if( !isUnityLoaded() ) {

                    unityPreload();

                    Erudit.Instance().mView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            EruditLib.onUnityAdvertise(0);
                        }
                    });
                } else {


                    UnityAds.show(Erudit.Instance(), "video", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                            Erudit.Instance().mView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    EruditLib.onUnityAdvertise(0);
                                }
                            });
                        }

                        @Override
                        public void onUnityAdsShowStart(String placementId) {
                            // The ad being shown is used up, so loading the next one starts here,
                            // and loadUnity stays false until that one arrives.
                            unityPreload();
                        }

                        @Override
                        public void onUnityAdsShowClick(String placementId) {

                        }

                        @Override
                        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                            Erudit.Instance().mView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    EruditLib.onUnityAdvertise(1);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
