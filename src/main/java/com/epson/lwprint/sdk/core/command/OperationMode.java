/*
 * Lists the results native status evaluation can return. Continue is 0. The device-error modes
 * reuse PrintCoreDeviceStatus codes, so the two enums share values. Codes 246 to 255 belong to
 * this enum alone, and the last two entries are negative. valueOf returns null for any code not
 * listed.
 */
package com.epson.lwprint.sdk.core.command;

public enum OperationMode {
    OperationModeContinue			(0),
    /**
     * Each of these takes its code from the matching PrintCoreDeviceStatus constant, so changing a
     * device code there changes the mode code here; for example, CoverOpen becomes 0x21, or 33.
     */
    OperationModeCutterError		(PrintCoreDeviceStatus.PrintCoreDeviceStatusCutterError.getIntValue()),
    OperationModeNoTape				(PrintCoreDeviceStatus.PrintCoreDeviceStatusNoTapeCartridge.getIntValue()),
    OperationModeHeadOverheated		(PrintCoreDeviceStatus.PrintCoreDeviceStatusHeadOverheated.getIntValue()),
    OperationModePrinterCancel		(PrintCoreDeviceStatus.PrintCoreDeviceStatusPrinterCancel.getIntValue()),
    OperationModeCoverOpen	        (PrintCoreDeviceStatus.PrintCoreDeviceStatusCoverOpen.getIntValue()),
    OperationModeLowVoltage		    (PrintCoreDeviceStatus.PrintCoreDeviceStatusLowVoltage.getIntValue()),
    OperationModePowerOffCancel	    (PrintCoreDeviceStatus.PrintCoreDeviceStatusPowerOffCancel.getIntValue()),
    OperationModeTapeEject		    (PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEjectError.getIntValue()),
    OperationModeTapeFeedError		(PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeFeedError.getIntValue()),
    OperationModeInkRibbonSlack		(PrintCoreDeviceStatus.PrintCoreDeviceStatusInkRibbonSlack.getIntValue()),
    OperationModeInkRibbonShort		(PrintCoreDeviceStatus.PrintCoreDeviceStatusInkRibbonShort.getIntValue()),
    OperationModeTapeEnd			(PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEnd.getIntValue()),
    OperationModeCutLabelError		(PrintCoreDeviceStatus.PrintCoreDeviceStatusCutLabelError.getIntValue()),
    OperationModeTemperatureError	(PrintCoreDeviceStatus.PrintCoreDeviceStatusTemperatureError.getIntValue()),
    OperationModeInsufficientParameters (PrintCoreDeviceStatus.PrintCoreDeviceStatusInsufficientParameters.getIntValue()),

    /**
     * 246 to 255 fit in an unsigned byte and lie above every device code, whose highest value is
     * 0x45, so they never overlap.
     */
    OperationModeWithInvalid	    (246),
    OperationModeRibbonUnmatch      (247),
    OperationModeAutoCutFailure     (248),
    OperationModeRibbonNothing      (249),
    OperationModeOtherUsing		    (250),
    OperationModeFirmwareUpdating   (251),
    OperationModeDeviceUsing		(252),
    OperationModeTapeWidthDiffers	(253),
    OperationModeReprint			(254),
    OperationModeUnknownError		(255),

    /**
     * The (byte) cast just widens back to int, so these hold -3 and -2. As ints they differ from
     * 253 and 254, even though the low byte of -3 is 0xFD (253) and that of -2 is 0xFE (254).
     */
    OperationModeDeviceTapeWidthDiffers	((byte)-3),
    OperationModeDeviceErrorReprint		((byte)-2);

    private int intValue = 0;

    private OperationMode(int value) {
        this.intValue =value;
    }

    /**
     * The comparison uses the full int and every code is distinct, so 253 finds
     * OperationModeTapeWidthDiffers while -3 finds OperationModeDeviceTapeWidthDiffers.
     */
    public static OperationMode valueOf(int val) {

        for (OperationMode operation : OperationMode.values()) {
            if (operation.getIntValue() == val) {
                return operation;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Narrows to a signed byte and widens back, so codes 0 to 127 are unchanged while 253 becomes
     * -3, 254 becomes -2 and 255 becomes -1; the two negative entries therefore report the same
     * value as TapeWidthDiffers and Reprint.
     */
    public int getValue() {
        return (byte)this.intValue;
    }

}
