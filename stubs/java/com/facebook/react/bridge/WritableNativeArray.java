// Stand-in for React Native's bridge: the array that crosses to JavaScript, kept as a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        mValues.add(map);
    }

    void pushObject(Object value) {
        mValues.add(value);
    }

    /** What JavaScript would receive. */
    public List<Object> toArrayList() {
        // Live list here; React Native copies.
        return mValues;
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
