package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothDevice;

/**
 * The serial port link to a paired Bluetooth printer.
 */
public class DeviceManager {

    public DeviceManager(DeviceConnectionBluetooth connection) {
    }

    public boolean connect(BluetoothDevice device) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException("TODO");
    }

    public void close() {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] read(int size, int timeout) {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] readAll(int size) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean write(byte[] data, int timeout) {
        throw new UnsupportedOperationException("TODO");
    }
}
