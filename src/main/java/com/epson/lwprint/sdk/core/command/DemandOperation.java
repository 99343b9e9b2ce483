/*
 * Names the three operations a caller can request, coded 0 to 2, and valueOf scans the entries to
 * map a code back, returning null for anything else.
 */
package com.epson.lwprint.sdk.core.command;

public enum DemandOperation {
    DemandOperationPrint	(0),

    DemandOperationTapeFeed	(1),

    DemandOperationTapeWidth    (2);

    private int intValue = 0;

    private DemandOperation(int value) {
        this.intValue =value;
    }

    public static DemandOperation valueOf(int val) {

        for (DemandOperation operation : DemandOperation.values()) {
            if (operation.getIntValue() == val) {
                return operation;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }

}
