// Stand-in for React Native's host: reads the packages an application hands to React Native.
package com.facebook.react.host;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;

import java.lang.reflect.Method;
import java.util.List;

class ReactNativeHostAccess {

    @SuppressWarnings("unchecked")
    static List<ReactPackage> packages(ReactApplication application) {
        try {
            Method getPackages = com.facebook.react.ReactNativeHost.class.getDeclaredMethod("getPackages");
            getPackages.setAccessible(true);
            return (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
