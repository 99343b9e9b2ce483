// Stand-in for React Native's bridge: builds the maps and arrays handed to JavaScript.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * makeNativeMap and makeNativeArray throw on null and store nested maps and lists unconverted,
 * unlike React Native, which returns empty containers for null and converts nested values; toJson,
 * which React Native lacks, converts them only when writing.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap nativeMap = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.putObject(entry.getKey(), entry.getValue());
        }
        return nativeMap;
    }

    public static WritableNativeArray makeNativeArray(List<?> list) {
        WritableNativeArray nativeArray = new WritableNativeArray();
        for (Object value : list) {
            nativeArray.pushObject(value);
        }
        return nativeArray;
    }

    /** The JSON text JavaScript would see for a value crossing the bridge. */
    public static String toJson(Object value) {
        if (value instanceof WritableNativeMap) {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).toHashMap().entrySet()) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(JSONObject.quote(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return builder.append('}').toString();
        }
        if (value instanceof WritableNativeArray) {
            StringBuilder builder = new StringBuilder("[");
            for (Object item : ((WritableNativeArray) value).toArrayList()) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(toJson(item));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Map) {
            return toJson(makeNativeMap((Map<String, Object>) value));
        }
        if (value instanceof List) {
            return toJson(makeNativeArray((List<?>) value));
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
