/*
 * Hosts the game as a single portrait activity: it builds an EruditView, sound, service, advert
 * and purchase helpers, prepares data and temp folders, and starts EruditLib through
 * generateLogin, setDeviceName and initApp. Calls into EruditLib from other threads are mostly
 * wrapped in Runnables and passed to mView.queueEvent. Lifecycle callbacks forward to each helper,
 * then poll until the view reports the matching state. VK, OK and Facebook logins report back
 * through callbacks and onActivityResult. An EditText placed above the screen edge takes
 * soft-keyboard input and relays text and caret positions to the game. The static m_self set in
 * onCreate must exist before any static helper runs.
 */
package ru.pelraro.games.android.Erudit;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;

public class Erudit extends AppCompatActivity {
	static final String EXTRA_MESSAGE = "message";
	static final String SENDER_ID = "YOUR_SENDER_ID";
	static final String DISPLAY_MESSAGE_ACTION =
			"ru.pelraro.games.android.Erudit.DISPLAY_MESSAGE";
	protected static final String OK_APP_ID = "YOUR_OK_APP_ID";
	protected static final String OK_APP_KEY = "YOUR_OK_APP_KEY";
	protected static final String OK_REDIRECT_URL = "okauth://ok" + OK_APP_ID;
	/**
	 * Three states for the onBackPressed handshake: BEGIN means the game has not answered yet,
	 * FAILED lets the default back action finish the activity, and any other answer means the game
	 * consumed the press.
	 */
	static final int PROCESS_BEGIN = -1;
	static final int PROCESS_FAILED = 0;
	static final int PROCESS_OK = 1;

	/**
	 * Set in onCreate and returned by Instance(). It stays null until then, so onCancel,
	 * beginPurchase and the keyboard callbacks depend on onCreate having run.
	 */
	private static Erudit m_self;
	/**
	 * Set only when the game rejects a back press; onDestroy then kills the process after
	 * super.onDestroy.
	 */
	private boolean m_bExit = false;
	KeyboardEditText et;

	/**
	 * The startsWith check is case-sensitive. For example, manufacturer "samsung" and model
	 * "SM-G960F" give "Samsung SM-G960F", while a model that already begins with the manufacturer
	 * string is returned alone, capitalized.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Returns "" for null or empty input and uppercases only the first character, so "xiaomi"
	 * becomes "Xiaomi" and "Pixel" is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Status bar height in pixels. It stays 0 whenever onCreate switches the window to fullscreen.
	 */
	public int mStatusSize = 0;
	/**
	 * Bottom of the display rectangle, used as the screen height. Values below 500 force
	 * fullscreen.
	 */
	public int mDeviceSize = 0;
	public String mDeviceName;
	public String mAndroidVersion;
	/**
	 * False until the first onStart finishes, so that first start skips EruditLib.login. The open*
	 * methods clear it, so returning from a login screen also skips the login call.
	 */
	public boolean bStart = false;
	public EruditView mView = null;
	public EruditSound mSound = null;
	public EruditPurchase4 mPurchase = null;
	public EruditService mService = null;
	public EruditAdvertise mAdvert = null;
	public boolean m_bShowKeyboard = false;
	public String mVersion = "0.0";
	public int mVersionCode = 0;
	/**
	 * Volatile because the view's queued Runnable writes it while the UI thread polls it in
	 * onBackPressed.
	 */
	static volatile int m_process;

	static Erudit Instance() {
		return m_self;
	}

	ActivityResultLauncher<Collection<VKScope>> m_vk = null;
	Odnoklassniki m_ok = null;
	private CallbackManager callbackManager;

