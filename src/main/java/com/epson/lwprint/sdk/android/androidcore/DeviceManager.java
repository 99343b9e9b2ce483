package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.epson.lwprint.sdk.LWPrintLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The serial port link to a paired Bluetooth printer. A reader thread collects what the printer
 * sends, so reads never block on the socket; writes run on a writer thread so that they can time
 * out.
 */
public class DeviceManager {
    private final String TAG = DeviceManager.class.getSimpleName();

    /** Serial port profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final DeviceConnectionBluetooth mConnection;
    private BluetoothSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;
    private Thread mReader;
    private ExecutorService mWriter;
    // What arrived and has not been read yet; guarded by itself.
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    /**
     * Starts true, so reads and writes fail until connect succeeds; read stops waiting once it is
     * set.
     */
    private volatile boolean mLinkLost = true;

    public DeviceManager(DeviceConnectionBluetooth connection) {
        mConnection = connection;
    }

    /**
     * Opens the serial port socket to the device. Fails when Bluetooth is off or the device is not
     * paired.
     */
    public synchronized boolean connect(BluetoothDevice device) {
        // Closing first ends any earlier socket and its reader and writer threads before a new
        // link opens.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (device == null || adapter == null || !adapter.isEnabled()
                || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            LWPrintLogger.d(TAG, "connect: Bluetooth is off or the device is not paired");
            return false;
        }
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            mInput = socket.getInputStream();
            mOutput = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            LWPrintLogger.w(TAG, "connect failed", e);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            mInput = null;
            mOutput = null;
            return false;
        }
        mSocket = socket;
        // Bytes left from an earlier link must not be taken as replies on this one.
        synchronized (mReceived) {
            mReceived.reset();
        }
        mLinkLost = false;
        // The reader keeps its own stream, so an old reader ending after a reconnect cannot mark
        // the new link lost.
        final InputStream input = mInput;
        mReader = new Thread(() -> readLoop(input), "DeviceManager-reader");
        // Daemon threads do not keep the process alive if close is never called.
        mReader.setDaemon(true);
        mReader.start();
        mWriter = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "DeviceManager-writer");
            thread.setDaemon(true);
            return thread;
        });
        LWPrintLogger.d(TAG, "connect: " + device.getAddress());
        return true;
    }

    private void readLoop(InputStream input) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                synchronized (mReceived) {
                    mReceived.write(buffer, 0, count);
                    mReceived.notifyAll();
                }
            }
        } catch (IOException e) {
            LWPrintLogger.d(TAG, "read ended: " + e.getMessage());
        }
        synchronized (mReceived) {
            // Only the reader of the current stream may mark the link lost; close sets mInput to
            // null first, so a stale reader changes nothing.
            if (mInput == input) {
                mLinkLost = true;
            }
            // Waiting readers wake and return what has arrived instead of sitting out their
            // timeout.
            mReceived.notifyAll();
        }
    }

    public boolean isConnected() {
        BluetoothSocket socket = mSocket;
        return socket != null && socket.isConnected() && !mLinkLost;
    }

    public synchronized void close() {
        BluetoothSocket socket = mSocket;
        mSocket = null;
        // Under the buffer's lock, so a thread waiting in read sees the link lost and returns at
        // once.
        synchronized (mReceived) {
            mInput = null;
            mLinkLost = true;
            mReceived.notifyAll();
        }
        if (mWriter != null) {
            // Interrupts a write still running on the writer thread.
            mWriter.shutdownNow();
            mWriter = null;
        }
        if (socket != null) {
            closeQuietly(mOutput);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            LWPrintLogger.d(TAG, "close");
        }
        if (mReader != null) {
            // A reader blocked on a stream that close does not end is woken here.
            mReader.interrupt();
            mReader = null;
        }
        mOutput = null;
    }

    private static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Waits up to timeout ms for size bytes and returns what arrived, up to size bytes (empty if
     * nothing did).
     */
    public byte[] read(int size, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (mReceived) {
            // A lost link ends the wait early, with whatever was received.
            while (mReceived.size() < size && !mLinkLost) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    mReceived.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait; what arrived so far is still returned.
                    break;
                }
            }
            return take(size);
        }
    }

    /**
     * What has arrived, up to size bytes: empty if nothing yet, null once the link is gone and
     * everything received was read.
     */
    public byte[] readAll(int size) {
        synchronized (mReceived) {
            if (mReceived.size() == 0 && mLinkLost) {
                return null;
            }
            return take(size);
        }
    }

    private byte[] take(int size) {
        byte[] all = mReceived.toByteArray();
        // A negative size takes nothing; with 10 bytes buffered and size 4, 4 are returned and 6
        // stay for the next read.
        int count = Math.min(Math.max(size, 0), all.length);
        mReceived.reset();
        mReceived.write(all, count, all.length - count);
        return Arrays.copyOf(all, count);
    }

    /** Writes all the data within timeout ms. */
    public boolean write(final byte[] data, int timeout) {
        final OutputStream output;
        final ExecutorService writer;
        // Read under the lock connect and close hold, so stream and writer belong to the same
        // link.
        synchronized (this) {
            output = mOutput;
            writer = mWriter;
        }
        if (output == null || writer == null || mLinkLost) {
            return false;
        }
        try {
            Future<?> result = writer.submit(() -> {
                output.write(data);
                output.flush();
                return null;
            });
            // On a timeout the write may go on running on the writer thread; only the caller is
            // released.
            result.get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "write failed", e);
            return false;
        }
    }
}
