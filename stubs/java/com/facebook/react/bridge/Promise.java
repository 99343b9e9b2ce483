// Stand-in for React Native's bridge: the answer of a @ReactMethod to its JavaScript caller.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
