/*
 * Forwards print and tape-feed progress from the LW print SDK to JavaScript as device events.
 * LabelPrinter creates a new instance for each print or feed call and attaches it to that call's
 * LWPrint. Phase changes emit the phase number, print abort and suspend emit only the device
 * status, and a feed abort emits both device and error.
 */
package com.draneria.lwapp.printer;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class LabelPrintCallback implements LWPrintCallback {
    private ReactContext reactContext;
    LabelPrintCallback(ReactContext context) {
        this.reactContext = context;
    }

    @Override
    public void onAbortTapeFeedOperation(LWPrint print, int error , int device) {
        // Sends device and error in a map, unlike the print events which send only the device status.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("feed-error", EventPayload.of("device", device, "error", error));
    }

    @Override
    public void onAbortPrintOperation(LWPrint print, int error , int device) {
        // Only the device status (the third argument) is emitted.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-stop", device);
    }

    @Override
    public void onChangePrintOperationPhase(LWPrint print, int phase) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-job", phase);
    }

    /**
     * The error argument is dropped here too, so JavaScript learns only the device status, as with
     * print-stop.
     */
    @Override
    public void onSuspendPrintOperation(LWPrint print, int error, int device) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-suspend", device);
    }

    @Override
    public void onChangeTapeFeedOperationPhase(LWPrint print, int phase) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("feed-job", phase);
    }
}
