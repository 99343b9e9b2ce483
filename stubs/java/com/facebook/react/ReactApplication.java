// Stand-in for React Native: implemented by an application that React Native loads.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
