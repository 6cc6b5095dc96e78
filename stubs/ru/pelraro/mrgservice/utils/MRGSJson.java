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
        return toJsonString(list);
    }

    public static String stringWithMap(MRGSMap map) {
        return toJsonString(map);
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
     * JSON text of maps, collections, strings, numbers, booleans and null. A double keeps its
     * fraction ("1.0"), so it reads back as a Double.
     */
    public static String toJsonString(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.charAt(out.length() - 1) != '{') {
                    out.append(',');
                }
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Object item : (Collection<?>) value) {
                if (out.charAt(out.length() - 1) != '[') {
                    out.append(',');
                }
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else {
            out.append(value);
        }
    }
}
