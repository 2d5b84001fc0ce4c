/*
 * Keeps a process-wide registry of up to ten local user records, each stored in a numbered slot,
 * and tracks which one is logged in. The slot map is loaded lazily from an encoded file by
 * getUsersInfo, changed only in memory by the register, login, logout and remove methods, and
 * written back to disk only when onPause calls saveUsersInfo. Registration, login, logout,
 * deletion and JSON upload also queue a map with a GET action and a POST payload on
 * MRGSTransferManager. The logged-in user is held in separate fields, filled by
 * authorizationUserWithId and cleared by logoutCurrentUser, with slot 0 meaning nobody is logged
 * in.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSUsers 
{
	/**
	 * Valid slot numbers run from 1 to this value, and it also caps how many records the map may
	 * hold before registration is refused.
	 */
	private static final int 	_maxUserSlotCount		= 10;
	
	private static final String _slotKey				= "slot";
	private static final String _userIdKey				= "userId";
	private static final String _loginTimeKey			= "loginTime";
	private static final String _logoutTimeKey			= "logoutTime";
	private static final String _registerTimeKey		= "registerTime";
	private static final String _currentUserKey			= "currentUser";
	private static final String _allUsersKey			= "allUsers";
	
	private static final String _extension				= ".properties";
	
	private static MRGSUsers	_instance				= null;
	
	/**
	 * In-memory slot map keyed by slot number, each value a user record; null until the first
	 * successful load or registration.
	 */
	private MRGSMap	_usersInfo = null;

	/**
	 * Slot of the logged-in user; 0 means no user is logged in, and the public getters check it
	 * against 1..10 before using the other current-user fields.
	 */
	private int _currentSlot = 0;
	
	private String _currentUserId;
	private int _currentLoginTime;
	private int _currentLogoutTime;
	private int _currentRegisterTime;
	
	/**
	 * Synchronized so that concurrent first calls create and initialise only one instance.
	 */
	public static synchronized MRGSUsers instance()
	{
		if (_instance == null)
		{
			_instance = new MRGSUsers();
			_instance.init();
		}
		
		return _instance; 
	}
	
	private MRGSUsers()
	{
		
	}
	
	private void init()
	{
		
	}
	
	
	/**
	 * Probes slots 1 to 10 in order and returns the first with no record, so with slots 1 and 2
	 * taken it returns 3. It falls back to 1 when there is no map or every slot is full, so
	 * callers must check capacity first, as both registerNewUser overloads do.
	 */
	private int getFirstFreeSlot()
	{
		int slot = 0;
		
		MRGSMap users = getUsersInfo();
		
		if (users !=null)
		{
			for (int i = 0; i < _maxUserSlotCount; i++)
			{
				slot++;
				
				MRGSMap user = (MRGSMap) users.get(slot);
				
				if (user == null)
				{
					return slot;
				}
			}
		}
		
		return 1;
	}
	
	private String getUsersInfoPath()
	{
		return MRGSFileManager.getPastboardPath() + "users" + _extension;
	}
	
	/**
	 * Scans every stored record and reports whether any already carries the given user id; a
	 * missing map counts as no match.
	 */
	private boolean isBusySlotId(String userId)
	{
		MRGSMap users = getUsersInfo();
		
		if (users != null)
		{
			Iterator<Object> it = users.keySet().iterator();
			
			while (it.hasNext())
			{
				Object key = it.next();
				
				MRGSMap user = (MRGSMap)users.get(key);
								
				String id = user.get(_userIdKey).toString();

				if (id.equals(userId))
				{
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Reads the users file, decodes it with a key taken from MRGSDefine and unarchives it into the
	 * slot map. It returns null when the file is missing, decoding fails or the archive yields
	 * nothing.
	 */
	MRGSMap loadUsersInfo()
	{
		byte[] data = MRGSFileManager.readFile(getUsersInfoPath());
		
		if (data == null)
		{
			return null;
		}
		
		data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
		
		if (data != null)
		{
			MRGSMap users = (MRGSMap)MRGSArchive.archiveWithData(data).decodeObject();
			if (users != null)
				return users;
		}
		return null;
		
	}
	
	/**
	 * Archives the map, encodes it with the same key loadUsersInfo uses, and writes it to the
	 * users file. It returns false on a null map or any exception, and otherwise returns the write
	 * result.
	 */
	boolean saveUsersInfo(MRGSMap UsersInfo)
	{
		if (UsersInfo == null)
		{
			MRGSLog.error("can`t save, usersInfo is null");
			return false;
		}
		
		try {
			
			byte[] data = MRGSArchive.archiveWithObject(UsersInfo).encodeObject();
			data = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        	return MRGSFileManager.writeFile(data, getUsersInfoPath());
        } 
        catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
		
		return false;
	}
	
	
	/**
	 * Refuses when ten records already exist, then uses an MD5 of a random UUID as the id and
	 * places it in the lowest free slot.
	 */
	public String registerNewUser()
	{
		MRGSMap usersInfo = getUsersInfo();
		
		if (usersInfo != null && usersInfo.size() >= _maxUserSlotCount)
		{
			MRGSLog.error("Not enough free slots!");
			return null;
		}
		
		int freeSlot = getFirstFreeSlot();
		String generatedId = MRGS.md5(generateUUID());
		
		return registerNewUser(generatedId, freeSlot);
	}
	
	/**
	 * Same capacity check and slot choice as the no-argument overload, but with an id supplied by
	 * the caller.
	 */
	public String registerNewUser(String userId)
	{
		MRGSMap usersInfo = getUsersInfo();
		
		if (usersInfo != null && usersInfo.size() >= _maxUserSlotCount)
		{
			MRGSLog.error("Not enough free slots!");
			return null;
		}
		
		int freeSlot = getFirstFreeSlot();
		
		return registerNewUser(userId,freeSlot);
	}
	
	/**
	 * Rejects slots outside 1..10, an occupied slot, or an id already in use; the last two checks
	 * run only when a map exists. MyTracker is told of the user before the record is stored. The
	 * new record gets the current registration time and zero login and logout times, and it
	 * replaces the cached map in memory only.
	 */
	public String registerNewUser(String userId, int slot)
	{
		if (slot > MRGSUsers._maxUserSlotCount || slot < 1)
		{
			MRGSLog.error("user slot should be <= " + MRGSUsers._maxUserSlotCount + " and > 0");
			return null;
		}
		
		MRGSMap users = getUsersInfo();

		if (users != null)
		{
			MRGSMap user = (MRGSMap) users.get(slot);

			if (user != null)
			{
				MRGSLog.error("slot " + slot + " already busy");
				return null;
			}
			
			if (isBusySlotId(userId))
			{
				MRGSLog.error("user id " + userId + " already busy");
				return null;
			}
		}
		else
		{
			MRGSLog.v("users list is empty");
		}
		if (MRGSMyTracker.getInstance() != null)
		{
			//Устанавливаем стандартные информационные поля
			MRGSMyTracker.getInstance().setUserId(userId);

			//сообщаем MyTracker о регистрации нового пользователя
			MRGSMyTracker.getInstance().registerUser(userId);
		}
			
		MRGSMap newUser = new MRGSMap();
		
		newUser.addObject(_registerTimeKey, MRGS.timeUnix());		
		newUser.addObject(_loginTimeKey, 0);		
		newUser.addObject(_logoutTimeKey, 0);		
		newUser.addObject(_userIdKey, userId);		
		newUser.addObject(_slotKey, slot);		
		
		MRGSLog.v("registerNewUser with id: " + userId + " at slot: " + slot);
		
		if (users == null)
		{
			users = new MRGSMap();
		}
		
		users.addObject(slot, newUser);
		
		setUsersInfo(users);
		
		//Отсылаем информацию о регистрации 
		MRGSMap data = new MRGSMap();
		
		// The request sent to the server pairs a GET part naming the action with a POST part
		// holding the full record and the device language.
		data.addObject("GET", new MRGSMap("action", "userRegister"));
		
		MRGSMap post = new MRGSMap();
		
		post.addObject("user", newUser);
		post.addObject("language", MRGSDevice.instance().getLanguage());
		
		data.addObject("POST", post); 
		
		MRGSTransferManager.addToSendingBuffer(data);
		
		return userId;
	}
	
	/**
	 * Picks the record with the greatest login time across slots 1 to 10. Because the comparison
	 * is strict, ties keep the lower slot, so if no one has logged in the lowest occupied slot
	 * wins. An empty map, a missing map or any error gives an empty result.
	 */
	public Optional<MRGSMap> getLastLoggedInUser() {
        try {
            MRGSMap users = getUsersInfo();
            if (users != null && users.size() > 0) {
                MRGSMap lastLoggedUser = null;
                for (int i = 1; i <= _maxUserSlotCount; i++) {
                    MRGSMap currentUser = (MRGSMap) users.get(i);
                    if (currentUser != null) {
                        if (lastLoggedUser == null) {
                            lastLoggedUser = currentUser; // initialize once
                        }

                        int currentUserLoginTime = (int) currentUser.get(_loginTimeKey, 0);
                        int lastLoggedUserLoginTime = (int) lastLoggedUser.get(_loginTimeKey, 0);
                        if (currentUserLoginTime > lastLoggedUserLoginTime) {
                            lastLoggedUser = currentUser;
                        }
                    }
                }
                return Optional.ofNullable(lastLoggedUser);
            }
        } catch (Throwable t) {
            MRGSLog.error("Error getting last loggedin user");
        }

        return Optional.empty();
    }
	
	/**
	 * Returns an empty string, not null, when the user is null or has no id.
	 */
	public String getUserIdFromUser(MRGSMap user) {
		String result = "";
		if (user != null) {
			result = user.get(_userIdKey, "").toString();
		}
		return result;
    }
	
	// создаем нового пользователя в указанную ячейку
	public String registerNewUserInSlot(int slot)
	{
		String generatedId = MRGS.md5(generateUUID());
		
		return registerNewUser(generatedId, slot);
	}
	
	// возвращает всех пользователей и их параметры
	public MRGSList getAllUsers()
	{
		MRGSMap users = getUsersInfo();
		
		MRGSList list = new MRGSList();
		
		if (users != null)
		{
			Iterator<Object> it = users.keySet().iterator();
			
			while (it.hasNext())
			{
				Object key = it.next();
				
				MRGSMap user = (MRGSMap) users.get(key);
								
				list.add(user);
			}
		}
		
		return list;
	}
	
	// возвращает текущего авторизированного пользователя
	public MRGSMap getCurrentUser()
	{
		if (_currentSlot > 0 && _currentSlot <= _maxUserSlotCount)
		{
			MRGSMap current = new MRGSMap();

			current.addObject(_userIdKey, _currentUserId);
			current.addObject(_loginTimeKey, _currentLoginTime);
			current.addObject(_logoutTimeKey, _currentLogoutTime);
			current.addObject(_registerTimeKey, _currentRegisterTime);
			current.addObject(_slotKey, _currentSlot);
			
			MRGSLog.v("getCurrentUser userId: " + _currentUserId + " slot: " + _currentSlot);

			return current;
		}
		
		MRGSLog.v("getCurrentUser user is null");

		return null;
	}
	
	//возвращает текущий userId залогиненного пользователя
	public String getCurrentUserId()
	{
		String userId = null; 
		
		MRGSMap user = getCurrentUser();
		
		if (user != null)
		{
			if (user.objectForKey(_slotKey) != null &&  Integer.parseInt(user.objectForKey(_slotKey).toString()) > 0)
		    {
				userId = user.objectForKey(_userIdKey).toString();	
		    }
		}
		
		MRGSLog.v("getCurrentUserId " + userId);

		return userId;
	}
	
	// удаляет пользователя из списка пользователей
	public boolean removeUser(String userId)
	{
		MRGSMap users = getUsersInfo();
		
		if (users != null)
		{		
			Iterator<Object> it = users.keySet().iterator();
			
			while (it.hasNext())
			{
				Object key = it.next();
				
				MRGSMap user = (MRGSMap)users.get(key);

				if (user != null)
				{
					if (user.get(_userIdKey).toString().equals(userId))
					{
						users.remove(key);
						
						setUsersInfo(users);
						
						// отсылаем серверу юзера для удаления
						sendUserDelete(user);
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Looks the record up directly by slot key; an empty slot or missing map returns false and
	 * sends nothing.
	 */
	public boolean removeUser(int userSlot)
	{
		MRGSMap users = getUsersInfo();
		
		if (users != null)
		{
			MRGSMap user = (MRGSMap) users.get(userSlot);
	
			if (user != null)
			{
				users.remove(userSlot);

				setUsersInfo(users);

				// отсылаем серверу юзера для удаления
				sendUserDelete(user);

				return true;
			}
		}
		
		return false;
	}
	
	// удаляет всех пользователей из списка пользователей
	public void removeAllUser()
	{
		MRGSMap users = getUsersInfo();

		if (users != null && !users.isEmpty())
		{
			// Copying the keys first lets each removeUser call change the map without disturbing
			// this loop; every removal queues its own delete request.
			Object[] userSlots = users.keySet().toArray();
		
			// удаляем пользователей из соответствующих слотов
			for(Object key : userSlots)
		    {
		        removeUser(Integer.parseInt(key.toString()));
		    }
		}
	}
	
	/**
	 * Finds the record by id, stamps the current time as its login time, and copies its fields
	 * into the current-user cache. The login request is queued after the cache is filled, and
	 * server data is then reloaded. It returns false when no record matches or no map exists.
	 */
	public boolean authorizationUserWithId(String userId)
	{
		MRGSLog.v("authorizationUserWithId: " + userId);
		
		MRGSMap users = getUsersInfo();
		
		if (users != null)
		{
			Iterator<Object> it = users.keySet().iterator();
			
			while (it.hasNext())
			{
				Object key = it.next();
				
				MRGSMap user = (MRGSMap)users.valueForKey(key);

				String id = user.valueForKey(_userIdKey).toString();
								
				if (id.equals(userId))
				{
					if (MRGSMyTracker.getInstance() != null)
					{
						//Устанавливаем стандартные информационные поля
						MRGSMyTracker.getInstance().setUserId(id);

						//сообщаем MyTracker что был сделан логин пользователя
						MRGSMyTracker.getInstance().authorizeUser(id);
					}
					
					user.addObject(_loginTimeKey, MRGS.timeUnix());
					
					// The record was changed in place, so this put and the next setUsersInfo keep
					// the map cached; nothing reaches disk until onPause.
					users.addObject(key, user);
					
					setUsersInfo(users);
					
					//Отсылаем информацию о залогине 
					MRGSMap data = new MRGSMap();
					
					data.addObject("GET", new MRGSMap("action", "userLogin"));
					
					MRGSMap post = new MRGSMap();
					
					post.addObject("user", user);
					post.addObject("language", MRGSDevice.instance().getLanguage());
					
					data.addObject("POST", post); 
					
					if (user.objectForKey(_userIdKey) != null)
		            {
						_currentUserId = user.objectForKey(_userIdKey).toString();
						MRGSLog.v("authorizationUserWithId setCurrentUserId: " + _currentUserId);
		            }
					if (user.objectForKey(_loginTimeKey) != null)
		            {
						_currentLoginTime = Integer.parseInt(user.objectForKey(_loginTimeKey).toString());
		            }
					if (user.objectForKey(_logoutTimeKey) != null)
		            {
						_currentLogoutTime = Integer.parseInt(user.objectForKey(_logoutTimeKey).toString());
		            }
					if (user.objectForKey(_registerTimeKey) != null)
		            {
						_currentRegisterTime = Integer.parseInt(user.objectForKey(_registerTimeKey).toString());
		            }
					if (user.objectForKey(_slotKey) != null)
		            {
						_currentSlot = Integer.parseInt(user.objectForKey(_slotKey).toString());
		            }
					
					MRGSTransferManager.addToSendingBuffer(data);
					
					MRGSServerData.instance().loadData();
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void logoutCurrentUser()
	{
		MRGSLog.v("logoutCurrentUser");

		MRGSMap user = getCurrentUser();

		if (user != null)
		{
			// user is a copy built by getCurrentUser, so writing it back under its slot replaces
			// the stored record with just these five fields. A user removed meanwhile stays
			// removed.
			user.setObject(_logoutTimeKey, MRGS.timeUnix());
	
			MRGSMap users = getUsersInfo(); 
			
			MRGSMap stored = (MRGSMap) users.get(user.valueForKey(_slotKey));
			if (stored != null && user.valueForKey(_userIdKey).equals(stored.valueForKey(_userIdKey)))
				users.setObject(user.valueForKey(_slotKey), user);
	
			setUsersInfo(users);
			
			//Отсылаем информацию о разлогине 
			MRGSMap data = new MRGSMap();
			
			data.addObject("GET", new MRGSMap("action", "userLogout"));
				
			MRGSMap post = new MRGSMap();
			
			post.addObject("user", user);
			post.addObject("language", MRGSDevice.instance().getLanguage());
			
			data.addObject("POST", post); 
			
			MRGSTransferManager.addToSendingBuffer(data);

			// Slot 0 marks that no user is logged in, so getCurrentUser and sendUserJsonData
			// refuse until the next login.
			_currentSlot = 0;
			_currentLoginTime = 0;
			_currentLogoutTime = 0;
			_currentRegisterTime = 0;
			_currentUserId = "";

			MRGSLog.v(String.format("Logout user ID=%s slot=%s", user.objectForKey(_userIdKey).toString(), user.objectForKey(_slotKey).toString()));
		}
	}
	
	/**
	 * The only place where the cached map is written to disk; if the map was never loaded or
	 * created, saveUsersInfo logs an error and nothing is written.
	 */
	public void onPause()
	{
		saveUsersInfo(_usersInfo);
	}
	
	public void onResume()
	{
		
	}
	
	/**
	 * Queues a userDelete request carrying the removed record and the device language.
	 */
	private void sendUserDelete(MRGSMap user)
	{
		//Отсылаем информацию для серверного удаления 
		MRGSMap data = new MRGSMap();
		
		data.addObject("GET", new MRGSMap("action", "userDelete"));
		
		MRGSMap post = new MRGSMap();
		
		post.addObject("user", user);
		post.addObject("language", MRGSDevice.instance().getLanguage());
		
		data.addObject("POST", post); 
		
		MRGSTransferManager.addToSendingBuffer(data);
	}
	
	String generateUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Loads from disk only while the cache is null, so when the file is missing each call tries to
	 * read it again.
	 */
	public MRGSMap getUsersInfo()
	{
		if (_usersInfo == null)
		{
			_usersInfo = loadUsersInfo();
		}
		return _usersInfo;
	}
	
	/**
	 * Replaces only the in-memory map; persistence happens in saveUsersInfo.
	 */
	void setUsersInfo(MRGSMap usersInfo)
	{
		_usersInfo = usersInfo;
	}
	
	/**
	 * Queues the caller's JSON string along with the current user id and slot, returning false and
	 * sending nothing when no user is logged in.
	 */
	public boolean sendUserJsonData(String userJsonData)
	{
		if (_currentSlot >= 1 && _currentSlot <= MRGSUsers._maxUserSlotCount)
		{
			//Отсылаем JSON-данные текущего пользователя 
			MRGSMap data = new MRGSMap();
			
			data.setObject("userId", _currentUserId);
			data.setObject("userSlot", _currentSlot);
			data.setObject("jsonDada",userJsonData);
			
			MRGSMap json = new MRGSMap();

			json.put("GET", new MRGSMap("action", "userJsonData"));
			json.put("POST", data);
			
			MRGSTransferManager.addToSendingBuffer(json);
			
			return true;
		}
		
		return false;
	}
}
