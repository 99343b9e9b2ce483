package com.epson.lwprint.sdk;

import android.content.Context;

import java.util.List;

public class LWPrintDiscoverPrinter {

    public LWPrintDiscoverPrinter(List<String> types) {
    }

    public void setCallback(LWPrintDiscoverPrinterCallback callback) {
        throw new UnsupportedOperationException("TODO");
    }

    public void startDiscover(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public void stopDiscover() {
        throw new UnsupportedOperationException("TODO");
    }

    public void addPeersDevice(String name, String host, String macAddress, String primaryDeviceType, int status) {
        throw new UnsupportedOperationException("TODO");
    }
}
