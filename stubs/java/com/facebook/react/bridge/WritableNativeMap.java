// Stand-in for React Native's bridge: the map that crosses to JavaScript, kept here as a Java map
// in insertion order.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        mValues.put(key, value);
    }

    void putObject(String key, Object value) {
        mValues.put(key, value);
    }

    /** What JavaScript would receive. */
    public Map<String, Object> toHashMap() {
        // Live map here; React Native returns a fresh copy.
        return mValues;
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
