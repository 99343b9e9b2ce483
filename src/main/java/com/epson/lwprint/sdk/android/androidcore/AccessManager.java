package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.core.command.CommandFilter;
import com.epson.lwprint.sdk.core.command.PrintCoreTapeWidth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for communication with the printer. Most methods here do nothing and return fixed results.
 */
public class AccessManager {

    /**
     * Uses the runtime class name, so subclasses log under their own tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    
    DeviceConnection deviceConnection;
    
    int ipaddress;
    int statusLength;
    boolean processing;
    
    CommandFilter _commandFilter;
    
    /**
     * Constructor.
     * @param deviceConnection    the connection class for communication with the printer.
     */
    public AccessManager(DeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
        _commandFilter = new CommandFilter();
    }
    
    /**
     * Get the printer info for the printer. Always returns null here.
     * @return The printer info
     */
    public Map<String, String> getDeviceInformation() {
        // Subclasses are expected to override this; callers must handle null.
        return null;
    }
    
    /**
     * Get IP Address.
     * @return The IP Address
     */
    public byte[] getIPAddress() {
        // Byte 0 holds the low-order byte of ipaddress; for example 0x0100A8C0 gives {0xC0, 0xA8,
        // 0x00, 0x01}.
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (ipaddress & 0xff);
        bytes[1] = (byte) ((ipaddress >> 8) & 0xff);
        bytes[2] = (byte) ((ipaddress >> 16) & 0xff);
        bytes[3] = (byte) ((ipaddress >> 24) & 0xff);

        return bytes;
    }
    
    /**
     * Get port status.
     * @return Success of the process (always TRUE)
     */
    public boolean getPortStatus() {
        return true;
    }
    
    /**
     * Get printer status. Returns a status with all values set to 0.
     * @return The printer status set to 0.
     */
    public Map<String, Integer> getPrinterStatus() {
        Map<String, Integer> statusInfo = new HashMap<String, Integer>();
        // All three keys are always present so callers can read them without null checks.
        statusInfo.put("ST", 0);  // Status
        statusInfo.put("ER", 0);  // Error
        statusInfo.put("PP", 0);  // PaperPiece
        
        return statusInfo;
    }
    
