/*
 * Maps connection and device failures to negative codes from -1 to -6, plus -1000, with 0 for no
 * error. valueOf returns null for any other code, and that includes every positive value.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreErrorStatus {
    PrintCoreErrorStatusNoError				(0),
    PrintCoreErrorStatusConnectionFailed	(-1),
    PrintCoreErrorStatusDisconnected		(-2),
    PrintCoreErrorStatusDeviceBusy			(-3),
    PrintCoreErrorStatusOutOfMemory			(-4),
    PrintCoreErrorStatusDeviceError			(-5),
    PrintCoreErrorStatusCommunicationError	(-6),
    PrintCoreErrorStatusOtherUsing			(-1000);

    private int intValue = 0;

    private PrintCoreErrorStatus(int value) {
        this.intValue =value;
    }

    public static PrintCoreErrorStatus valueOf(int val) {

        for (PrintCoreErrorStatus status : PrintCoreErrorStatus.values()) {
            if (status.getIntValue() == val) {
                return status;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
