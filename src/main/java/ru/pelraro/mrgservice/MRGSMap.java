package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of request and response values. Serializable, so whole requests can be saved to files.
 */
public class MRGSMap extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /** Puts the value and returns this map, so calls can be chained. */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(Object key, Object value) {
        put(key, value);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /** The value under key, or defaultValue when there is none. */
    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /** Walks nested maps along the keys; null when a level is missing or is no map. */
    public Object getFromPath(String... keys) {
        Object current = this;
        for (String key : keys) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return new JSONObject(this).toString();
    }
}
