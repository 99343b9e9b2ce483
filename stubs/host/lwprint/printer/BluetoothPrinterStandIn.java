// Stand-in for a Bluetooth label printer (a device): paired in Robolectric's Bluetooth adapter, it
// speaks the printer's serial port over Robolectric's shadowed RFCOMM socket: it takes the print
// stream and answers status requests with 64-byte status blocks; the printing itself is
// PrinterCore's. Runs inside Robolectric (a test or the host).
package lwprint.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A paired printer: {@code BluetoothPrinterStandIn p = BluetoothPrinterStandIn.pair("LW-600P",
 * "00:11:22:33:44:55", "LW-600P", 12, dir); ... p.close();}.
 * <p>
 * Robolectric gives every device one shared RFCOMM socket whose streams are pipes, and a closed
 * socket cannot connect again. When the app closes the connection, the stand-in drops that socket
 * (ShadowBluetoothDevice.reset) and waits on the next one, as a printer takes a new connection.
 * Because the socket is shared, one stand-in serves at a time: the one paired last.
 */
public class BluetoothPrinterStandIn implements Closeable {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** How often status blocks follow each other after a status request of mode 5. */
    public static final long STATUS_INTERVAL_MILLIS = 100;

    private static BluetoothPrinterStandIn sServing;

    private final PrinterCore mCore;
    private final BluetoothDevice mDevice;
    private final Thread mThread;
    private volatile boolean mClosed;
    // Status request mode: 5 keeps status blocks coming, 0 stops them.
    private volatile int mStatusMode;
    private volatile boolean mStatusDue;
    private OutputStream mToApp;

    private BluetoothPrinterStandIn(PrinterCore core, BluetoothDevice device) {
        mCore = core;
        mDevice = device;
        core.setStatusRequestListener(mode -> {
            mStatusMode = mode;
            mStatusDue = true;
        });
        core.setResetListener(() -> mStatusMode = 0);
        mThread = new Thread(this::serve, "bluetooth printer " + device.getAddress());
        mThread.setDaemon(true);
    }

    /**
     * Pairs a printer named name at the MAC address, of a model LWPrintProductInformation knows,
     * with tapeMm tape loaded, writing its pages to outDir, and starts serving its connections.
     */
    public static synchronized BluetoothPrinterStandIn pair(String name, String mac, String model, int tapeMm, File outDir) {
        PrinterCore core = new PrinterCore(model, tapeMm, outDir);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        setPaired(device, true);
        if (sServing != null) {
            sServing.stopServing();
        }
        BluetoothPrinterStandIn printer = new BluetoothPrinterStandIn(core, device);
        sServing = printer;
        core.log("paired as \"" + name + "\" " + mac + ", " + model + ", " + tapeMm + " mm tape");
        printer.mThread.start();
        return printer;
    }

    public PrinterCore core() {
        return mCore;
    }

    /** Removes the pairing (the printer stays on). */
    public void unpair() {
        setPaired(mDevice, false);
        mCore.log("unpaired");
    }

    /** Adds the device to the adapter's bonded devices, or takes it out. */
    private static void setPaired(BluetoothDevice device, boolean paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        if (paired) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
    }

    /** Switches the printer off: its connection ends. It stays paired. */
    @Override
    public void close() {
        stopServing();
        synchronized (BluetoothPrinterStandIn.class) {
            if (sServing == this) {
                sServing = null;
            }
        }
    }

    private void stopServing() {
        mClosed = true;
        mThread.interrupt();
        try {
            mThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves one connection after the other until closed. */
    private void serve() {
        byte[] buffer = new byte[4096];
        while (!mClosed) {
            BluetoothSocket socket;
            try {
                // A new socket for every connection: the one the app closed cannot connect again.
                ShadowBluetoothDevice.reset();
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                mCore.log("no socket: " + e);
                return;
            }
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            mToApp = shadowOf(socket).getInputStreamFeeder();
            mStatusMode = 0;
            mStatusDue = false;
            boolean connected = false;
            long nextStatus = 0;
            try {
                while (!mClosed) {
                    // Pipes: available() never blocks nor fails when the app's writing thread has
                    // ended, so poll it.
                    int available = fromApp.available();
                    if (available > 0) {
                        int count = fromApp.read(buffer, 0, Math.min(available, buffer.length));
                        mCore.write(buffer, 0, count);
                    } else if (socket.isConnected()) {
                        if (!connected) {
                            connected = true;
                            mCore.log("connected");
                        }
                    } else if (connected) {
                        break; // the app closed the connection
                    }
                    long now = System.currentTimeMillis();
                    if (mStatusDue || (mStatusMode == 5 && now >= nextStatus)) {
                        mStatusDue = false;
                        nextStatus = now + STATUS_INTERVAL_MILLIS;
                        sendStatus();
                    }
                    if (available <= 0) {
                        Thread.sleep(5);
                    }
                }
            } catch (InterruptedException e) {
                mClosed = true;
            } catch (IOException e) {
                mCore.log("connection lost: " + e.getMessage());
            } finally {
                try {
                    mToApp.close(); // ends a read the app still has waiting on this socket
                } catch (IOException ignored) {
                }
            }
            if (connected) {
                mCore.log("disconnected");
            }
            if (mClosed) {
                try {
                    socket.close(); // switched off: connecting fails
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** '@', the status text padded with spaces, 0xFF: 64 bytes. */
    private void sendStatus() {
        byte[] block = new byte[64];
        Arrays.fill(block, (byte) ' ');
        block[0] = '@';
        byte[] text = mCore.statusText().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, block, 1, Math.min(text.length, 62));
        block[63] = (byte) 0xFF;
        try {
            mToApp.write(block);
            mToApp.flush();
        } catch (IOException e) {
            // Nobody is reading on this connection (any more): the block is lost.
            mStatusMode = 0;
        }
    }
}
