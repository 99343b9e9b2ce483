/*
 * Has a single entry, code 0, so valueOf returns it for 0 and null for every other code.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeKind {
    PrintCoreTapeKindNormal	(0);

    private int intValue = 0;

    private PrintCoreTapeKind(int value) {
        this.intValue =value;
    }

    public static PrintCoreTapeKind valueOf(int val) {

        for (PrintCoreTapeKind kind : PrintCoreTapeKind.values()) {
            if (kind.getIntValue() == val) {
                return kind;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