    /**
     * Retrieves the printer status after printing.
     * @return The printer status
     */
    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        return getPrinterStatus();
    }
    
    /**
     * Retrieves the printer status while a process is in progress.
     * @param statusInfo  get Printer Status
     * @return The printer status
     */
    public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> statusInfo) {
        return getPrinterStatus();
    }
    
    /**
     * Returns if print cancellation is requested or not.
     * @param isCancel                 information whether print cancellation is already requested
     * @param statusInfo               status information of the printer
     * @return  The given cancel request flag.
     */
    public boolean isCancelRequest(boolean isCancel, Map<String, Integer> statusInfo) {
        // The base class never changes the caller's flag; subclasses may restrict it by printer
        // state.
        return isCancel;
    }

    /**
     * Processes the device information obtained from the printer and sets the information which needs for processing.
     * @param data device information
     * @return   Modified device information
     */
    Map<String, String> parseDeviceInformation(byte[] data) {
        Map<String, String> results = new HashMap<String, String>();
        // data should hold 64 bytes; copyOfRange pads a shorter one with zeros, which trim()
        // removes, but fewer than 32 bytes throws.
        byte[] modelNameBytes = Arrays.copyOfRange(data, 0, 32);
        byte[] printerNameBytes = Arrays.copyOfRange(data, 32, 64);
        // new String uses the platform default charset.
        LWPrintLogger.d(TAG, "GET_LW_INFO: modelName=" + new String(modelNameBytes).trim() + ", printerName=" + new String(printerNameBytes).trim());
        results.put("usbmdl", new String(modelNameBytes).trim());
        results.put("name", new String(printerNameBytes).trim());
        return results;
    }

    /**
     * Analyzing the status acquired from the printer returns the status data required by the SDK.
     * @param data Analyzed status information
     * @return   Printer status information required by the SDK
     */
    Map<String, Integer> parseStatusFromLwStatus(byte[] data) {
        Map<String, Integer> results = new HashMap<String, Integer>();

        /* Acquire the tape width from the TW code. */
        PrintCoreTapeWidth tw = _commandFilter.getTapeWidthFromLWStatusTWCode((data[3] & 0xff));
        /* Default values */
        results.put("ST", 0);
        // These defaults remain the result when statusLength is not 8, 12 or 20.
        results.put("ER", 0);
        results.put("PP", 0);
        results.put("ER2", 0);

        /* Return an appropriate status corresponding to the length of the status information */
        if (statusLength == 8) {
            results.put("ST", data[1] & 0xff);
            results.put("ER", data[2] & 0xff);
            results.put("TW", data[3] & 0xff);
            results.put("TR", data[4] & 0xff);
            results.put("EI", data[5] & 0xff);
            results.put("StatusKeyTapeWidth", tw.getIntValue());
            // With 8 or 12 byte status, ER2 mirrors ER because there is no separate byte for it.
            results.put("ER2", data[2] & 0xff);

        } else if (statusLength == 12) {
            results.put("ST", data[1] & 0xff);
            results.put("ER", data[2] & 0xff);
            results.put("TW", data[3] & 0xff);
            results.put("TR", data[4] & 0xff);
            results.put("EI", data[5] & 0xff);
            // Bytes 6 and 7 are skipped in the longer formats.
            results.put("TO", data[8] & 0xff);
            results.put("IR", data[9] & 0xff);
            results.put("RR", data[10] & 0xff);
            results.put("EJ", data[11] & 0xff);
            results.put("StatusKeyTapeWidth", tw.getIntValue());
            results.put("ER2", data[2] & 0xff);

        } else if (statusLength == 20) {
            /* PP is a big-endian 16-bit value. */
            int pp = ((data[12] & 0xff) << 8) + (data[13] & 0xff);
            // For example data[12]=0x01 and data[13]=0x2C give PP = 300.
            results.put("ST", data[1] & 0xff);
            results.put("ER", data[2] & 0xff);
            results.put("TW", data[3] & 0xff);
            results.put("TR", data[4] & 0xff);
            results.put("EI", data[5] & 0xff);
            results.put("TO", data[8] & 0xff);
            results.put("IR", data[9] & 0xff);
            results.put("RR", data[10] & 0xff);
            results.put("EJ", data[11] & 0xff);
            results.put("PP", pp);
            // Only the 20-byte format carries a separate ER2 byte.
            results.put("ER2", data[14] & 0xff);
            results.put("EI2", data[15] & 0xff);
            results.put("EJ2", data[16] & 0xff);
            results.put("StatusKeyTapeWidth", tw.getIntValue());
        }

        return results;
    }
    
    /**
     * Always returns DeviceAccessStatusDisconnectionSuccess.
     * @return The success of disconnecting the printer
     */
    public DeviceAccessStatus releaseAccess() {
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }
    
    /**
     * Always returns DeviceAccessStatusDisconnectionSuccess.
     * @return The success of disconnecting the printer
     */
    public DeviceAccessStatus releaseAccessForStatus() {
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }
    
    /**
     * Always returns DeviceAccessStatusConnectionSuccess.
     * @return The success of Connecting a printer
     */
    public DeviceAccessStatus requestAccess() {
        return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
    }

    /**
     * Always returns DeviceAccessStatusConnectionSuccess.
     * @return The success of Connecting a printer
     */
    public DeviceAccessStatus requestAccessForStatus() {
        return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
    }

    /**
     * The reset request. Nothing is performed here.
     */
    public void resetPrinter() {
    }
    
    /**
     * Nothing is performed here.
     * @return The success of the process (always TRUE)
     */
    public boolean resetRequestStatus() {
        return true;
    }
    
    /**
     * Nothing is performed here.
     * @return The success of the process (always TRUE)
     */
    public boolean setRequestStatus() {
        return true;
    }
}
