// Stand-in for React Native's bridge: an array handed to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(WritableMap map);
}
