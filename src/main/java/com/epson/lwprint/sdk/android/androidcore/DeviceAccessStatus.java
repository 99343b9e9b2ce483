/*
 * Connection outcome codes that map to and from fixed integers; `valueOf(int)` scans all constants
 * and returns null for an unknown code, so `valueOf(-2)` gives `DeviceAccessStatusPortOpenError`
 * and `valueOf(5)` gives null.
 */
package com.epson.lwprint.sdk.android.androidcore;

public enum DeviceAccessStatus {
    DeviceAccessStatusConnectionSuccess(0),
    DeviceAccessStatusDisconnectionSuccess(1),
    DeviceAccessStatusPortOpenError(-2),
    DeviceAccessStatusConnectionFailure(-1);// error

    // 定数
    private int intValue;

    // コンストラクタ
    DeviceAccessStatus(int intValue) {
        this.intValue = intValue;
    }

    // intからenumを取得
    public static DeviceAccessStatus valueOf(int intValue) {
        for (DeviceAccessStatus status : DeviceAccessStatus.values()) {
            if (status.getIntValue() == intValue) {
                return status;
            }
        }
        return null;
    }

    // 定数
    public int getIntValue() {
        return intValue;
    }
}
