/*
 * Shows a JavaScript-enabled web page full screen and checks each finished page URL to hand
 * results back to the game through events queued on Erudit.Instance().mView. Intent extras choose
 * the start URL and an optional exit substring, along with a message and id. Reaching a URL that
 * contains that substring closes the activity and queues EruditLib.onVkMessage. Otherwise, a
 * finished URL whose fragment carries access, refresh and user values closes it and queues
 * EruditLib.onMmOpen. onDestroy then uses the two flags set by the page handler to queue a cancel
 * or error event, so those flags are set before finish() is called.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EruditWebView extends Activity {

    private WebView webView;
    /**
     * Set once a full token set has been queued; this keeps onDestroy from reporting a cancel.
     */
    private boolean m_bLoad = false;
    /**
     * Set when a token URL does not split into a single fragment but contains "error"; it makes
     * onDestroy queue onMmError.
     */
    private boolean m_bError = false;

    private EruditWebView m_self = null;
    private String m_exitString = null;
    private String m_message = null;
    private String m_id = null;

    /**
     * Returns the instance stored at the start of onCreate; it is null before onCreate runs.
     */
    EruditWebView Instance() {return m_self;}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        m_self = this;
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        String url = "https://connect.pelraro.ru/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=token&redirect_uri=http%3A%2F%2Fconnect.pelraro.ru%2Foauth%2Fsuccess.html&scope=messages";
        // Without extras, the built-in authorize URL is loaded and exit mode stays off; with
        // extras, every value comes from the bundle, including the URL.
        if (bundle != null) {
            url = bundle.getString("url");
            m_exitString = bundle.getString("exit");
            m_message = bundle.getString("message");
            m_id = bundle.getString("id");
        }

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String urlNewPage, Bitmap favicon) {
                super.onPageStarted(view, urlNewPage, favicon);
            }

            @Override
            public void onPageFinished(WebView view, final String urlNewPage) {
                super.onPageFinished(view, urlNewPage);

                // In exit mode, pages not containing the exit substring are ignored. A match
                // finishes the activity and queues onVkMessage, then falls through to the token
                // check, and since neither flag is set, onDestroy also queues onCancel.
                if(m_exitString != null) {
                    if(!urlNewPage.contains(m_exitString)) {
                        return;
                    }
                    finish();
                    Erudit.Instance().mView.queueEvent(new Runnable(){
                        @Override public void run() {
                            EruditLib.onVkMessage(m_message,m_id);
                        };
                    });
                }
                if(!urlNewPage.contains("access_token")) {
                    return;
                }

                // The token data is read from the URL fragment: exactly one "#" must split the URL
                // in two, and each "&"-separated pair must split on "=" into exactly two parts to
                // count. For "...#access_token=a&refresh_token=r&x_mailru_vid=7" this yields
                // access "a", refresh "r" and uid "7"; a pair like "k=v=w" is skipped.
                String[] strs = urlNewPage.split("#");
                String access = "";
                String refresh = "";
                String uid = "";
                if(strs.length == 2) {
                    String[] infoToken = strs[1].split("&");
                    for(String param : infoToken) {
                        String[] info = param.split("=");
                        try {
                            if(info.length == 2) {
                                String key = info[0];
                                String value = info[1];
                                if(key.equals("refresh_token")) {
                                    refresh = value;
                                }
                                else if(key.equals("access_token")) {
                                    access = value;
                                }
                                else if(key.equals("x_mailru_vid")) {
                                    uid = value;
                                }
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // All three values are required; if any is missing, the activity stays open
                    // and later page loads are checked again.
                    if(access.isEmpty() || refresh.isEmpty() || uid.isEmpty()) {
                        return;
                    }

                    m_bLoad = true;

                    // Copies the three values into fields so the queued callback runs with them
                    // after this handler has returned.
                    class MmParams implements Runnable {
                        String m_accessToken = null;
                        String m_refreshToken = null;
                        String m_id = null;

                        public MmParams(String accessToken,String refreshToken,String id) {
                            m_accessToken = accessToken;
                            m_refreshToken = refreshToken;
                            m_id = id;
                        }
                        public void run() {
                            EruditLib.onMmOpen(m_accessToken, m_refreshToken, m_id);
                        }
                    };
                    Erudit.Instance().mView.queueEvent(new MmParams(access,refresh,uid));

                    Log.d("WebView", "uid:" + uid);

                    finish();
                }
                else if(urlNewPage.contains("error")) {
                    m_bError = true;
                    finish();
                }
            }
        });
        setContentView(webView);
    }

    @Override
    public void onDestroy() {
        // Leaving without a complete token set or an error page is reported as a cancel.
        if (!m_bLoad && !m_bError) {
            Erudit.Instance().mView.queueEvent(new Runnable(){
                @Override public void run() {
                    EruditLib.onCancel();
                };
            });
        }
        else if (m_bError) {
            // When m_bLoad is set, no event is queued here, because onMmOpen was already queued
            // before finish().
            Erudit.Instance().mView.queueEvent(new Runnable(){
                @Override public void run() {
                    EruditLib.onMmError("error");
                };
            });
        }
        super.onDestroy();
    }

}
