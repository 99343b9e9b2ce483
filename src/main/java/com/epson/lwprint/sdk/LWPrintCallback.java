package com.epson.lwprint.sdk;

/**
 * Receives the phases and errors of a print job or a tape feed started through LWPrint.
 */
public interface LWPrintCallback {
    /**
     * Calls come from the shared PrintController, so only the callback most recently set through
     * any LWPrint receives them.
     */
    void onChangePrintOperationPhase(LWPrint lwPrint, int jobPhase);

    void onSuspendPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);

    void onAbortPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);

    void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int jobPhase);

    void onAbortTapeFeedOperation(LWPrint lwPrint, int errorStatus, int deviceStatus);
}
