/*
 * Model codes are grouped by hundreds, from 1000 to 1400, and the second model in a group sits at
 * plus one; getOperationFromStatus sends the code to native code, and valueOf returns null for
 * unlisted codes.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreModelNumber {
    PrintCoreModelNumberLW1000P	(1000),

    PrintCoreModelNumberLW600P		(1001),
    PrintCoreModelNumberOK1000P	(1100),
    PrintCoreModelNumberOK600P	(1101),
    PrintCoreModelNumberLWPX800	(1200),
    PrintCoreModelNumberLWPX400	(1201),
    PrintCoreModelNumberLWC410	(1300),
    PrintCoreModelNumberLWZ710	(1400);

    private int intValue = 0;

    private PrintCoreModelNumber(int value) {
        this.intValue =value;
    }

    public static PrintCoreModelNumber valueOf(int val) {

        for (PrintCoreModelNumber number : PrintCoreModelNumber.values()) {
            if (number.getIntValue() == val) {
                return number;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
