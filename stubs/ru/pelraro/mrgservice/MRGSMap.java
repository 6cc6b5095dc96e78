// Stand-in for the SDK core's map: a HashMap with typed and nested reads and JSON output.
package ru.pelraro.mrgservice;

import java.util.HashMap;

import ru.pelraro.mrgservice.utils.MRGSJson;

public class MRGSMap extends HashMap<Object, Object> {

    /**
     * The value under key when it has the default's type, else the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        return value != null && defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    /**
     * Walks nested maps along the keys; null when a step is missing or not a map.
     */
    public Object getFromPath(Object... keys) {
        Object value = this;
        for (Object key : keys) {
            if (!(value instanceof MRGSMap)) {
                return null;
            }
            value = ((MRGSMap) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
