package com.draneria.lwapp.printer;

import c.d.c.d.f_2;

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
        // Sends device and error in a map, unlike the print events which send only the error code.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("feed-error", f_2.a("device", device, "error", error));
    }

    @Override
    public void onAbortPrintOperation(LWPrint print, int device , int error) {
        // Parameter order here is device then error, opposite to onAbortTapeFeedOperation; only
        // error is emitted.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-stop", error);
    }

    @Override
    public void onChangePrintOperationPhase(LWPrint print, int phase) {
        // Phase changes are forwarded unchanged to "print-job" listeners.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-job", phase);
    }

    @Override
    public void onSuspendPrintOperation(LWPrint print, int device, int error) {
        // A suspended job can be continued through resumePrint or stopped through cancelPrint.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("print-suspend", error);
    }

    @Override
    public void onChangeTapeFeedOperationPhase(LWPrint print, int phase) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("feed-job", phase);
    }
}
