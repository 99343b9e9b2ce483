/*
 * Base connection whose transport methods do nothing and report success (`receiveAll` and
 * `getPrinterStatus` give null); subclasses override them and replace `accessManager` with a
 * transport-specific one. The constructor reads the `usbmdl` entry of the printer info map, so the
 * map must be non-null. `printProcessing` lets subclasses keep a link open during a print job, and
 * `compulsionClose` clears it.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public class DeviceConnection {
    public static final int DEVICE_CONNECTION_OPEN_TIMEOUT      = 15 * 1000;            //15 seconds
    public static final int DEVICE_CONNECTION_SEND_TIMEOUT      = 2 * 60 * 1000;        //2 minutes

    AccessManager  accessManager;
    Map<String, String> printerInfo;
    boolean printProcessing;

    public DeviceConnection(Map<String, String> info) {
        this.printerInfo = info;
        // A plain `AccessManager` is created first; each subclass constructor then overwrites it
        // and sets `statusLength` again.
        this.accessManager = new AccessManager(this);
        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        this.accessManager.statusLength = pInfo.getStatusLengthForModel(this.printerInfo.get("usbmdl"));
    }

    public boolean open() {
        return true;
    }
    public boolean close() {
        return true;
    }
    public boolean send(byte[] buffer, int size) {
        return true;
    }
    public boolean send(byte[] buffer, int size, boolean isRasterData) {
        return true;
    }
    public boolean receive(byte[] buffer, int size) {
        return true;
    }
    public byte[] receiveAll(int timeout) {
        return null;
    }
    public boolean compulsionClose() {
        this.printProcessing = false;
        return true;
    }
    public Map<String, String> getPrinterStatus() {
        return null;
    }

    public boolean getPortStatus() {
        return true;
    }
    public void resetPrinter() {

    }
}
