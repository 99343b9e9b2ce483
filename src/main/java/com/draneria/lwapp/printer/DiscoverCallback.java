/*
 * Receives printer discovery callbacks from the LW print SDK and re-emits them to JavaScript as
 * device events: printer-ready when a printer is found and printer-remove when one goes away.
 * LabelPrinter.discover installs a new instance each time discovery starts.
 */
package com.draneria.lwapp.printer;

import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Collections;
import java.util.Map;

public class DiscoverCallback implements LWPrintDiscoverPrinterCallback {
    private ReactContext reactContext;
    DiscoverCallback(ReactContext context) {
        this.reactContext = context;
    }

    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter printer, Map<String,String> params) {
        // The string-to-string params are wrapped read-only and turned into a native map, so
        // JavaScript gets the same key/value pairs that LabelPrinter later expects back as printer
        // JSON.
        WritableNativeMap writableNativeMap = Arguments.makeNativeMap(Collections.unmodifiableMap(params));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("printer-ready", writableNativeMap);
    }

    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter printer, Map<String,String> params) {
        WritableNativeMap writableNativeMap = Arguments.makeNativeMap(Collections.unmodifiableMap(params));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("printer-remove", writableNativeMap);
    }
}
