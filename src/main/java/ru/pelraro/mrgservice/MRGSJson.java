/*
 * Converts between org.json values and the library's own MRGSMap and MRGSList containers, in both
 * directions and at every nesting level. Parsing goes from a string to a JSONObject or JSONArray,
 * then through toMap or toList, with fromJson deciding for each value whether to recurse.
 * Serialising goes the other way through _createJSON. The public string helpers catch parse and
 * build errors, log them and return null, so callers must treat null as failure; toJSON is a
 * separate converter for any Map or Iterable.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSJson {
	
	/**
	 * Each Map becomes a JSONObject keyed by key.toString() and each Iterable a JSONArray;
	 * anything else, null included, is returned as is for the JSON library to accept or reject.
	 * For example, a List inside a Map becomes an array inside an object.
	 */
	public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable) object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    public static boolean isEmptyObject(JSONObject object) {
        // Android's JSONObject.names() returns null rather than an empty array when there are no
        // keys, and this test relies on that.
        return object.names() == null;
    }

    public static MRGSMap getMap(JSONObject object, String name) throws JSONException {
        // Throws JSONException when the name is missing or its value is not an object.
        return MRGSJson.toMap(object.getJSONObject(name));
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            // JSONObject keys are always strings, so this cast holds.
            String key = (String) keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        // JSON null becomes Java null, so the containers never hold JSONObject.NULL; strings,
        // numbers and booleans pass through unchanged.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }
    
    
    /**
     * A malformed string is logged here and gives null instead of an exception.
     */
    private static MRGSMap _mapWithString(String str) throws IOException {
        MRGSMap dic = null;
        try {
            JSONObject json = new JSONObject(str);
            dic = toMap(json);
        } catch (JSONException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return dic;
    }

    private static MRGSList _listWithString(String str) throws IOException {
        MRGSList arr = null;
        try {
            JSONArray jsonArr = new JSONArray(str);
            arr = toList(jsonArr);
        } catch (JSONException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return arr;
    }

    public static MRGSMap mapWithString(String str) {
        // Empty input returns null before any parsing, so no error is logged for it.
        if (MRGSStringUtils.isEmpty(str))
            return null;

        MRGSMap map = null;
        try {
            map = _mapWithString(str);
        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return map;
    }

    /**
     * Unlike mapWithString this has no emptiness check; an empty string fails in the JSONArray
     * parser, is logged, and also gives null.
     */
    public static MRGSList listWithString(String str) {
        MRGSList list = null;
        try {
            list = _listWithString(str);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return list;
    }

    private static Object _createJSON(Object obj) throws JSONException {
        // Only MRGSMap and MRGSList are expanded. Unlike in toJSON, a plain Map or List nested
        // inside is returned unchanged and left to JSONObject.put to handle.
        if (obj instanceof MRGSMap) {
            JSONObject json = new JSONObject();
            for (Object key : ((MRGSMap) obj).keySet()) {
                Object res = _createJSON(((MRGSMap) obj).get(key));
                json.put(key.toString(), res);
            }
            return json;
        } else if (obj instanceof MRGSList) {
            JSONArray jsonArr = new JSONArray();
            for (Object item : (MRGSList) obj) {
                jsonArr.put(_createJSON(item));
            }
            return jsonArr;
        }
        return obj;
    }

    public static String stringWithMap(MRGSMap map) {
        String str = null;
        try {
            // The cast holds because an MRGSMap argument always takes the first branch of
            // _createJSON.
            JSONObject json = (JSONObject) _createJSON(map);
            str = json.toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return str;
    }

    public static String stringWithList (MRGSList list) {
        String str = null;
        try {
            JSONArray jsonArr = (JSONArray) _createJSON(list);
            str = jsonArr.toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        return str;
    }
}
