/*
 * Forwards each call to the single static PrintController, so the callback, printer information
 * and draw callback set through any instance hold for all of them. setPrinterInformation must come
 * before doPrint and the capability queries. These look the printer's "usbmdl" entry up in
 * LWPrintProductInformation, and without it they get 0, false or an empty list. doPrint wraps the
 * data provider in an LWPrintFormDraw, gives it the model's resolution, model number and a checked
 * tape width, and hands it to the controller before starting the job.
 */
package com.epson.lwprint.sdk;

import android.content.Context;

import com.epson.lwprint.sdk.android.androidcore.PrintController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the SDK. Every LWPrint of the process drives the same PrintController, so a
 * cancel, resume or status call made through a new LWPrint reaches the job another one started.
 */
public class LWPrint {

    private static final PrintController sController = new PrintController();

    private final Context mContext;

    public LWPrint(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setCallback(LWPrintCallback callback) {
        sController.setDelegate(callback);
    }

    public void setPrinterInformation(Map<String, String> printerInformation) {
        // The controller records this instance as its caller; the latest call replaces the earlier
        // one.
        sController.setCaller(this);
        sController.setPrinterInformation(printerInformation);
    }

    public void doPrint(LWPrintDataProvider dataProvider, Map<String, Object> parameters) {
        // A doPrint made while a job runs returns without starting anything or notifying the
        // callback.
        if (sController.isPrinting()) {
            return;
        }
        LWPrintFormDraw formDraw = new LWPrintFormDraw(dataProvider);
        // With no printer information, or a model the product table does not know, resolution and
        // model number stay at 0.
        formDraw.setResolution(getIntInformation(LWPrintProductInformation.LWPrintProductResolution, 0));
        formDraw.setModelNumber(getIntInformation(LWPrintProductInformation.LWPrintProductModelNumber, 0));
        // The same rule PrintController.doPrint applies: a tape width outside 1..7 prints as 5.
        Object tapeWidth = parameters.get("ParameterKeyTapeWidth");
        // A missing or non-Integer value becomes -1 and so falls to 5; 9 also prints as 5, while 3
        // stays 3.
        int width = tapeWidth instanceof Integer ? (Integer) tapeWidth : -1;
        formDraw.setTapeWidth(width < 1 || width > 7 ? 5 : width);
        sController.setDrawCallback(formDraw);
        sController.doPrint(parameters);
    }

    public void doTapeFeed(int tapeOperation) {
        sController.doTapeFeed(tapeOperation);
    }

    public void cancelPrint() {
        sController.cancelPrint();
    }

    public void resumeOfPrint() {
        sController.resumeOfPrint();
    }

    public Map<String, Integer> fetchPrinterStatus() {
        return sController.fetchPrinterStatus();
    }

    public int getTapeWidthFromStatus(Map<String, Integer> status) {
        // A null status, or one without a StatusKeyTapeWidth entry, gives 0.
        Integer tapeWidth = status == null ? null : status.get("StatusKeyTapeWidth");
        return tapeWidth == null ? 0 : tapeWidth;
    }

    public int getDeviceErrorFromStatus(Map<String, Integer> status) {
        return sController.getDeviceErrorFromStatus(status);
    }

    public boolean isSupportHalfCut() {
        // Only the exact string "YES" counts; a missing entry reads as false.
        return "YES".equals(getInformation(LWPrintProductInformation.LWPrintProductHalfcut));
    }

    public boolean isPrintSpeedSupport() {
        return "YES".equals(getInformation(LWPrintProductInformation.LWPrintProductLowSpeed));
    }

    /**
     * The tape widths (PrintCoreTapeWidth values) the printer set takes.
     */
    public List<Integer> getKindOfTape() {
        List<Integer> kinds = new ArrayList<Integer>();
        String value = getInformation(LWPrintProductInformation.LWPrintProductKindOfTape);
        if (value != null) {
            // "4, 5,6" yields [4, 5, 6]. An empty or non-numeric entry makes parseInt throw
            // NumberFormatException.
            for (String kind : value.split(",")) {
                kinds.add(Integer.parseInt(kind.trim()));
            }
        }
        return kinds;
    }

    private String getInformation(String key) {
        Map<String, String> printer = sController.getPrinterInformation();
        if (printer == null) {
            return null;
        }
        // A new product table is built on each lookup. When it has no entry for the model, the
        // result is null.
        Map<String, String> information = new LWPrintProductInformation().getInformation(printer.get("usbmdl"));
        return information == null ? null : information.get(key);
    }

    private int getIntInformation(String key, int defaultValue) {
        String value = getInformation(key);
        // A non-numeric value throws NumberFormatException instead of falling back to the default.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
