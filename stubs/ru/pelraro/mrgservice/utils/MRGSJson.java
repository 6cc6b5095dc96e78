// Stand-in for the SDK core's JSON helpers, over org.json: objects become MRGSMap, arrays MRGSList.
package ru.pelraro.mrgservice.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

public class MRGSJson {

    /**
     * Null when the text is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        try {
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static MRGSList listWithString(String json) {
        try {
            return (MRGSList) fromJson(new JSONArray(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String stringWithList(MRGSList list) {
        return toJson(list).toString();
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Maps become JSONObject, collections JSONArray, null JSONObject.NULL.
     */
    public static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return value == null ? JSONObject.NULL : value;
    }
}
