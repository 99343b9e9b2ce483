/*
 * Bluetooth connection to a paired printer, whose `Serial Number` info entry is used as the
 * Bluetooth device address. Reads and writes go through a `DeviceManager` created in the
 * constructor. While `printProcessing` is set, `close` is skipped and `open` reuses an existing
 * link, so a print job can span many open/close pairs. Closing records a timestamp, which `open`
 * uses to space reconnections at least 500 ms apart.
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;
import java.util.Set;

public class DeviceConnectionBluetooth extends DeviceConnection {
    private final String TAG = DeviceConnectionBluetooth.class.getSimpleName();

    private static final int READ_TIMEOUT =                    20 * 1000;
    private static final int WRITE_TIMEOUT =                   20 * 1000;
    private static final int RASTER_DATA_WRITE_TIMEOUT =       60 * 1000;
    private static final int DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH = 60 * 1000;
    private static final int DEVICE_CONNECTION_OPEN_INTERVAL = 500;

    /**
     * Time of the last close, or of construction; `open` compares the current time with it to
     * throttle reconnects.
     */
    long _lastSessionDate;
    /**
     * Starts true and is cleared on a successful open; while true, `receiveAll` stops polling
     * after its first empty read.
     */
    boolean _disconnected;

    private BluetoothAdapter    btAdapter;
    private DeviceManager deviceManager;
    int _connectionID;


    public DeviceConnectionBluetooth(Map<String, String> info) {
        super(info);
        this.accessManager = new AccessManagerBluetooth(this);
        LWPrintProductInformation pInfo = new LWPrintProductInformation();
        this.accessManager.statusLength = pInfo.getStatusLengthForModel(printerInfo.get("usbmdl"));
        _disconnected = true;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.deviceManager = new DeviceManager(this);
        _lastSessionDate = System.currentTimeMillis();
    }

    @Override
    public boolean close() {
        // During printing a close request is ignored but still reported as success, so the link
        // survives between command exchanges.
        if(this.printProcessing){
            LWPrintLogger.d(TAG,"It is not closed during printing.");
            return true;
        }

        if(this.deviceManager != null){
            this.deviceManager.close();
        }
        _lastSessionDate = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean compulsionClose() {
        this.printProcessing = false;
        // `printProcessing` is cleared first so that `close` does not take its skip-while-printing
        // branch.
        return this.close();
    }

    public boolean isDeviceEnabled() {
        if (this.btAdapter != null) {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

            // The device counts as enabled only when the adapter is on and a bonded device's
            // address equals the stored serial number.
            if (this.btAdapter.isEnabled() && pairedDevices.size() > 0) {
                String serialNumber = this.printerInfo.get("Serial Number");
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(serialNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean open() {
        String serialNumber = this.printerInfo.get("Serial Number");

        if(this.btAdapter == null){
            return false;
        }

        //printing -> needn't open
        if(this.printProcessing && this.deviceManager.isConnected()){
            LWPrintLogger.d(TAG,"Bluetooth socket is already open, but does not open.");
            _disconnected = false;
            return true;
        }

        // Waits the full 500 ms rather than the remainder: a close 200 ms ago still causes a 500
        // ms sleep.
        if((System.currentTimeMillis() - _lastSessionDate) < DEVICE_CONNECTION_OPEN_INTERVAL) {
            try {
                Thread.sleep(DEVICE_CONNECTION_OPEN_INTERVAL);
            } catch (Exception e) {

            }
        }

        BluetoothDevice printerDevice = this.btAdapter.getRemoteDevice(serialNumber);
        if(this.deviceManager.connect(printerDevice)) {
            _disconnected = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean receive(byte[] buffer, int size) {
        // Waits up to 60 seconds for up to `size` bytes; the bytes read are copied to the front of
        // `buffer`, and an empty read returns false.
        byte[] readBuffer = this.deviceManager.read(size, DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH);

        if (readBuffer.length > 0) {
            System.arraycopy(readBuffer, 0, buffer, 0, readBuffer.length);
            return true;
        }
        return false;
    }
    @Override
    public byte[] receiveAll(int timeout) {
        int loopInterval = 100;
        long loopStart = System.currentTimeMillis();
        // The value used as the read size equals `READ_TIMEOUT` (20000).
        int requestSize = READ_TIMEOUT; //20 seconds

        if(timeout == 0){
            // A timeout of 0 means 60 seconds.
            timeout = 60 * 1000;
        }

        // Polls every 100 ms until data arrives, readAll returns null, the timeout passes, the
        // link is marked disconnected or the thread is interrupted.
        while(true){
            byte[] readBuffer = this.deviceManager.readAll(requestSize);
            if (readBuffer == null) {
                return null;
            } else if (readBuffer.length > 0) {
                return readBuffer;
            } else if((System.currentTimeMillis() - loopStart <= timeout)&&(!_disconnected)){
                try {
                    Thread.sleep(loopInterval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return null;
                }
            } else {
                //timeout
                return null;
            }
        }
    }

    @Override
    public boolean send(byte[] buffer, int size) {
        return send(buffer, size, false);
    }

    @Override
    public boolean send(byte[] buffer, int size, boolean isRasterData)
    {
        boolean printResult = false;

        try {
            // An empty buffer sends nothing and yields false; any exception, including a `size`
            // larger than the buffer, is logged and also yields false.
            if (buffer.length > 0) {
                byte[] byteArray = new byte[size];
                System.arraycopy(buffer, 0, byteArray, 0, size);
                if(isRasterData){
                    // Raster data gets a 60-second write timeout instead of the 20 seconds used
                    // for commands.
                    printResult = this.deviceManager.write(byteArray, RASTER_DATA_WRITE_TIMEOUT);
                }else{
                    printResult = this.deviceManager.write(byteArray, WRITE_TIMEOUT);
                }
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG,"", e);
        }

        return printResult;
    }
}
