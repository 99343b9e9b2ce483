/*
 * Numbers tape widths with small sequential codes: 0 for none, 1 to 11 for sizes, and -1 for
 * unknown. CommandFilter builds this type from a native width code through valueOf, so a native
 * result outside -1 to 11 comes back as null instead of Unknown.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeWidth {
    PrintCoreTapeWidthNone		(0),

    PrintCoreTapeWidth4mm		(1),

    PrintCoreTapeWidth6mm		(2),

    PrintCoreTapeWidth9mm		(3),

    PrintCoreTapeWidth12mm		(4),

    PrintCoreTapeWidth18mm		(5),

    PrintCoreTapeWidth24mm		(6),

    PrintCoreTapeWidth36mm		(7),

    PrintCoreTapeWidth24mmCable	(8),
    PrintCoreTapeWidth36mmCable (9),
    PrintCoreTapeWidth50mm 		(10),
    PrintCoreTapeWidth100mm 	(11),
    PrintCoreTapeWidthUnknown	(-1);

    private int intValue = 0;

    private PrintCoreTapeWidth(int value) {
        this.intValue =value;
    }

    public static PrintCoreTapeWidth valueOf(int val) {

        for (PrintCoreTapeWidth width : PrintCoreTapeWidth.values()) {
            if (width.getIntValue() == val) {
                return width;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
