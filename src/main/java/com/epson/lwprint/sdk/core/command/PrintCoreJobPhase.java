/*
 * Numbers the four job phases 1 to 4 in the order they are declared. With no entry for 0,
 * valueOf(0) returns null, the same result as for any code above 4.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreJobPhase {
    PrintCoreJobPhasePrepare (1),

    PrintCoreJobPhaseProcessing	(2),

    PrintCoreJobPhaseWaitingForPrint (3),

    PrintCoreJobPhaseComplete	(4);

    private int intValue = 0;

    private PrintCoreJobPhase(int value) {
        this.intValue =value;
    }

    public static PrintCoreJobPhase valueOf(int val) {

        for (PrintCoreJobPhase phase : PrintCoreJobPhase.values()) {
            if (phase.getIntValue() == val) {
                return phase;
            }
        }
        return null;
    }

    public int getIntValue() {
        return this.intValue;
    }
}
