/*
 * Static helpers shared by the SDK: clock readings in seconds and days, a session id made on first
 * use, an MD5 hex digest, form encoding of nested request maps, a repeating-key XOR over bytes,
 * and typed reads and writes of one private preferences file. The session id sits in a static
 * field, so it lasts for the process until generateSessionId replaces it. The preference helpers
 * call MRGService.getAppContext() on every use, so it must return a context first.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers of the SDK: time, session and unique ids, md5, the form encoding of requests,
 * the byte encoding of stored and sent data, and the user defaults.
 */
class MRGS {

    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static String _sessionId = null;

    /** Seconds since the epoch. */
    static int timeUnix() {
        // Integer division drops the milliseconds; the int cast overflows once the seconds pass
        // 2^31-1.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** Days since the epoch. */
    static int day() {
        // 86400 is the number of seconds in a day, so 172800 gives day 2.
        return timeUnix() / 86400;
    }

    static void generateSessionId() {
        _sessionId = generateUniqueId();
    }

    static String getSessionId() {
        // The first call makes the id; later calls return the same one until generateSessionId
        // runs again.
        if (_sessionId == null) {
            generateSessionId();
        }
        return _sessionId;
    }

    static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255, so byte -1 prints as ff rather than
                // ffffffff; 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            MRGSLog.error("md5", e);
            // Callers get an empty string instead of an exception.
            return "";
        }
    }

    /**
     * The map as form data: key=value pairs joined by '&', URL-encoded; nested maps and lists
     * as prefix[key]=value. prefix names the level the map stands at, null at the top.
     */
    static String formatForHTTP(Map<?, ?> map, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // With prefix "user" and key "id" the name becomes "user[id]".
            appendHTTP(sb, prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]",
                    entry.getValue());
        }
        return sb.toString();
    }

    private static void appendHTTP(StringBuilder sb, String name, Object value) {
        if (value instanceof Map) {
            String nested = formatForHTTP((Map<?, ?>) value, name);
            // An empty nested map adds nothing, so no stray '&' appears.
            if (nested.length() > 0) {
                sb.append(sb.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // A list named "tags" holding "a" and "b" gives tags[0]=a&tags[1]=b; an empty list
                // adds nothing.
                appendHTTP(sb, name + "[" + i + "]", list.get(i));
            }
        } else {
            try {
                // Names are encoded too, so brackets go out as %5B and %5D, and a null value is
                // sent as "null".
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The failed pair is left out and the rest of the map is still written.
                MRGSLog.error("formatForHTTP", e);
            }
        }
    }

    /** Each byte XOR-ed with the key, repeated along the data; decode is the same operation. */
    static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            // Null data, a null key or an empty key returns the input array unchanged.
            return data;
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // With a 2-byte key, bytes 0, 1, 2 use key[0], key[1], key[0]; XOR-ing twice restores
            // the data.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    static byte[] decode(byte[] data, byte[] key) {
        return encode(data, key);
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    static int getUserDefaults(String key, int defaultValue) {
        return userDefaults().getInt(key, defaultValue);
    }

    static long getUserDefaults(String key, long defaultValue) {
        return userDefaults().getLong(key, defaultValue);
    }

    static void setUserDefaults(String key, String value) {
        // apply makes the new value readable here at once and writes it to disk in the background.
        userDefaults().edit().putString(key, value).apply();
    }

    static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    static void setUserDefaults(String key, int value) {
        userDefaults().edit().putInt(key, value).apply();
    }

    static void setUserDefaults(String key, long value) {
        userDefaults().edit().putLong(key, value).apply();
    }
}
