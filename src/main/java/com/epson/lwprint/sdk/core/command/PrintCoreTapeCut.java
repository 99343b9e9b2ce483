/*
 * Defines the cut choices, coded 0 to 2; valueOf maps a code back by scanning the entries and
 * returns null for any other value.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeCut {
    PrintCoreTapeCutEachLabel	(0),

    PrintCoreTapeCutAfterJob	(1),

    PrintCoreTapeCutNotCut		(2);

    private int intValue = 0;

    private PrintCoreTapeCut(int value) {
        this.intValue =value;
    }

    public static PrintCoreTapeCut valueOf(int val) {

        for (PrintCoreTapeCut cut : PrintCoreTapeCut.values()) {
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
