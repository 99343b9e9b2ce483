/*
 * Names device phases coded 0 to 3, plus 10 for print processing, so codes 4 to 9 have no entry
 * and valueOf returns null for them.
 */
package com.epson.lwprint.sdk.core.command;

public enum DevicePhase {
    DevicePhaseIdle			(0),

    DevicePhasePrinting		(1),

    DevicePhaseTapeFeeding	(2),

    DevicePhaseOccupation	(3),

    DevicePhasePrintProcessing(10);

    private int intValue = 0;

    private DevicePhase(int value) {
        this.intValue =value;
    }

    public static DevicePhase valueOf(int val) {

        for (DevicePhase status : DevicePhase.values()) {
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