	/**
	 * Used by the VK and OK paths to report a cancelled login. The game is told on the view's
	 * event queue, not on the caller's thread.
	 */
	static void onCancel() {
		Erudit.Instance().mView.queueEvent(new Runnable() {
			public void run() {
				EruditLib.onCancel();
			}
		});
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Erudit.m_self = this;
		// Registers the launcher that openVk later starts with the requested scopes. The callback
		// below receives either a Success or a Failed result.
		m_vk = VK.login(this, new ActivityResultCallback<VKAuthenticationResult>() {
			@Override
			public void onActivityResult(final VKAuthenticationResult result) {
				// Each of the two casts sits in its own try, so the cast that does not match the
				// result type throws and is silently skipped. The user id is narrowed to int
				// before it reaches onVkOpen.
				try {
					VKAuthenticationResult.Success s1 = (VKAuthenticationResult.Success) result;
					EruditLib.onVkOpen(s1.getToken().getAccessToken(), (int) s1.getToken().getUserId().getValue());
				} catch (Exception e) {
				}

				try {

					// The error code and message are captured, but vk_error.run only calls
					// Erudit.onCancel, so the game sees any VK failure as a cancel.
					VKAuthenticationResult.Failed s = (VKAuthenticationResult.Failed) result;
					final int error_code = s.getException().getWebViewError();
					final String error_string = s.getException().getMessage();
					class vk_error implements Runnable {
						public vk_error(int code, String msg) {
							m_code = code;
							m_msg = msg;
						}
						@Override
						public void run() {
							Erudit.onCancel();
						}

						int m_code;
						String m_msg;
					}
					Erudit.Instance().mView.queueEvent(new vk_error(error_code, error_string));

				} catch (Exception e) {
				}
			}
		});

		m_ok = new Odnoklassniki(this, OK_APP_ID, OK_APP_KEY);
		// On success this calls testIfInstallationSourceIsOK, which has an empty body; an error is
		// only logged.
		m_ok.checkValidTokens(new OkListener() {
			public void onSuccess(JSONObject json) {
				testIfInstallationSourceIsOK();
			}


			public void onError(String error) {
				Log.d("OK:", error);
			}
		});
		FacebookSdk.sdkInitialize(this);
		// This manager must receive activity results in onActivityResult, otherwise the Facebook
		// callback below never fires.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
													new FacebookCallback<LoginResult>() {
														@Override
														public void onSuccess(LoginResult loginResult) {
															// Unlike onCancel and onError, which queue their
															// work, success calls EruditLib.onFbOpen directly on
															// the thread that delivers the callback.
															EruditLib.onFbOpen(loginResult.getAccessToken().getToken());
														}

														@Override
														public void onCancel() {
															Erudit.Instance().mView.queueEvent(new Runnable() {
																public void run() {
																	EruditLib.onCancel();
																}
															});
														}

														@Override
														public void onError(FacebookException exception) {
															class fb_error implements Runnable {
																fb_error(String msg) {
																	m_msg = msg;
																}

																@Override
																public void run() {
																	EruditLib.onFbError(m_msg);
																}

																private String m_msg;
															}
															Erudit.Instance().mView.queueEvent(new fb_error(exception.getMessage()));
														}
													});
		// Uses the overload that takes receiver flags. Where that overload is missing,
		// NoSuchMethodError is caught and the receiver stays unregistered, which is why onDestroy
		// ignores IllegalArgumentException.
		try {
			registerReceiver(mHandleMessageReceiver,
						   new IntentFilter(DISPLAY_MESSAGE_ACTION),
						   Context.RECEIVER_VISIBLE_TO_INSTANT_APPS | Context.RECEIVER_EXPORTED);
		} catch (NoSuchMethodError err) {
		}

		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force to portrait mode

