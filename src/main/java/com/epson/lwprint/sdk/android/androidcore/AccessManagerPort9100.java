/*
 * Implements the printer access protocol over a datagram-style request/response exchange: each
 * public operation builds a command packet through the inherited `_commandFilter`, sends its first
 * 32 bytes and reads a fixed-length reply. All requests go through `sendAndReceive`, which opens,
 * exchanges and closes the connection on every attempt and retries with pauses. `requestAccess`
 * must succeed first, because it sets `_isAccessing`, which later status and reset packets carry;
 * `releaseAccess` clears it again. Replies carry a 32-byte header, so result fields sit at byte 32
 * or 33 and payloads are sliced from offset 32.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.core.command.CommandFilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccessManagerPort9100 extends AccessManager {
    private final String TAG = AccessManagerPort9100.class.getSimpleName();
    private static final int ENGAGE_LW_RESPONSE_SIZE = 35;
    private static final int ENGAGE_LW_RESPONSE_RESPONSENUM = 32;
    private static final int ENGAGE_LW_RESPONSE_RESULT = 33;
    private static final int ENGAGE_LW_RESPONSE_RESERVE = 34;
    private static final int CHECK_ENGAGE_LW_RESPONSE_SIZE = 35;
    private static final int DISABLE_ENGAGE_LW_RESPONSE_SIZE = 35;
    private static final int DEFAULT_RETRY_COUNT = 10;
    private static final int LW_STATUS_RESPONSE_SIZE = 46;
    private static final int PORT_STATUS_RESPONSE_SIZE = 33;
    private static final int PORT_STATUS_RESPONSE_RESULT = 32;
    private static final int PACKET_SIZE = 32;

    /**
     * Eight-byte identifier handed to every `createPacket` call; this class allocates it zeroed
     * and never writes it itself.
     */
    byte[] _infoID = new byte[8];
    /**
     * True only between a successful `requestAccess` and the next `releaseAccess` or failed
     * request; passed into status, info and reset packets.
     */
    boolean _isAccessing = false;

    public AccessManagerPort9100(DeviceConnection deviceConnection) {
        super(deviceConnection);
    }

    /**
     * Makes up to `loopCount` attempts, each opening the connection, sending `lengthSend` bytes
     * and reading `lengthReceive` bytes into `receive`. It returns true on the first attempt whose
     * send and receive both succeed. With the UDP connection's 3-second receive timeout, ten
     * attempts that time out take about 10 × (3 + 0.1 + 1) = 41 seconds.
     */
    private boolean sendAndReceive(byte[] send, int lengthSend, byte[] receive, int lengthReceive, int loopCount) {
        boolean result = false;
        for (int i = 0; i < loopCount; i++) {
            // A failed open ends the whole call at once, with no further attempts and no close.
            if (!deviceConnection.open()) {
                LWPrintLogger.d(TAG, "sendAndReceive[" + i + "]: deviceConnection open error");
                return false;
            }

            // This inner loop runs exactly once per attempt, so each attempt makes a single send
            // and receive.
            for (int j = 0; j < 1; j++) {
                LWPrintLogger.d(TAG, "sendAndReceive[" + j + "]: sendLength(" + i + "," + j + ")=" + lengthSend);
                if (deviceConnection.send(send, lengthSend)) {
                    // The buffer is zeroed before each read, so bytes from an earlier reply or
                    // attempt cannot be mistaken for fields of this one.
                    Arrays.fill(receive, (byte) 0);
                    if (deviceConnection.receive(receive, lengthReceive)) {
                        LWPrintLogger.d(TAG, "sendAndReceive[" + j + "]: receiveLength(" + i + "," + j + ")=" + lengthReceive);
                        result = true;
                        // Breaking here skips the 100 ms pause, so a successful exchange returns
                        // without delay.
                        break;
                    }
                }
                try {
                    Thread.sleep(100); // 100ms
                } catch (InterruptedException e) {
                }
            }
            if (result) {
                deviceConnection.close();
                break;
            }
            // The connection is closed after every failed attempt, so the next attempt reopens it
            // from scratch.
            deviceConnection.close();

            try {
                // One-second back-off between failed attempts, on top of the 100 ms pause above.
                Thread.sleep(1000); // 1000ms
            } catch (InterruptedException e) {
            }
        }
        LWPrintLogger.d(TAG, "sendAndReceive: Result: " + result);
        return result;
    }

    @Override
    public Map<String, String> getDeviceInformation() {
        boolean result = false;

        //status
        byte sendPacket[] = new byte[256];
        byte tempPacket[] = new byte[256];

        _commandFilter.createPacket(CommandFilter.CMD_GET_LW_INFO, sendPacket,
                tempPacket, _infoID, _isAccessing, getIPAddress());

        byte response[] = new byte[256];
        // Only three attempts are made here; the 96-byte reply is a 32-byte header followed by 64
        // bytes of device information.
        result = sendAndReceive(sendPacket, PACKET_SIZE, response, 96, 3);
        if (result) {
            // Drops the header, leaving exactly bytes 32 to 95 (64 bytes) for the parser.
            response = Arrays.copyOfRange(response, 32, 96);
            return parseDeviceInformation(response);
        } else {
            // On failure this returns null, whereas `getPrinterStatus` returns an empty map.
            return null;
        }
    }

    @Override
    public boolean getPortStatus() {
        boolean result = false;
        //port status
        byte sendPacket[] = new byte[256];
        byte tempPacket[] = new byte[256];

        _commandFilter.createPacket(CommandFilter.CMD_GET_PORT_STATUS, sendPacket,
                tempPacket, _infoID, _isAccessing, getIPAddress());
        byte receiveBuffer[] = new byte[256];
        result = sendAndReceive(sendPacket, PACKET_SIZE,
                receiveBuffer, PORT_STATUS_RESPONSE_SIZE, DEFAULT_RETRY_COUNT);
        if (result) {
            // Masking with 0xFF turns the signed byte into 0 to 255 before the bit test.
            int portStatus = receiveBuffer[PORT_STATUS_RESPONSE_RESULT] & 0x000000FF;
            // Bit 0x10 decides the result: a value of 0x13 gives true, while 0x0F gives false.
            if ((portStatus & 0x10) == 0x10) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public Map<String, Integer> getPrinterStatus() {
        boolean result = false;
        Map<String, Integer> statusMap = new HashMap<>();

        //status
        byte sendPacket[] = new byte[256];
        byte tempPacket[] = new byte[256];

        _commandFilter.createPacket(CommandFilter.CMD_GET_LW_STATUS, sendPacket,
                tempPacket, _infoID, _isAccessing, getIPAddress());

        byte receiveBuffer[] = new byte[256];
        // Asks for the model's status length plus the 32-byte header; `statusLength` is set by the
        // connection's constructor from the `usbmdl` entry.
        result = sendAndReceive(sendPacket, PACKET_SIZE, receiveBuffer, statusLength + 32,
                DEFAULT_RETRY_COUNT);
        if (result) {
            // The slice runs to the end of the 256-byte buffer, so the parser gets 224 bytes, and
            // any bytes past the status length are still zero.
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, 32, receiveBuffer.length);
            return parseStatusFromLwStatus(receiveBuffer);
        } else {
            // A failed exchange yields an empty map, not null.
            return statusMap;
        }
    }

    @Override
    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        // No separate after-print query is made; a plain status query is reused.
        return getPrinterStatus();
    }

    @Override
    public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> prevStatusMap) {
        // `prevStatusMap` is ignored, and each call makes a fresh status query.
        return getPrinterStatus();
    }

    @Override
    public DeviceAccessStatus releaseAccess() {
        boolean result = false;
        DeviceAccessStatus deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
        byte sendPacket[] = new byte[256];
        byte tmpPacket[] = new byte[256];
        byte receiveBuffer[] = new byte[256];

        // The release packet is built with the accessing flag forced to true, whatever
        // `_isAccessing` currently holds.
        _commandFilter.createPacket(CommandFilter.CMD_DISENGAGE_LW, sendPacket,
                tmpPacket, _infoID, true, getIPAddress());
        result = sendAndReceive(sendPacket, PACKET_SIZE, receiveBuffer,
                ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT);

        if (result) {
            // Byte 33 of the 35-byte reply holds the result, and only 0x00 counts as success.
            if (receiveBuffer[ENGAGE_LW_RESPONSE_RESULT] == 0x00) {
                LWPrintLogger.d(TAG, "release success");
                result = true;
            } else {
                LWPrintLogger.d(TAG, "release access failed");
                result = false;
            }
        } else {
            result = false;
        }

        if (result) {
            deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
            _isAccessing = false;
        } else {
            deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
            // Access is marked released even when the release fails, so status packets built
            // afterwards carry false.
            _isAccessing = false;
        }

        return deviceAccessStatus;
    }

    @Override
    public DeviceAccessStatus requestAccess() {
        boolean result = false;

        DeviceAccessStatus deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
        byte sendPacket[] = new byte[256];
        byte tmpPacket[] = new byte[256];
        byte receiveBuffer[] = new byte[256];

        //request
        _commandFilter.createPacket(CommandFilter.CMD_ENGAGE_LW, sendPacket,
                tmpPacket, _infoID, false, getIPAddress());
        // The first phase sends the engage command with the accessing flag false and needs a zero
        // result byte before the check phase runs.
        result = sendAndReceive(sendPacket, PACKET_SIZE, receiveBuffer,
                ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT);
        if (result) {
            if (receiveBuffer[ENGAGE_LW_RESPONSE_RESULT] == 0x00) {
                LWPrintLogger.d(TAG, "access request success");
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // The second phase confirms the engagement with a check command built with the flag true;
        // both phases must return 0x00 for access to be granted.
        if (result) {
            //request response
            _commandFilter.createPacket(CommandFilter.CMD_CHECK_ENGAGE_LW,
                    sendPacket, tmpPacket, _infoID, true, getIPAddress());
            // `sendPacket` and `receiveBuffer` are reused from the first phase; `createPacket`
            // rebuilds the packet, and `sendAndReceive` zeroes the buffer before reading.
            result = sendAndReceive(sendPacket, PACKET_SIZE, receiveBuffer,
                    ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT);
            if (result) {
                LWPrintLogger.d(TAG, "access response receive");
                if (receiveBuffer[ENGAGE_LW_RESPONSE_RESULT] == 0x00) {
                    LWPrintLogger.d(TAG, "access SUCCESS");
                    result = true;
                } else {
                    result = false;
                }

            } else {
                result = false;
            }
        }
        if (result) {
            deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
            _isAccessing = true;
        } else {
            deviceAccessStatus = DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
            // Any failure in either phase leaves `_isAccessing` false.
            _isAccessing = false;
        }

        return deviceAccessStatus;
    }

    @Override
    public void resetPrinter() {
        byte sendPacket[] = new byte[256];
        byte tmpPacket[] = new byte[256];

        _commandFilter.createPacket(CommandFilter.CMD_SORT_RESET, sendPacket, tmpPacket, _infoID, _isAccessing, getIPAddress());
        byte receiveBuffer[] = new byte[256];
        // The reply is read to complete the exchange, but its contents and the success flag are
        // not checked.
        sendAndReceive(sendPacket, PACKET_SIZE, receiveBuffer,
                PACKET_SIZE, DEFAULT_RETRY_COUNT);
    }
}
