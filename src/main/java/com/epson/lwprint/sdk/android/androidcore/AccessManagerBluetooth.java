package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintUtil;
import com.epson.lwprint.sdk.core.command.PrintCoreStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for communication with the device when the current connection method is Bluetooth.
 */
public class AccessManagerBluetooth extends AccessManager {

    private final String TAG = AccessManagerBluetooth.class.getSimpleName();
    
    /**
     * In milliseconds if receiveAll takes milliseconds: 300 s while printing, 30 s after printing.
     */
    private static final int ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH = 300000;                    /* Read timeout */
    private static final int ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH = 30000;              /* Read timeout after printing*/

    /**
     * _isPrint selects the read timeout; _isAfterPrint shortens it once printing has finished.
     */
    private boolean _isPrint;
    private boolean _isAfterPrint;

    /* Priority order of the error codes */
    private int[] _statusERPriorityList = {
        0x01,
        0x30,
        0x15,
        0x21,
        0x06,
        0x20,
        0x22
    };
    
    /**
     * Constructor.
     * @param deviceConnection  the connection class for communication with the printer.
     */
    public AccessManagerBluetooth(DeviceConnection deviceConnection) {
        super(deviceConnection);
    }

    /**
     * Receives data until a 64-byte status block is found and returns the parsed status.
     * @return The printer status, or null if nothing was received
     */
    private Map<String, Integer> getPrinterStatusSub() {
        byte[] buf;
        byte[] receivedData = new byte[0];
        byte[] statusData = new byte[1024];
        Map<String, Integer> statusInfo;

        boolean isSuccess = false;
        
        int timeout;
        
        /* Wait for timeout depending on whether printing. */
        if (_isPrint) {
            if (_isAfterPrint) {
                timeout = ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH;
            } else {
                timeout = ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH;
            }
        } else {
            // When not printing the timeout is 0, which is passed straight to receiveAll.
            timeout = 0;
        }
        
        do {
            buf = deviceConnection.receiveAll(timeout);
            
            // Empty or failed reads end the loop at once with null, and getPrinterStatus treats
            // that as a communication error.
            if (buf == null || buf.length == 0) {
                return null;
            }

            // Data accumulates across reads because a status block may arrive split over several
            // receives.
            ByteBuffer temp = ByteBuffer.allocate(receivedData.length + buf.length);
            temp.put(receivedData);
            temp.put(buf);
            receivedData = temp.array();
            
            /* A single whole 64-byte block was received: keep all received data */
            if( buf.length == 64 && buf[0] == 0x40  && buf[63] == (byte)0xFF ){
                // This copy may be longer than 64 bytes; the scan below replaces it when a
                // complete block is found.
                statusData = Arrays.copyOfRange(receivedData, 0, receivedData.length);
            }
            
            /* Determine whether data of 64 bytes status information is included */
            for(int i = receivedData.length - 1; i >= 0; i--){
                if (receivedData[i] == 0x40 && (receivedData.length - i) >= 64){
                    if( receivedData[i + 63] == (byte)0xFF){
                        statusData = Arrays.copyOfRange(receivedData, i, i + 64);
                        isSuccess = true;
                    }
                    break;
                }
            }

            /* Exit if status information is received */
        } while (!isSuccess);
        
        /* Analyzing status information */
        LWPrintLogger.d(TAG, "receive data(" + statusData.length + "):" +new String(receivedData)  + "[ " +LWPrintUtil.toHexString(statusData) + " ]");
        // parseStatusFromLwStatus writes to statusData[63], so statusData must hold at least 64
        // bytes; the initial 1024-byte array covers that.
        statusInfo = parseStatusFromLwStatus(statusData);

        /* Retrieve error codes if data other than status information is included. */
        updateStatusBuffer(statusInfo, receivedData);
        
        LWPrintLogger.d(TAG, "PrinterStatus:" + statusInfo.toString());

        return statusInfo;
    }
    
