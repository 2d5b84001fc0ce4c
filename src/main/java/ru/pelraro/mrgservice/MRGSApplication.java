/*
 * Records when the app was first registered and last opened, tracks how long sessions last, and
 * queues run and exit events for sending, along with the app's package details. One lazily created
 * instance holds all state. Registration data (bundle identifier, register time, last login time)
 * is archived, encoded with a key and Base64, then kept in user defaults under a single entry that
 * isEffectiveRegistration reads back. startSession stamps the start time and later buffers an
 * "applicationRun" request. endSession adds the elapsed time to the stored totals and buffers
 * "applicationExit". Package details come from PackageManager through the app context and are
 * cached in fields.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.util.Date;

/**
 *  Класс для сбора базовой информации о приложении.
 */

public class MRGSApplication {
	/**
	 * Unix time in seconds when the current session started. endSession subtracts it from the
	 * current time to get the session length.
	 */
	private int _currentSession = 0;
	/**
	 * Day value last seen from MRGS.day(). A mismatch with the stored value marks a new day.
	 */
	private int _currentDay = 0;

	private static MRGSApplication _instance = null;

	/**
	 * Set only by markAsUpdated. While true, getDictionary adds an "updated" entry.
	 */
	private boolean _markedAsUpdated = false;
	/**
	 * Seconds since the epoch, or 0 when markAsUpdated got a null date.
	 */
	private long _registrationDate = 0;

	/**
	 * User-defaults key holding the encoded registration map. The other keys are either entries
	 * inside that map or separate user-defaults entries.
	 */
	private final static String serviceAppKey 		= "MRGServiceApplication";
	private final static String bundleIdentifierKey = "applicationBundleIdentifier";
	private final static String registerTimeKey 	= "applicationRegisterTime";
	private final static String loginTimeKey 		= "applicationLoginTime";
	private final static String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
	private final static String allSessionKey = "allSessionKey";
	private final static String todaySessionKey = "todaySessionKey";
	private final static String currentDayKey = "currentDayKey";

	/**
	 * Synchronized so two threads calling it first cannot create two instances.
	 */
	public static synchronized MRGSApplication instance(){
		if(_instance == null){
			_instance = new MRGSApplication();
		}

		return _instance;
	}

	public void markAsUpdated(Date createDate){
		_markedAsUpdated = true;
		// Dividing milliseconds by 1000 gives seconds, e.g. 1500000000123 ms becomes 1500000000.
		_registrationDate = (createDate != null) ? createDate.getTime() / 1000 : 0;
	}

	/**
	 * Running totals of session seconds, reloaded from user defaults before each update.
	 */
	private int _allSessions = 0;
	private int _todaySession = 0;

	/**
	 * Returns true only on the first run, when nothing is stored yet, after saving the identifier
	 * and setting both times to now. On later runs it refreshes only the login time and returns
	 * false.
	 */
	boolean registerApplication(){
		int time = MRGS.timeUnix();
		String stored = MRGS.getUserDefaults(serviceAppKey, null);
		if(stored != null){
			MRGSMap dict = loadAppInfo(stored);
			if(dict != null){
				dict.addObject(loginTimeKey, time);
				saveAppInfo(dict);
			}
			return false;
		} else {
			MRGSMap dict = new MRGSMap();
			dict.addObject(bundleIdentifierKey, getApplicationBundleIdentifier());
			dict.addObject(registerTimeKey, time);
			dict.addObject(loginTimeKey, time);
			saveAppInfo(dict);
		}

		return true;
	}

