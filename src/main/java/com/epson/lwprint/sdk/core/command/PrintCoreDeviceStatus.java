/*
 * Holds device error codes in hex, with 0x00 for no error and the rest in sparse bands from 0x01
 * to 0x45. OperationMode copies all of these codes except NoError, and getOperationFromStatus
 * passes a value of this type to native code as a plain int.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreDeviceStatus {
    PrintCoreDeviceStatusNoError				(0x00),

    PrintCoreDeviceStatusCutterError			(0x01),

    PrintCoreDeviceStatusNoTapeCartridge		(0x06),

    PrintCoreDeviceStatusHeadOverheated			(0x15),

    PrintCoreDeviceStatusPrinterCancel			(0x20),
    PrintCoreDeviceStatusCoverOpen				(0x21),
    PrintCoreDeviceStatusLowVoltage				(0x22),
    PrintCoreDeviceStatusPowerOffCancel			(0x23),
    PrintCoreDeviceStatusTapeEjectError			(0x24),
    PrintCoreDeviceStatusTapeFeedError			(0x30),
    PrintCoreDeviceStatusInkRibbonSlack			(0x40),
    PrintCoreDeviceStatusInkRibbonShort			(0x41),
    PrintCoreDeviceStatusTapeEnd				(0x42),
    PrintCoreDeviceStatusCutLabelError			(0x43),
    PrintCoreDeviceStatusTemperatureError		(0x44),
    PrintCoreDeviceStatusInsufficientParameters	(0x45);

    private int intValue = 0;

    private PrintCoreDeviceStatus(int value) {
        this.intValue =value;
    }

    /**
     * The search is linear over sparse codes, so 0x21 returns PrintCoreDeviceStatusCoverOpen while
     * an unlisted code such as 0x02 returns null.
     */
    public static PrintCoreDeviceStatus valueOf(int val) {

        for (PrintCoreDeviceStatus status : PrintCoreDeviceStatus.values()) {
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
