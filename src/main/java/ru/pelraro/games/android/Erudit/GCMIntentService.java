/*
 * Turns push messages from the GCM base service into either a system notification or an in-app
 * reload. On registration the id goes to the Erudit singleton's view and purchase objects;
 * unregistration, deleted messages and errors are only logged. Each message reads a "started" flag
 * from private preferences: unless it equals 1 the body becomes a notification, otherwise chat and
 * game messages queue a reload on the Erudit view. Notifications pick their icon by platform level
 * and their sound by message type, and all share one id.
 */
package ru.pelraro.games.android.Erudit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
 
 	/**
 	 * Sender id handed to the base service in the constructor.
 	 */
 	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
 	static final String DISPLAY_MESSAGE_ACTION = "ru.pelraro.games.android.Erudit.DISPLAY_MESSAGE";
 	private static final String TAG = "GCMIntentService";
 	private int m_id = 0;
 	
  public GCMIntentService() {
    super(SENDER_ID);
  }

  /**
   * Method called on device registered
   **/
  @Override
  protected void onRegistered(Context context, String registrationId) {
    Log.i(TAG, "Device registered: regId = " + registrationId);
  	// The id is passed to the view with a fixed second argument of 1, then mPurchase is called
  	// with -3 and "push".
  	Erudit.Instance().mView.setPushId(registrationId, 1);
  	Erudit.Instance().mPurchase.setPrice(-3, "push");
	}

  /**
   * Method called on device unregistered
   * */
  @Override
  protected void onUnregistered(Context context, String registrationId) {
    Log.i(TAG, "Device unregistered");
  }

  /**
   * Method called on Receiving a new message
   * */
  @Override
  protected void onMessage(Context context, Intent intent) {
  	SharedPreferences pref = getSharedPreferences("gcm_file", Context.MODE_PRIVATE);
  	// A missing flag reads as -1, so messages that arrive before anything writes the flag always
  	// become notifications.
  	int started = pref.getInt("started", -1);
  	if (started != 1) {
	    // Either extra may be null; a null type still yields a notification, with the default
	    // sound.
	    String message = intent.getExtras().getString("gcm.notification.body");
	    String type = intent.getExtras().getString("type");
	    generateNotification(context, message, type);
  	} else {
  		String type = intent.getExtras().getString("type");
  		// Only the "chat" and "game" types trigger work here; any other or missing type is dropped
  		// without a notification.
  		if (type != null && type.equals("chat")) {
		    String user_id = intent.getExtras().getString("fromid");
  			
  			// Local Runnable carrying the sender id, so the EruditLib call is made by whatever
  			// runs mView's queued events, not directly here.
  			class reloadChat implements Runnable {
  				private String m_userId;
  				reloadChat (String user_id) {
  					m_userId = user_id;
  				}
  				
					public void run() {
						EruditLib.reloadChat(m_userId);
					}
  			}
        Erudit.Instance().mView.queueEvent(new reloadChat(user_id));
  		} else if (type != null && type.equals("game")) {
		    String id = intent.getExtras().getString("mid");
  			
  			// Same pattern as the chat case, keyed by the "mid" extra.
  			class reloadGame implements Runnable {
  				private String m_gameId;
  				reloadGame (String game_id) {
  					m_gameId = game_id;
  				}
  				
					public void run() {
						EruditLib.reloadGame(m_gameId);
					}
  			}
        Erudit.Instance().mView.queueEvent(new reloadGame(id));
  		}
  	}
}

  /**
   * Method called on receiving a deleted message
   * */
  @Override
  protected void onDeletedMessages(Context context, int total) {
    Log.i(TAG, "Received deleted messages notification");
  }

  /**
   * Method called on Error
   * */
  @Override
  public void onError(Context context, String errorId) {
    Log.i(TAG, "Received error: " + errorId);
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
    Log.i(TAG, "Received recoverable error: " + errorId);
    // Returning the base class result keeps its retry decision unchanged.
    return super.onRecoverableError(context, errorId);
  }
 
  /**
   * Create a notification to inform the user that server has sent a message.
   */
  private static void generateNotification(Context context, String message, String type) {
  	
  	// Lollipop and later get the picon drawable, earlier releases the icon drawable.
  	int icon;
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
  		icon = R.drawable.picon;
  	} else
  		icon = R.drawable.icon;
  	
    long when = System.currentTimeMillis();
    
    NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
    
  	// Starts from the default notification sound; "chat" and "game" switch to raw resources of
  	// this package. A null type makes compareTo throw, the empty catch absorbs it, and the default
  	// sound stays.
  	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  	try {
  		if (type.compareTo("chat") == 0) {
  			uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/chat");
  		} else if (type.compareTo("game") == 0) {
  			uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/push");
  		}
  	} catch (Exception e) {

  	}
    
  	// Создание билдера уведомлений.
  	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
  																			.setSmallIcon(icon)
  																			.setContentTitle("Эрудит")
  																			.setContentText(message)
  																			.setWhen(when)
  																			.setAutoCancel(true)
  																			.setSound(uri)
  																			.setCategory("msg")
  																			.setVibrate(new long[] {300, 1000})
  																			.setPriority(Notification.PRIORITY_HIGH)
  																			;
  	// Big text style lets a long message show in full when the notification is expanded.
  	NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle()
  																				.bigText(message)
  																				.setBigContentTitle("Эрудит");
  	builder.setStyle(notificationStyle);
  	Intent notificationIntent = new Intent(context, Erudit.class);
  	// CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing Erudit activity and clear what sits
  	// above it, instead of stacking a new copy.
  	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
  	builder.setContentIntent(contentIntent);
  	Notification notification = builder.build();
  	notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
    // The fixed id 0 makes each new notification replace the one still on screen rather than add
    // another.
    notificationManager.notify(0, notification);
  }
}
