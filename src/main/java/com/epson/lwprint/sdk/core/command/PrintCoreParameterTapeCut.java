/*
 * Uses the same codes, 0 to 2, as PrintCoreTapeCut, so a code read from one enum with getIntValue
 * can be looked up in the other with valueOf; any other code gives null.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreParameterTapeCut {
    PrintCoreParameterTapeCutEachLabel	(0),

    PrintCoreParameterTapeCutAfterJob	(1),

    PrintCoreParameterTapeCutDontCut	(2);

    private int intValue = 0;

    private PrintCoreParameterTapeCut(int value) {
        this.intValue =value;
    }

    public static PrintCoreParameterTapeCut valueOf(int val) {

        for (PrintCoreParameterTapeCut cut : PrintCoreParameterTapeCut.values()) {
            if (cut.getIntValue() == val) {
                return cut;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