    private int indexOf(int[] intArray, int item) {
        for(int i = 0; i < intArray.length; i++) {
            if(intArray[i]==item) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * lastIndexOf means the last occurrence of the key in the buffer wins.
     */
    private int parseStatusCode(String statusBuffer, String key) {
        int code = 0;
        int position = statusBuffer.lastIndexOf(key);
        if ( position != -1) {
            // Expects two hex digits right after "XX:"; a short or non-hex substring throws, which
            // updateStatusBuffer catches per line.
            code = Integer.parseInt(statusBuffer.substring(position + 3, position + 5), 16);
        }
        
        return code;
    }
    
    private void updateStatusBuffer(Map<String, Integer> statusInfo, byte[] buffer) {
        // If an error code is included besides the status information
        // update the status information according to the priority
        
        int maxIndex = _statusERPriorityList.length;
        int er = 0x00;
        int bestPriorityIndex = maxIndex;
        
        // get error status code from buffer
        String[] replyStrings = new String(buffer).split("\n");
        for(int i = 0; i < replyStrings.length; i++){
            // A line starting with "ER:" at index 0 is ignored because the check is "> 0".
            if(replyStrings[i].indexOf("ER:") > 0){
                int code;
                try {
                    code = parseStatusCode(replyStrings[i], "ER");
                } catch (Exception e) {
                    LWPrintLogger.w(TAG, "updateStatusBuffer: skip data=[" + replyStrings[i] + "]");
                    continue;
                }
                
                int priorityIndex = indexOf(_statusERPriorityList, code); 
                // A nonzero code outside the list stops the scan, so later lines cannot override
                // it.
                if ( priorityIndex == -1 && code != 0 ) {
                    // An error code outside the priority list wins at once
                    er = code;
                    break;
                } else if( priorityIndex != -1 && priorityIndex < bestPriorityIndex ) {
                    bestPriorityIndex = priorityIndex;
                    er = code;
                }
            }
        }
        
        if (statusInfo.containsKey("ER")) {
            statusInfo.put("ER", er);
        }
        if (statusInfo.containsKey("ER2")) {
            statusInfo.put("ER2", er);
        }
    }

    /**
     * If an error occurs during communication, it performs the error handling.
     * @return The printer status.
     */
    @Override
    public Map<String, Integer> getPrinterStatus() {
        Map<String, Integer> results = getPrinterStatusSub();
        
        // An empty result counts as a failure only when not printing; null always does.
        if (results == null || (results.isEmpty() && !_isPrint)) {
            /* An error occurred while writing/reading data or receiving status information.
             * Check if the Bluetooth is available. */
            if (deviceConnection instanceof DeviceConnectionBluetooth) {
                DeviceConnectionBluetooth deviceConnectionBluetooth = (DeviceConnectionBluetooth)deviceConnection;
                // If Bluetooth is still enabled, a null result is returned as is.
                if (!deviceConnectionBluetooth.isDeviceEnabled()) {
                    LWPrintLogger.d(TAG, "Bluetooth is disabled or the device is not paired.");
                    results = null;
                }
            }
        }
        
        return results;
    }
    
    /**
     * Retrieves the printer status after printing.
     * @return The printer status.
     */
    @Override
    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        // The flag stays set until releaseAccess clears it, so later reads also use the 30 s
        // timeout.
        _isAfterPrint = true;
        return getPrinterStatus();
    }

    /**
     * The cancel request is only valid while the printer is feeding or printing.
     * @param isCancel It is TRUE if the user selects the cancel print.
     * @param statusInfo The printer status information.
     * @return The setting related to the print cancel.
     */
    @Override
    public boolean isCancelRequest(boolean isCancel, Map<String, Integer> statusInfo) {
        if (statusInfo != null && statusInfo.containsKey("ST")) {
            int st = statusInfo.get("ST");
            if (st == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue() || 
                st == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue()) {
                // Inside the feeding or printing states the caller's flag passes through
                // unchanged.
                isCancel = isCancel;    // The print cancel request is valid
            } else {
                isCancel = false;    // The print cancel request is invalid
            }
        } else {
            isCancel = false;    // The print cancel request is invalid
        }
        
        return isCancel;
    }

    /**
     * Analyzing the status acquired from the printer returns the status data required by the SDK.
     * @param statusData The Printer Status information
     * @return   The Printer Status information required by SDK processing
     */
    @Override
    Map<String, Integer> parseStatusFromLwStatus(byte[] statusData) {
        Map<String, Integer> results = new HashMap<String, Integer>();
        
        /* Default values */
        results.put("PP", 0);
        results.put("ER2", 0);

        /* Analyze the status in ASCII */
        statusData[63] = 0;
        String buffer;
        try {
            // If a key is absent, parseStatusCode returns 0 for it.
            buffer = new String(statusData, "UTF-8");
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
            return results;
        }
        
        // Add the ST, ER, TW, TR, and EI status.
        results.put("ST", parseStatusCode(buffer, "ST"));

        int er = parseStatusCode(buffer, "ER");
        results.put("ER", er);
        // Add status for ER2.
        results.put("ER2", er);
        int tw = parseStatusCode(buffer, "TW");
        results.put("TW", tw);
        results.put("StatusKeyTapeWidth", _commandFilter.getTapeWidthFromLWStatusTWCode(tw).getIntValue());
        results.put("TR", parseStatusCode(buffer, "TR"));
        results.put("EI", parseStatusCode(buffer, "EI"));

        // Add the TO, IR, RR, EJ, WR, RV, CT and OP status.
        results.put("TO", parseStatusCode(buffer, "TO"));
        results.put("IR", parseStatusCode(buffer, "IR"));
        results.put("RR", parseStatusCode(buffer, "RR"));
        results.put("EJ", parseStatusCode(buffer, "EJ"));
        results.put("WR", parseStatusCode(buffer, "WR"));
        results.put("RV", parseStatusCode(buffer, "RV"));
        results.put("CT", parseStatusCode(buffer, "CT"));
        results.put("OP", parseStatusCode(buffer, "OP"));

        return results;
    }
    
    /**
     * Clears the after-print flag. The connection is kept.
     * @return The process result
     */
    @Override
    public DeviceAccessStatus releaseAccess() {
        // _isPrint stays set, so later reads still use the print-time timeouts until
        // releaseAccessForStatus.
        _isAfterPrint = false;
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }
    
    /**
     * Leaves the printing state and closes the connection.
     * @return The process result
     */
    @Override
    public DeviceAccessStatus releaseAccessForStatus() {
        _isPrint = false;
        return deviceConnection.close() ?
                DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess
                : DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
    }
    
    /**
     * Opens the connection and sends the status request command.
     * @return  The process result
     */
    @Override
    public DeviceAccessStatus requestAccessForStatus() {
        if (deviceConnection.open()) {
            // Status-only access resets to the non-printing timeout of 0.
            _isPrint = false;
            // The same command is sent by resetRequestStatus; setRequestStatus sends a variant
            // that differs in the fifth and seventh bytes.
            byte[] command = {27, 123, 5, 81, 0, 0, 81, 125};
            deviceConnection.send(command, command.length );
            return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
        } else {
            return DeviceAccessStatus.DeviceAccessStatusPortOpenError;
        }
    }
    
    /**
     * The reset request.
     */
    @Override
    public void resetPrinter() {
        /* Send a reset command. */
        byte[] command = {0x1B, 0x7B, 0x03, 0x21, 0x21, 0x7D};
        deviceConnection.send(command, command.length);
    }
    
    /**
     * Leaves the printing state, sends the status request command and reads the status once.
     * @return The process result
     */
    @Override
    public boolean resetRequestStatus() {
        _isPrint = false;
        boolean isReset = false;
        byte[] command = {27, 123, 5, 81, 0, 0, 81, 125};
        isReset = deviceConnection.send(command, command.length);
        if( isReset == true ){
            // Reads one status to consume the reply; the result is discarded.
            getPrinterStatus();
        }
        
        return isReset;
    }
    
    /**
     * Enters the printing state and sends the status request command for printing.
     * @return The process result
     */
    @Override
    public boolean setRequestStatus() {
        // Must be set before the following reads so that the 300 s print timeout applies.
        _isPrint = true;
        byte[] command = {27, 123, 5, 81, 5, 0, 86, 125};
        return deviceConnection.send(command, command.length);
    }
}
