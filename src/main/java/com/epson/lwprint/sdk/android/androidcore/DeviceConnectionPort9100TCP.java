/*
 * TCP connection to port 9100 of the `host` entry, used for the main data stream. Access control
 * and status queries reuse the `accessManager` and printer info of an inner UDP connection, which
 * the constructor creates and opens at once. `open` creates the socket only when none exists, and
 * `close` releases the streams and the socket so a later `open` starts a fresh connection.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class DeviceConnectionPort9100TCP extends DeviceConnectionPort9100 {
    private final String TAG = getClass().getSimpleName();
    /**
     * Applied as the socket read timeout, so a blocking read on the input stream fails after two
     * minutes.
     */
    private static final int TIMEOUT = 120 * 1000; // 2 minutes

    boolean isResolving;
    InputStream _inputStream;
    OutputStream _outputStream;
    Socket _socket;
    DeviceConnectionPort9100UDP _connectionDatagram;

    public DeviceConnectionPort9100TCP(Map<String, String> info) {
        super(info);

        //status, resetはUDPをとおす
        if (_connectionDatagram != null) {
            _connectionDatagram.close();
        }
        // The UDP socket is opened here, at construction, independently of this connection's own
        // `open`.
        _connectionDatagram = new DeviceConnectionPort9100UDP(info);
        _connectionDatagram.open();
        // Sharing the UDP connection's access manager means its requests travel over UDP, not over
        // this TCP socket.
        this.accessManager = _connectionDatagram.accessManager;
        this.printerInfo = _connectionDatagram.printerInfo;
        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        this.accessManager.statusLength = pInfo.getStatusLengthForModel(printerInfo.get("usbmdl"));
    }

    // 閉じるメソッド
    @Override
    public boolean close() {
        // Streams are closed before the socket, close errors are ignored, and every field is
        // nulled so that `open` reconnects.
        if (_outputStream != null) {
            try {
                _outputStream.close();
            } catch (IOException e) {

            }
            _outputStream = null;
        }
        if (_inputStream != null) {
            try {
                _inputStream.close();
            } catch (IOException e) {

            }
            _inputStream = null;
        }
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {

            }
            _socket = null;
        }
        return true;
    }

    //コネクションをオープンするメソッド
    @Override
    public boolean open() {
        String manufacturer = this.printerInfo.get("name");
        String modelName = this.printerInfo.get("type");
        String ipAddress = this.printerInfo.get("host");

        isResolving = true;

        // ネットワークデバイス
        if (_socket == null) {
            try {
                _socket = new Socket(ipAddress, 9100);
                _socket.setSoTimeout(TIMEOUT);

                _inputStream = new BufferedInputStream(_socket.getInputStream());
                _outputStream = new BufferedOutputStream(_socket.getOutputStream());
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
                // Releases any partly created socket or stream, so the next `open` retries from
                // scratch.
                close();
                return false;
            }
        }

        return true;
    }

    // データの受信
    @Override
    public boolean receive(byte[] pRecvData, int bufferSize) {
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

        // A `bufferSize` larger than the array makes this copy throw before anything is written.
        LWPrintLogger.d(TAG, "send(TCP): " + LWPrintUtil.toHexString(byteArray));

        if (_outputStream != null) {
            try {
                _outputStream.write(pSendData, 0, bufferSize);
                // The output stream is buffered, so flushing pushes each call's bytes onto the
                // socket before returning.
                _outputStream.flush();
            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }

        LWPrintLogger.d(TAG, "send(TCP): success");

        return true;
    }
}