	/**
	 * True at most once: when the last login falls between one day and eight days after
	 * registration, inclusive. For example, registered at 1000 with last login at 90000 gives a
	 * window of 87400 to 692200, so it returns true and sets a flag that makes every later call
	 * return false.
	 */
	boolean isEffectiveRegistration(){
		String stored = MRGS.getUserDefaults(serviceAppKey, null);
		MRGSMap dict = loadAppInfo(stored);
		if(dict == null) return false;

		boolean alreadyGiven = MRGS.getUserDefaults(effectiveRegAlreadyGiven, false);
		if(alreadyGiven) return false;

		int lastLoginTime = (Integer)dict.get(loginTimeKey);
		int firstLoginTime = (Integer)dict.get(registerTimeKey);

		int day = 24 * 60 * 60;
		int week = day * 7;
		firstLoginTime += day;
		boolean isEffectiveTime = firstLoginTime <= lastLoginTime && lastLoginTime <= (firstLoginTime + week);

		if(isEffectiveTime){
			MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
		}

		return isEffectiveTime;
	}

	private MRGSApplication(){

	}

	/**
	 * The map is archived to bytes, encoded with a key string from MRGSDefine, and Base64-encoded
	 * so it can be stored as a string. loadAppInfo must reverse these steps with the same key.
	 */
	private void saveAppInfo(MRGSMap dict){
		String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
		byte[] archive = MRGSArchive.archiveWithObject(dict).encodeObject();
		String str = Base64.encodeToString(MRGS.encode(archive, key.getBytes()), Base64.DEFAULT);
		MRGS.setUserDefaults(serviceAppKey, str);
	}

	/**
	 * Returns null when the decoded archive is not an MRGSMap, so callers treat such data as
	 * having no registration.
	 */
	private MRGSMap loadAppInfo(String dataStored){
		String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
		byte[] data = MRGS.decode(Base64.decode(dataStored, Base64.DEFAULT), key.getBytes());
		Object obj = MRGSArchive.unarchiveObjectWithData(data);
		if(obj instanceof MRGSMap){
			return (MRGSMap)obj;
		}

		return null;
	}

	/**
	 * Each getter call fills its cache field first, so the field read on the next line holds the
	 * fresh value. Keys whose values are null are left out.
	 */
	public MRGSMap getDictionary() {
		MRGSMap map = new MRGSMap();
		if(getApplicationBundleIdentifier() != null) {
			map.put("applicationBundleIdentifier", _applicationBundleIdentifier);
		}

		if(getApplicationBundleName() != null) {
			map.put("applicationBundleName", _applicationBundleName);
		}

		if(getApplicationBundleDisplayName() != null) {
			map.put("applicationBundleDisplayName", _applicationBundleDisplayName);
		}

		if(getApplicationVersion() != null) {
			map.put("applicationVersion", _applicationVersion);
		}

		if(getApplicationBuild() != null) {
			map.put("applicationBuild", _applicationBuild);
		}

		if(_markedAsUpdated) {
			map.put("updated", _registrationDate);
		}

		return map;
	}

	/**
	 * Same as getDictionary minus version and build, and used for the run and exit payloads.
	 */
	private MRGSMap getSendDictionary(){
		MRGSMap dict = getDictionary();
		dict.remove("applicationVersion");
		dict.remove("applicationBuild");
		return dict;
	}

	/**
	 * Runs only when the stored day differs from the current one. Time already spent, clamped to 0
	 * when it is negative or over a day, goes into the all-session total, the session restarts at
	 * the current time, and the stored today total is reset to 0.
	 */
	void dateChange(){
		_currentDay = MRGS.getUserDefaults(currentDayKey, 0);
		if(_currentDay != MRGS.day()) {
			_currentDay = MRGS.day();
			MRGS.setUserDefaults(currentDayKey, _currentDay);

			float session = MRGS.timeUnix() - _currentSession;
			if(session > 24 * 60 * 60 || session < 0) session = 0;

			// The time so far counts once: the session goes on from here on the new day.
			_allSessions = MRGS.getUserDefaults(allSessionKey, 0);
			_allSessions += session;
			_todaySession += session;
			_currentSession = MRGS.timeUnix();

			_todaySession = 0;

			MRGS.setUserDefaults(todaySessionKey, _todaySession);
			MRGS.setUserDefaults(allSessionKey, _allSessions);
		}
	}

