// Stand-in for React Native's bridge (which needs a phone's native libraries): only what the
// app's modules use, under React Native's own names.
package com.facebook.react.bridge;

/** A JavaScript-side module that native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {
}
