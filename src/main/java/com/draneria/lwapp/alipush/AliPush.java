/*
 * React Native module registered as AliPush that gives JavaScript a push device identifier held by
 * the application object. deviceId resolves its promise with MainApplication.getPushDeviceId(), so
 * it needs the application context to be a MainApplication.
 */
package com.draneria.lwapp.alipush;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.draneria.lwapp.MainApplication;

public class AliPush extends ReactContextBaseJavaModule {

    private ReactContext reactContext;

    public AliPush(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AliPush";
    }

    @ReactMethod
    public void deviceId(String s, Promise promise) {
        promise.resolve(((MainApplication) reactContext.getApplicationContext()).getPushDeviceId());
    }

}
