/*
 * UDP connection that exchanges single datagrams with port 9100 of the `host` entry, and carries
 * the `AccessManagerPort9100` created in its constructor. `open` creates the socket and resolves
 * the address once, and `close` discards the socket, so each `open` after a close binds a new
 * local port. Receives wait at most three seconds.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

public class DeviceConnectionPort9100UDP extends DeviceConnectionPort9100 {
    private final String TAG = DeviceConnectionPort9100UDP.class.getSimpleName();
    DatagramSocket _datagramSocket;
    InetAddress _inetAddress;
    private static final int TIMEOUT = 3 * 1000; // 3seconds

    public DeviceConnectionPort9100UDP(Map<String, String> info) {
        super(info);
        this.accessManager = new AccessManagerPort9100(this);
        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        this.accessManager.statusLength = pInfo.getStatusLengthForModel(printerInfo.get("usbmdl"));

        _datagramSocket = null;
    }

    // 閉じるメソッド
    @Override
    public boolean close() {
        if (_datagramSocket != null) {
            _datagramSocket.close();
            _datagramSocket = null;
        }
        return true;
    }

    //コネクションをオープンするメソッド
    @Override
    public boolean open() {
        // Opening is idempotent: an existing socket is kept, together with its resolved address.
        if (_datagramSocket != null) {
            // すでにオープンされている
            return true;
        }
        String manufacturer = this.printerInfo.get("name");
        String modelName = this.printerInfo.get("type");
        String ipAddress = this.printerInfo.get("host");

        try {
            _datagramSocket = new DatagramSocket();
            _datagramSocket.setSoTimeout(TIMEOUT);

            // Name resolution happens here, once per socket, and a lookup failure makes `open`
            // fail.
            _inetAddress = InetAddress.getByName(ipAddress);
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
            // Releases the socket if resolution fails after it was created.
            close();
            return false;
        }
        return true;
    }

    // データの受信
    @Override
    public boolean receive(byte[] pRecvData, int bufferSize) {
        if (_datagramSocket != null) {

            try {

                // Receives directly into the caller's array, up to `bufferSize` bytes; a longer
                // datagram is cut to that length.
                DatagramPacket packet = new DatagramPacket(pRecvData, bufferSize);
                // Blocks for at most three seconds; a timeout is an `IOException`, so the call
                // returns false.
                _datagramSocket.receive(packet);
            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }

        // The log copy always covers `bufferSize` bytes, even when the datagram was shorter.
        byte[] byteArray = new byte[bufferSize];
        System.arraycopy(pRecvData, 0, byteArray, 0, bufferSize);

        LWPrintLogger.d(TAG, "receive(UDP): " + LWPrintUtil.toHexString(byteArray));
        return true;
    }

    @Override
    public boolean send(byte[] pSendData, int bufferSize) {
        return send(pSendData, bufferSize, false);
    }

    @Override
    public boolean send(byte[] pSendData, int bufferSize, boolean isRasterData) {

        byte[] byteArray = new byte[bufferSize];
        System.arraycopy(pSendData, 0, byteArray, 0, bufferSize);

        LWPrintLogger.d(TAG, "send(UDP): " + LWPrintUtil.toHexString(byteArray));

        if (_datagramSocket != null) {

            try {
                // Each call sends one datagram of `bufferSize` bytes to port 9100 at the address
                // resolved in `open`.
                DatagramPacket packet = new DatagramPacket(pSendData, bufferSize, _inetAddress, 9100);
                _datagramSocket.send(packet);
            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }
        return true;
    }
}
