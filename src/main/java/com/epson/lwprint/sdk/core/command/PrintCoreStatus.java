/*
 * Holds device status codes in three hex bands: 0x00 to 0x05, 0x10 to 0x13 and 0x48 to 0x4B.
 * getOperationFromStatus sends the chosen value to native code through getIntValue. valueOf scans
 * the entries, so a code in a gap such as 0x06 or 0x20 returns null.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreStatus {
    PrintCoreStatusIdle			(0x00),

    PrintCoreStatusFeeding		(0x01),

    PrintCoreStatusPrinting		(0x02),

    PrintCoreStatusDataSending	(0x03),

    PrintCoreStatusFeedEnd		(0x04),

    PrintCoreStatusPrintEnd		(0x05),

    PrintCoreStatusDemoPrinting	(0x10),

    PrintCoreStatusDeviceFeeding	(0x11),

    PrintCoreStatusDevicePrinting	(0x12),

    PrintCoreStatusFirmwareUpdating (0x13),

    PrintCoreStatusEngraving		(0x48),

    PrintcoreStatusEngravingEnd	(0x49),

    PrintCoreStatusEngravingFeed	(0x4a),

    PrintCoreStatusEngravingFeedEnd (0x4b);

    private int intValue = 0;

    private PrintCoreStatus(int value) {
        this.intValue =value;
    }

    public static PrintCoreStatus valueOf(int val) {

        for (PrintCoreStatus status : PrintCoreStatus.values()) {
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
