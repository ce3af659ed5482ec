// Stand-in of the platform class: a fluent builder over a String-keyed map.
package kd.wtc.wtbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, Object> map;

    private MapBuilder(Map<String, Object> map) {
        this.map = map;
    }

    public static MapBuilder newInstance() {
        return new MapBuilder(new LinkedHashMap<>(16));
    }

    /** Starts from a copy of the given map; null gives an empty builder. */
    public static MapBuilder newInstance(Map<String, Object> src) {
        MapBuilder builder = newInstance();
        if (src != null) {
            builder.map.putAll(src);
        }
        return builder;
    }

    public static Map<String, Object> toSingleMap(String key, Object value) {
        return newInstance().setAttribute(key, value).toMap();
    }

    public MapBuilder setAttribute(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public MapBuilder setAll(Map<String, Object> values) {
        map.putAll(values);
        return this;
    }

    /** Moves the value of oldKey to newKey when oldKey is present. */
    public MapBuilder replaceKeyIfExist(String oldKey, String newKey) {
        if (map.containsKey(oldKey)) {
            map.put(newKey, map.remove(oldKey));
        }
        return this;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Map<String, Object> toMap() {
        return map;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