		mStatusSize = 0;


		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Worked cases: a height of 480 sets fullscreen and leaves mStatusSize at 0. A height of
		// 1920 reads the system status_bar_height dimension instead. If that lookup throws, the
		// code falls back to fullscreen.
		Rect size = new Rect();
		display.getRectSize(size);
		mDeviceSize = size.bottom;
		if(mDeviceSize < 500) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			try {
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					mStatusSize = getResources().getDimensionPixelSize(resourceId);
				}
			} catch (NoSuchMethodError exc) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} catch (Exception exc) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		// These helpers must exist before setContentView and before onStart and onResume, which
		// call them without null checks.
		mView = new EruditView();
		mSound = new EruditSound();
		mService = new EruditService();
		mAdvert = new EruditAdvertise();

		setContentView(mView);

		PackageManager pm = this.getPackageManager();
		ApplicationInfo ai = null;
		// Looks up the package by its literal name. If it is not found, onCreate aborts with a
		// RuntimeException and the rest of startup never runs.
		try {
			ai = pm.getApplicationInfo("ru.pelraro.games.android.Erudit", 0);

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersion = pInfo.versionName;
			//noinspection deprecation
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				mVersionCode = (int) pInfo.getLongVersionCode();
			} else {
				mVersionCode = pInfo.versionCode;
			}
			mVersionCode = pInfo.versionCode;

		}
		catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate activity, aborting...");
		}

		// The APK path and data directory are both passed to initApp below.
		String sPath = ai.sourceDir;

		String dataPath = ai.dataDir;
		String tempPath = dataPath + "/temp";
		File tempDir = new File(tempPath);
		boolean bFilesDir = true;
		// mkdir returns false both when the folder already exists and when creation fails, so
		// isDirectory tells these apart. If the folder is still missing, initApp receives dataPath
		// as its temp folder.
		if (!tempDir.mkdir()) {
			bFilesDir = tempDir.isDirectory();
		}

		// Collects the names of files ending in ".dmp" in the temp folder and passes them to
		// initApp. File.list returns null if temp is not a directory.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(final File directory, final String fileName) {
				if (fileName.endsWith(".dmp")) {
					return true;
				}
				return false;
			}
		};
		final String[] keyFiles = tempDir.list(filter);

		// создание папки темп для кашей
		File puzzleDir = new File(dataPath + "/temp/puzzle");
		// The mkdir results are not acted on; a folder that already exists is left as is.
		if (!puzzleDir.mkdir()) {
			puzzleDir.isDirectory();
		}
		File cashDir = new File(dataPath + "/temp/cash");
		if (!cashDir.mkdir()) {
			cashDir.isDirectory();
		}

		File ext_filesdir = getExternalFilesDir("");
		String ext_path = ext_filesdir.getAbsolutePath();
		// A new random UUID is made on every onCreate and given to generateLogin together with the
		// external files path.
		UUID uuid = UUID.randomUUID();
		String device_id = uuid.toString();
		EruditLib.generateLogin(ext_path, device_id);

		mDeviceName = getDeviceName();
		EruditLib.setDeviceName(mDeviceName);
		String release = Build.VERSION.RELEASE;
		// For example, SDK 29 with release "10" gives "29 (10)".
		mAndroidVersion = "" + Build.VERSION.SDK_INT + " (" + release + ")";

		// Runs after generateLogin and setDeviceName, and passes the hardcoded language code "ru".
		EruditLib.initApp(sPath, dataPath, (bFilesDir) ? tempPath : dataPath, "ru", keyFiles);

		mPurchase = new EruditPurchase4();
		mPurchase.initialize(this, true);
		mPurchase.setPrice(-3, "push");
		// Fetches the push token asynchronously. A failed task is ignored; on success the token
		// goes to setPushId directly on the listener's thread, not through the view queue.
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					if(!task.isSuccessful()) {
						return;
					}
					EruditLib.setPushId(task.getResult().getToken(), 0);
				}
			});

	}

	/**
	 * Clears bStart so the return trip skips EruditLib.login, and logs out any existing VK session
	 * so the login screen is always shown. The result arrives in the launcher callback set up in
	 * onCreate.
	 */
	public void openVk() {
		this.bStart = false;
		List<VKScope> list = new ArrayList<VKScope>();
		list.add(VKScope.FRIENDS);
		list.add(VKScope.WALL);
		list.add(VKScope.PHOTOS);
		list.add(VKScope.MESSAGES);
		list.add(VKScope.OFFLINE);
		if (VK.isLoggedIn()) {
			VK.logout();
		}
		m_vk.launch(list);
	}

	/**
	 * Opens EruditWebView. Any exception from startActivity is swallowed.
	 */
	public void openMm() {
		this.bStart = false;
		Intent intent = new Intent(this, EruditWebView.class);
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}


	@Override
	protected void onPause() {
		// Hides the soft keyboard and removes the hidden field, then queues onKeyboardClose before
		// mView.onPause so the game learns the keyboard closed.
		if (text_field != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) Erudit.Instance().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(text_field.getWindowToken(), 0);
		}
		m_bShowKeyboard = false;
		deleteText();
		Instance().mView.queueEvent(new Runnable() {
			public void run() {
				EruditLib.onKeyboardClose();
			}
		});
		try {
			mView.onPause();
			mSound.onPause(EruditSound.SOUND | EruditSound.MUSIC);
			mService.onPause();
			mAdvert.onPause();
			// Blocks the UI thread, polling every 15 ms until the view reports paused. An
			// exception from any helper ends the whole block early, including this wait.
			while (!mView.isPaused()) {
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification posted by the app each time it comes to the foreground.
		notificationManager.cancelAll();
		mView.onResume();
		mService.onResume();
		deleteText();
		// Waits, polling every 15 ms, until the view reports it has resumed; only then is the
		// advert helper resumed.
		while (!mView.isResumed()) {
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mAdvert.onResume();
	}

	@Override
	protected void onDestroy() {
		// The view is destroyed and waited on before sound shutdown and the receiver
		// unregistration. The references are then nulled, so later callbacks that touch them would
		// hit null.
		mView.onDestroy();
		while (!mView.isDestroyed()) {
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mSound.onDestroy();
		// The receiver is not registered where registerReceiver with flags is missing.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (IllegalArgumentException err) {
		}

		mView = null;
		mSound = null;
		mAdvert = null;
		mPurchase = null;
		mService = null;
		super.onDestroy();
		if (m_bExit) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onStart() {
		String key = "started";
		// Sets "started" to 1 in the "gcm_file" preferences; onStop writes 0. commit writes
		// synchronously before the service is started.
		SharedPreferences prefs = getSharedPreferences("gcm_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, 1);
		editor.commit();
		mService.onStart();

		super.onStart();
		mAdvert.onStart();
		mView.onStart();
		// Example: after openVk clears bStart, the next onStart skips EruditLib.login and then
		// sets bStart back to true, so later restarts do log in again.
		if (bStart) {
			mView.queueEvent(new Runnable() {
				public void run() {
					EruditLib.login();
				}
			});
		}
		bStart = true;
	}

	@Override
	protected void onStop() {
		String key = "started";
		SharedPreferences prefs = getSharedPreferences("gcm_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, 0);
		editor.commit();
		mService.onStop();
		mAdvert.onStop();
		mView.onStop();
		// Asks the game to log out, then polls isLogout every 10 ms until it returns nonzero, and
		// after that waits for the view to stop.
		EruditLib.logout();
		while (EruditLib.isLogout() == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (!mView.isStopped()) {
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.onStop();
	}

	/**
	 * Can be called from any thread. The purchase is handed to the UI thread with type and id in
	 * that order.
	 */
	public static void beginPurchase(int type, int id) {
		class purchase implements Runnable {
			purchase(int type, int id) {
				m_type = type;
				m_id = id;
			}
			public void run() {
				m_self.mPurchase.beginPurchase(m_type, m_id);
			}
			int m_type;
			int m_id;
		}
		// Hands the work to the UI thread through m_self, which requires onCreate to have run.
		m_self.runOnUiThread(new purchase(type, id));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results are tried in this order: OK authorization, OK viral requests, Facebook, then
		// purchases, with the first handler that claims the result ending the chain. Only an
		// unclaimed result, or any result while mPurchase is null, reaches super.
		if (m_ok.isActivityRequestOAuth(requestCode)) {
			m_ok.onAuthActivityResult(requestCode, resultCode, data, getAuthListener());
			return;
		}

		if (m_ok.isActivityRequestViral(requestCode)) {
			m_ok.onActivityResultResult(requestCode, resultCode, data, getToastListener());
			return;
		}

		boolean b = callbackManager.onActivityResult(requestCode, resultCode, data);
		if (b) {
			return;
		}

		if (mPurchase == null || !mPurchase.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Sets BEGIN, queues EruditLib.pressBackButton on the view's event queue, and polls every
		// 2 ms until the queued Runnable stores its answer. Only PROCESS_FAILED lets the default
		// back action run and marks the process for killing in onDestroy.
		m_process = PROCESS_BEGIN;
		mView.queueEvent(new Runnable() {
			public void run() {
				m_process = EruditLib.pressBackButton();
			}
		});
		while (m_process == PROCESS_BEGIN) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (m_process == PROCESS_FAILED) {
			m_bExit = true;
			super.onBackPressed();
		}
	}

	/**
	 * Off-screen input field for the soft keyboard. It is null whenever no keyboard session is
	 * open.
	 */
	public KeyboardEditText text_field = null;

	/**
	 * Detaches the field from its parent and clears the reference. A second call does nothing
	 * because of the null check.
	 */
	void deleteText() {
		if (text_field != null) {
			((ViewGroup) text_field.getParent()).removeView(text_field);
			text_field = null;
		}
	}

	/**
	 * The first call creates the field and shows the keyboard. The caret then moves from the
	 * current selection start by text_end minus text_start; for example, a caret at 3 with start 2
	 * and end 5 moves to 6. Exceptions, such as a position past the text end, are swallowed.
	 */
	void setCursor(int text_start, int text_end) {
		if (text_field == null) {
			createText();
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.showSoftInput(text_field, InputMethodManager.SHOW_IMPLICIT);
		}
		if (text_field != null) {
			try {
				int prev_cursor = text_field.getSelectionStart();
				Editable etext = text_field.getEditableText();
				int position = text_end - text_start;
				Selection.setSelection(etext, prev_cursor + position);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clearing the text fires the TextWatcher, which queues setText with the new empty string.
	 */
	void resetKeyboard() {
		if (this.text_field != null) {
			try {
				this.text_field.setText("");
			} catch (Exception e) {

			}

		}
	}

	void createText() {
		text_field = new KeyboardEditText(this);
		// A Y of -150 equal to the height of 150 puts the field just above the top edge. With its
		// transparent background it is invisible while still holding focus and receiving keyboard
		// input.
		text_field.setWidth(450);
		text_field.setHeight(150);
		text_field.setX(50);
		text_field.setY(-150);

		addContentView(text_field, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		text_field.requestFocus();
		text_field.setClickable(false);
		text_field.setLongClickable(false);
		text_field.setTextIsSelectable(false);
		text_field.setBackgroundColor(Color.TRANSPARENT);
		text_field.setTextColor(Color.RED);
		text_field.setTextSize(24);
		text_field.setSelected(true);
		text_field.setInputType(InputType.TYPE_CLASS_TEXT);
		// Every callback returns false, so no selection menu is shown and copy and paste are not
		// offered.
		text_field.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
		text_field.addTextChangedListener(new TextWatcher() {
			// Snapshots taken in beforeTextChanged and compared in onTextChanged to tell typing
			// from deletion.
			private int prev_cursor = 0;
			private String prev_string;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				int prev_start = text_field.getSelectionStart();
				prev_cursor = prev_start;
				prev_string = text_field.getText().toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String str = text_field.getText().toString();
				int cursor_end = text_field.getSelectionEnd();
				try {
					class SetText implements Runnable {
						SetText(byte[] bytes, int prev, int end) {
							m_str = bytes;
							m_prev = prev;
							m_current = end;
						}

						@Override
						public void run() {
							EruditLib.setText(m_str, m_prev, m_current);
						}

						byte[] m_str;
						int m_prev;
						int m_current;
					}

					// If the caret stayed or moved forward, the new text is sent. If it moved
					// back, as in a deletion, the previous text is sent. Example: "cat" with the
					// caret at 3, then backspace, leaves the caret at 2; since 3 > 2, the bytes of
					// "cat" are sent with 3 and 2. Text always goes to the game as UTF-8 bytes.
					if (prev_cursor <= cursor_end) {
						mView.queueEvent(new SetText(str.getBytes("UTF-8"), prev_cursor, cursor_end));
					} else {
						mView.queueEvent(new SetText(prev_string.getBytes("UTF-8"), prev_cursor, cursor_end));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		text_field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter is consumed. It hides the keyboard, removes the field
				// and queues sendMessage; every other key passes through.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					if (text_field != null) {
						InputMethodManager inputMethodManager = (InputMethodManager) Erudit.Instance().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(text_field.getWindowToken(), 0);
						m_bShowKeyboard = false;
					}
					deleteText();
					Erudit.Instance().mView.queueEvent(new Runnable() {
						public void run() {
							EruditLib.sendMessage();
						}
					});
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * On success both access_token and session_secret_key must be present; a missing field throws
	 * JSONException and is reported as a cancel. Two specific error strings also count as a
	 * cancel, and any other error text goes to onOkError.
	 */
	private OkListener getAuthListener() {
		class okListener implements OkListener, OkAuthListener {
			public void onSuccess(JSONObject obj) {
				try {
					String token = obj.getString("access_token");
					String session_secret = obj.getString("session_secret_key");
					class OkData implements Runnable {
						private String m_token;
						private String m_secret;

						OkData(String token, String secret) {
							m_token = token;
							m_secret = secret;
						}

						public void run() {
							EruditLib.onOkOpen(m_token, m_secret);
						}
					}
					;
					Erudit.Instance().mView.queueEvent(new OkData(token, session_secret));
				} catch (JSONException e) {
					Erudit.onCancel();
				}

			}

			public void onError(final String error) {
				if (error.equals("access_denied")) {
					Erudit.onCancel();
				} else if (error.equals("Авторизация была отменена")) {
					Erudit.onCancel();
				} else {
					class ok_error implements Runnable {
						public ok_error(String msg) {
							m_msg = msg;
						}

						@Override
						public void run() {
							EruditLib.onOkError(m_msg);
						}

						private String m_msg;
					}
					Erudit.Instance().mView.queueEvent(new ok_error(error));
				}
			}

			@Override
			public void onCancel(String reason) {
				Erudit.onCancel();
			}
		}

		return new okListener();
	}

	/**
	 * On success the whole JSON reply is passed as a string to EruditLib.onOkListener through the
	 * view queue; errors are only logged.
	 */
	private OkListener getToastListener() {
		return new OkListener() {
			public void onSuccess(JSONObject jobj) {
				Log.d("OK:", jobj.toString());
				String str = jobj.toString();
				class OkListenerErudit implements Runnable {
					private String m_val;

					OkListenerErudit(String val) {
						m_val = val;
					}

					public void run() {
						EruditLib.onOkListener(m_val);
					}
				}
				mView.queueEvent(new OkListenerErudit(str));
			}


			public void onError(String error) {
				Log.d("OK:", error);
			}
		};
	}

	void openOk() {
		bStart = false;
		// The result returns through onActivityResult, where the OAuth branch hands it to
		// getAuthListener.
		Odnoklassniki.getInstance().requestAuthorization(this, OK_REDIRECT_URL, OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN");
	}

	void openFb() {
		bStart = false;
		// The login result returns through onActivityResult, then callbackManager, then the
		// callback registered in onCreate.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
	}

	void inviteOk(int id) {
		HashMap<String, String> attachment = new HashMap<>();
		// The numeric id is appended as the p query parameter of the invite link and sent under
		// the "st.comment" key.
		String str = "Привет, сыграй со мной в Эрудит! https://game.example/?p=" + id;
		attachment.put("st.comment", str);
		Odnoklassniki.getInstance().performAppSuggest(this, attachment);
	}

	void inviteFb(String fb_to, int id) {

		String str = "Привет, сыграй со мной в Эрудит! https://game.example/?p=" + id;
		// The request targets exactly one recipient, the id given in fb_to.
		String[] fb_array = {fb_to};

		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(str)
				.setRecipients(Arrays.asList(fb_array))
				.build();
		new GameRequestDialog(this).show(content);
	}

	/**
	 * Inner, non-static class, so it can reach the activity's state through Erudit.this.
	 */
	public class KeyboardEditText extends EditText {

		public KeyboardEditText(Context context) {
			super(context);
		}

		public KeyboardEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public KeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {

			// User has pressed Back key. So hide the keyboard
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP) {
				// The event is still passed to super afterwards, so the input method also handles
				// the back key.
				Erudit.this.m_bShowKeyboard = false;
				Erudit.Instance().deleteText();
				Erudit.Instance().mView.queueEvent(new Runnable() {
					public void run() {
						EruditLib.onKeyboardClose();
					}
				});
			}
			return super.onKeyPreIme(keyCode, event);
		}
	}

	/**
	 * Has an empty body, so calling it does nothing.
	 */
	void checkKeyboard() {
	}

	private void testIfInstallationSourceIsOK() {
	}

	/**
	 * onReceive ignores every broadcast. The receiver exists so that onCreate can register it and
	 * onDestroy can unregister it.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

}
