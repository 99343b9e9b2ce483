/*
 * Hands React Native the app's four native modules: LabelPrinter, Bluetooth, AliPush and
 * LogModule. Each is built on the application context the host passes in.
 */
package com.draneria.lwapp;

import com.draneria.lwapp.alipush.AliPush;
import com.draneria.lwapp.bluetooth.Bluetooth;
import com.draneria.lwapp.logger.LogModule;
import com.draneria.lwapp.printer.LabelPrinter;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as React Native loads them.
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call builds new module instances. Arrays.asList gives a fixed-size list, so
        // callers cannot add to it or remove from it.
        return Arrays.<NativeModule>asList(
                new LabelPrinter(reactContext),
                new Bluetooth(reactContext),
                new AliPush(reactContext),
                new LogModule(reactContext));
    }
}