	/**
	 * On a new day, the stored today total is reset before the session starts.
	 */
	void startSession(){
		_currentDay = MRGS.getUserDefaults(currentDayKey, 0);
		if(_currentDay != MRGS.day()) {
			_currentDay = MRGS.day();
			MRGS.setUserDefaults(currentDayKey, _currentDay);
			MRGS.setUserDefaults(todaySessionKey, 0);
		}

		_currentSession = MRGS.timeUnix();

		// Runs with the device dictionary once MRGSDevice delivers it. Data that is not an MRGSMap
		// is dropped and nothing is queued.
		MRGSDevice.Callback callback = new MRGSDevice.Callback(){
			public void callback(Object data){
				if(data instanceof MRGSMap){
					MRGSMap inMap = new MRGSMap();
					inMap.put("GET", new MRGSMap("action", "applicationRun"));

					MRGSMap payload = (MRGSMap)data;
					// The device map itself becomes the POST body, with the app's details nested
					// under "application".
					payload.addObject("application", MRGSApplication.this.getSendDictionary());
					inMap.put("POST", payload);

					MRGSTransferManager.addToSendingBuffer(inMap);
				}
			}
		};

		MRGSDevice.instance().getSendDictionary(callback);
	}

	/**
	 * Elapsed time counts only if it is between 0 and 86400 seconds, otherwise 0. For example, a
	 * start at 1000 and an end at 1600 adds 600 to both stored totals, which are then sent along
	 * with this session's length.
	 */
	void endSession(){
		int sessionTime = MRGS.timeUnix() - _currentSession;
		if(sessionTime > 24 * 60 * 60 || sessionTime < 0) sessionTime = 0;

		_allSessions = MRGS.getUserDefaults(allSessionKey, 0);
		_todaySession = MRGS.getUserDefaults(todaySessionKey, 0);

		_allSessions += sessionTime;
		_todaySession += sessionTime;

		MRGS.setUserDefaults(allSessionKey, _allSessions);
		MRGS.setUserDefaults(todaySessionKey, _todaySession);

		MRGSMap inMap = new MRGSMap();
		inMap.put("GET", new MRGSMap("action", "applicationExit"));

		MRGSMap payload = new MRGSMap();
		payload.addObject("session", sessionTime);
		payload.addObject("allSession", _allSessions);
		payload.addObject("todaySession", _todaySession);
		payload.addObject("application", getSendDictionary());

		inMap.put("POST", payload);

		MRGSTransferManager.addToSendingBuffer(inMap);
	}

	private String _applicationBundleIdentifier; // Уникальный идентификатор приложения.
	private String _applicationBundleDisplayName;// Имя приложения
	private String _applicationBundleName;		 //Имя приложения в файле
	private String _applicationVersion;		 // Имя версии приложения
	private String _applicationBuild;			 //Имя версии сборки приложения

	/**
	 * Caches the package name. If the context call throws, the error is logged and null is
	 * returned, and the next call tries again.
	 */
	String getApplicationBundleIdentifier()
	{
		if(_applicationBundleIdentifier == null)	{
			try {
				_applicationBundleIdentifier = MRGService.getAppContext().getPackageName();
			}
			catch (Throwable e)
			{
				MRGSLog.error("getApplicationBundleIdentifier", e);
			}
		}

		return _applicationBundleIdentifier;
	}

	/*!
	\brief	Получение имени приложения из файла настроек.
	\return	Строка с именем приложения.
	*/
	public String getApplicationBundleName() {
		// Gives "(unknown)" when PackageManager returns no ApplicationInfo. A missing package
		// leaves the field null, so the next call tries again.
		if(_applicationBundleName == null) {
			Context context = MRGService.getAppContext();
			if(context == null) {
				MRGSLog.v("Unique: context is not initialized, initialize it first");
				_applicationBundleName = null;
			}

			if(context != null) {
				try {
					Context appContext = context.getApplicationContext();
					if(appContext != null) {
						PackageManager packagemanager = appContext.getPackageManager();
						if(packagemanager != null) {
							ApplicationInfo applicationinfo = packagemanager.getApplicationInfo(context.getPackageName(), 0);
							_applicationBundleName = applicationinfo != null ? (String) packagemanager.getApplicationLabel(applicationinfo):"(unknown)";
						}
					}
				}
				catch (PackageManager.NameNotFoundException e) {
					_applicationBundleName = null;
				} catch (Throwable e) {
					MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
				}
			}
		}

		return _applicationBundleName;
	}


