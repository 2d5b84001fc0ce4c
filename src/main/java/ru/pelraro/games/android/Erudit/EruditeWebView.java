/*
 * Shows a web page in a WebView and turns its redirects into native callbacks. The URL and
 * optional exit string, message and id come from intent extras, with a fixed authorize URL as the
 * default. After each page finishes, a URL containing the exit string closes the activity and
 * sends the message and id on; a URL whose fragment carries an access token, refresh token and
 * user id sends those three and closes it; an error URL flags an error and closes it. onDestroy
 * then reports cancel or error from the two flags, and every native call is queued on the game
 * view.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EruditeWebView extends Activity {
	private WebView webView;
	/**
	 * Set once all three tokens were read; onDestroy then sends no cancel.
	 */
	private boolean m_bLoad = false;
	/**
	 * Set by the error branch so onDestroy reports onMmError.
	 */
	private boolean m_bError = false;
	private EruditeWebView m_self = null;

	/**
	 * These three come from intent extras; a non-null exit string switches page handling to the
	 * exit-string mode.
	 */
	private String m_exitString = null;
	private String m_message = null;
	private String m_id = null;
	
	/**
	 * Returns this activity once onCreate has run and null before; being non-static, it needs a
	 * reference to the instance already.
	 */
	EruditeWebView Instance()
	{
		return m_self;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	m_self = this;
        super.onCreate(savedInstanceState);
               
        String url = "https://connect.pelraro.ru/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=token&redirect_uri=http%3A%2F%2Fconnect.pelraro.ru%2Foauth%2Fsuccess.html&scope=messages";
       
        // When any extras exist, the "url" extra replaces the default URL and the other three are
        // read as well.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
        	 url = bundle.getString("url");        	 
        	 m_exitString = bundle.getString("exit");
        	 m_message = bundle.getString("message");
        	 m_id = bundle.getString("id");
        	 
        }
        
              
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for every page this view loads.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        
          
        
        webView.setWebViewClient(new WebViewClient() {
        	  
        	  @Override
        	  public void onPageStarted(WebView view, String url, Bitmap favicon){
        	   super.onPageStarted(view, url, favicon);
        	  }
        	   
        	  @Override
        	  public void onPageFinished(WebView view, String url){
        		  
        	   super.onPageFinished(view, url);
        	   // In exit-string mode, pages whose URL lacks it end here; a matching URL closes the
        	   // activity, queues the message and id to native code, and still falls through to
        	   // the token check.
        	   if (m_exitString != null)
        	   {
        		  if (url.contains(m_exitString))
        		  {
        			  finish();
        			  Erudit.Instance().mView.queueEvent(new Runnable() { 			  
    					public void run() { 
    						EruditLib.onVkMessage(m_message, m_id);
    						
    					}  			  
        			  });
        		  }
        		  else
        			  return;
        	   }
        	   if (url.contains("access_token"))
        	   {
        		   // E.g. "…success.html#access_token=a&refresh_token=r&…" splits into the page
        		   // and the fragment; a URL with no '#' or more than one is not parsed.
        		   String []urlParts = url.split("#");
        		   if (urlParts.length == 2)
        		   {
            		   String []params = urlParts[1].split("&");
            		   String access="", refresh = "", uid="";

            		   for (String one : params)
            		   {
	            		    // A parameter with no '=', or with '=' inside its value, splits into
	            		    // other than two parts and is ignored.
	            		    String[] pair = one.split("=");
	            			try 
	            			{
	            		            if (pair.length == 2) 
	            		            {
	            	                   String key = pair[0];
	            	                   String value = pair[1];
	            	                   if (key.equals("refresh_token"))	            	                	   
	            	                       refresh = value;	            	                     
	            	                   else if (key.equals("access_token"))
	            	                	   access = value;
	            	                   else if (key.equals("x_mailru_vid"))
	            	                	   uid = value;	            	                   
	            				 } 	            					
	            			} catch (Exception e) {
	            				e.printStackTrace();
	            			}            	
            		   }
                	   // Only when all three values are non-empty are they passed on and the
                	   // activity closed; otherwise the page stays open.
                	   if (!access.isEmpty() && !refresh.isEmpty() &&
                			!uid.isEmpty())
                	   {
                		   m_bLoad = true;

                		   class MmParams implements Runnable
           		        {
           		            String m_access;
           		            String m_refresh;
           		            String m_id;
           		            public MmParams(String access,String refresh,String id)
           		            {
           		                m_access = access;
           		                m_refresh = refresh;
           		                m_id = id;
           		            }
           		            
           		            public void run() { 
          		            	EruditLib.onMmOpen(m_access, m_refresh, m_id);
           		            }
           		        };
           		        // Queued on the game view so EruditLib.onMmOpen runs from the view's event
           		        // queue.
           		        Erudit.Instance().mView.queueEvent(new MmParams(access, refresh, uid));               		   
                		   
	                	    Log.d("WebView", "uid:"+uid);
	                	 	
	         			    finish();                	 
                	   }                	   
        		   }
        		else if (url.contains("error"))
    	        {
        			// Reached only when the URL has access_token but not exactly one '#'.
        			// onDestroy then reports onMmError instead of a cancel.
        			m_bError  = true;
        			finish();
    	        }        		   
        	   }        	  
        	   
        	  }
        	});
        	  
        	setContentView(webView);
        
    }
    
    
    /**
     * The two flags alone decide the report, whatever closed the activity; a token result (m_bLoad
     * set, m_bError clear) queues nothing here.
     */
    @Override
    public void onDestroy()
    {
    	// Native code receives exactly one outcome here: cancel when neither a token nor an error
    	// was taken, otherwise the error report if flagged.
    	if (!m_bLoad && !m_bError)
    		Erudit.Instance().mView.queueEvent(new Runnable() { 
    	  		public void run() { 
    	      	EruditLib.onCancel();
    	  		}
    	      }); 
    	else if (m_bError)
    		Erudit.Instance().mView.queueEvent(new Runnable() { 
    	  		public void run() { 
    	      		EruditLib.onMmError("error");
    	  		}
    	      });     	
        
    	super.onDestroy();
    }
    
    
}
