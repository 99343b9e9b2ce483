/*
 * React Native module named Bluetooth that reports whether the default Bluetooth adapter is
 * switched on. The adapter is looked up once in the constructor, and status answers through a
 * device event rather than a promise.
 */
package com.draneria.lwapp.bluetooth;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Bluetooth extends ReactContextBaseJavaModule {

    private ReactContext reactContext;

    private BluetoothAdapter adapter;

    public Bluetooth(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public String getName() {
        return "Bluetooth";
    }

    /**
     * JavaScript must subscribe to the bluetooth-status event to see the answer; the event carries
     * the single boolean returned by isEnabled().
     */
    @ReactMethod
    public void status() {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bluetooth-status", adapter.isEnabled());
    }
}