	/*!
	\brief	Получение отображаемого имени приложения.
	\return	Строка с отображаемым именем приложения.
	*/
	private String getApplicationBundleDisplayName() {
		// Looks up the label through the cached bundle identifier. Failures are logged and leave
		// the field null, so the next call retries.
		if(_applicationBundleDisplayName == null) {
			try {
				Context context = MRGService.getAppContext();
				if(context != null) {
					PackageManager pm = context.getPackageManager();
					if(pm != null) {
						ApplicationInfo ai = pm.getApplicationInfo(getApplicationBundleIdentifier(),  PackageManager.GET_META_DATA);
						_applicationBundleDisplayName = pm.getApplicationLabel(ai).toString();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			} catch (Throwable e) {
				MRGSLog.error("Exception on getApplicationBundleDisplayName - " + e.getMessage(), e);
			}
		}

		return _applicationBundleDisplayName;
	}

	/**
	 * Shares its cache field with the no-argument version, so whichever runs first sets the value
	 * for both. The context must be non-null, and only NameNotFoundException is caught.
	 */
	String getApplicationBundleDisplayName(Context context) {
		if(_applicationBundleDisplayName == null) {
			try {
				PackageManager pm = context.getPackageManager();
				if(pm != null) {
					ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),  PackageManager.GET_META_DATA);
					_applicationBundleDisplayName = pm.getApplicationLabel(ai).toString();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
		}

		return _applicationBundleDisplayName;
	}



	/*!
	\brief	Получение версии приложения из файла.
	\return	Строка с версией приложения.
	*/
	public String getApplicationVersion() {
		if(_applicationVersion == null) {
			try {
				Context context = MRGService.getAppContext();
				if(context != null) {
					String packageName = context.getPackageName();
					PackageManager packagemanager = context.getPackageManager();
					if(packagemanager != null) {
						// versionName, the human-readable version from the manifest.
						_applicationVersion = packagemanager.getPackageInfo(packageName, 0).versionName;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				_applicationVersion = null;
			} catch (Throwable e) {
				MRGSLog.error("Exception on getAppVersion - " + e.getMessage(), e);
			}
		}

		return _applicationVersion;
	}


	/*!
	\brief	Получение версии сборки приложения из файла.
	\return	Внутренний номер версии сборки.
	*/
	String getApplicationBuild(){
		if(_applicationBuild == null) {
			try {
				Context context = MRGService.getAppContext();
				if(context != null) {
					PackageManager packagemanager = context.getPackageManager();
					if(packagemanager != null) {
						// Turns the numeric versionCode into a decimal string, e.g. 42 becomes
						// "42".
						_applicationBuild = ""+packagemanager.getPackageInfo(context.getPackageName(), 0).versionCode;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				_applicationBuild = null;
			} catch (Throwable e) {
				Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
			}
		}

		return _applicationBuild;
	}

	/* appSecret */
	private String _appSecret = null;
	void setAppSecret(String apiKey){
		_appSecret = apiKey;
	}

	/* appSecret */
	String getAppSecret(){
 		// Returns an empty string rather than null when no secret has been set.
 		return _appSecret == null ? "" : _appSecret;
	}

	/* idApp */
	String _appId = null;
	void setAppId(String id){
		_appId = id;
	}

	/* idApp */
	String getAppId(){
		// Returns an empty string rather than null when no id has been set.
		return _appId == null ? "" : _appId;
	}

}
