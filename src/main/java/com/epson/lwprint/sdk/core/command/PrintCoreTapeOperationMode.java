/*
 * Feed is coded 0 and cut is coded -1; valueOf returns null for any other code, including 1.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeOperationMode {
    PrintCoreTapeOperationModeTapeFeed		(0),
    PrintCoreTapeOperationModeTapeCut		(-1);

    private int intValue = 0;

    private PrintCoreTapeOperationMode(int value) {
        this.intValue =value;
    }

    public static PrintCoreTapeOperationMode valueOf(int val) {

        for (PrintCoreTapeOperationMode mode : PrintCoreTapeOperationMode.values()) {
            if (mode.getIntValue() == val) {
                return mode;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
