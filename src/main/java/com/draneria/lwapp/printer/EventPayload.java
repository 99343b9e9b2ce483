package com.draneria.lwapp.printer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class EventPayload {

    /**
     * A map of the two given entries, for an event payload.
     */
    public static WritableMap of(String key1, int value1, String key2, int value2) {
        // A new map on each call. If key1 equals key2, the second value replaces the first.
        WritableMap map = Arguments.createMap();
        map.putInt(key1, value1);
        map.putInt(key2, value2);
        return map;
    }
}
