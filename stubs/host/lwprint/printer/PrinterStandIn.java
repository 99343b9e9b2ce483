// Stand-in for a network label printer (a device): control packets on UDP port 9100, the print
// stream on TCP port 9100, and its Bonjour advertisement; the printing itself is PrinterCore's.
// Plain Java, no Android classes; runs in a test or as its own process (main).
package lwprint.printer;

import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A printer on the network: {@code PrinterStandIn p = PrinterStandIn.start("--model", "LW-600P",
 * "--tape", "12", "--out", dir); ... p.close();}. Options (all optional):
 * <pre>
 *   --model M              model name (LW-600P)
 *   --tape MM              loaded tape width in mm (12)
 *   --out DIR              folder for the printed pages (printed)
 *   --address A            address to listen and advertise on (127.0.0.1)
 *   --name N               printer name (the model)
 *   --error E              a device error: a PrintCoreDeviceStatus name or its unique start
 *                          (cover, notape, tapeend, ...) or a hex code; from the start, until
 *                          cleared (core().clearError()), unless --error-after-pages is given
 *   --error-after-pages N  the error (default cover) strikes once, when a job starts the page
 *                          after N printed pages, and lasts until the next soft reset
 *   --no-mdns              do not advertise
 * </pre>
 * Port 9100 is fixed, so there can be one stand-in per address.
 */
public class PrinterStandIn implements Closeable {

    public static final int PORT = 9100;
    public static final String SERVICE_TYPE = "_pdl-datastream._tcp.local.";

    private static final int CMD_STATUS = 0x01;
    private static final int CMD_ENGAGE = 0x02;
    private static final int CMD_DISENGAGE = 0x03;
    private static final int CMD_CHECK_ENGAGE = 0x04;
    private static final int CMD_INFO = 0x05;
    private static final int CMD_PORT_STATUS = 0x100;
    private static final int CMD_SOFT_RESET = 0x101;

    private final PrinterCore mCore;
    private final String mName;
    private final InetAddress mAddress;
    private final DatagramSocket mUdp;
    private final ServerSocket mTcp;
    private final List<Socket> mConnections = new ArrayList<>();
    private final List<Thread> mThreads = new ArrayList<>();
    private final AtomicInteger mReading = new AtomicInteger();
    private JmDNS mJmdns;
    private volatile boolean mClosed;

    private byte[] mEngagedBy;
    private int mResponseNumber;

    private PrinterStandIn(PrinterCore core, String name, InetAddress address) throws IOException {
        mCore = core;
        mName = name;
        mAddress = address;
        mUdp = new DatagramSocket(null);
        mUdp.setReuseAddress(true);
        mTcp = new ServerSocket();
        mTcp.setReuseAddress(true);
        try {
            mUdp.bind(new InetSocketAddress(address, PORT));
            mTcp.bind(new InetSocketAddress(address, PORT));
        } catch (IOException e) {
            mUdp.close();
            mTcp.close();
            throw e;
        }
        thread("udp", this::serveUdp);
        thread("tcp", this::serveTcp);
    }

    /** Starts a printer with the options above. */
    public static PrinterStandIn start(String... args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-mdns")) {
                options.put(args[i], "");
            } else if (args[i].startsWith("--") && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        String model = options.getOrDefault("--model", "LW-600P");
        PrinterCore core = new PrinterCore(model, Integer.parseInt(options.getOrDefault("--tape", "12")),
                new File(options.getOrDefault("--out", "printed")));
        if (options.containsKey("--error-after-pages")) {
            core.setErrorAfterPages(Integer.parseInt(options.get("--error-after-pages")),
                    PrinterCore.errorCode(options.getOrDefault("--error", "cover")));
        } else if (options.containsKey("--error")) {
            core.setError(PrinterCore.errorCode(options.get("--error")));
        }
        InetAddress address = InetAddress.getByName(options.getOrDefault("--address", "127.0.0.1"));
        PrinterStandIn printer = new PrinterStandIn(core, options.getOrDefault("--name", model), address);
        if (!options.containsKey("--no-mdns")) {
            try {
                printer.advertise();
            } catch (IOException e) {
                printer.close();
                throw e;
            }
        }
        core.log(model + " \"" + printer.mName + "\" on " + address.getHostAddress() + ":" + PORT
                + ", tape code " + String.format("0x%02X", core.getTapeCode()) + ", pages to " + core.getOutputFolder());
        return printer;
    }

    public PrinterCore core() {
        return mCore;
    }

    /** The entry of getBonjourSupportModels that names the model (some are "(MAKER MODEL)"). */
    static String product(String model) {
        for (String entry : new LWPrintProductInformation().getBonjourSupportModels()) {
            if (entry.equals(model) || entry.endsWith(" " + model + ")")) {
                return entry;
            }
        }
        return model;
    }

    private void advertise() throws IOException {
        mJmdns = JmDNS.create(mAddress, mName);
        Map<String, String> txt = new HashMap<>();
        txt.put("usb_MDL", mCore.getModel());
        txt.put("product", product(mCore.getModel()));
        mJmdns.registerService(ServiceInfo.create(SERVICE_TYPE, mName, PORT, 0, 0, txt));
    }

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "printer-" + name);
        thread.setDaemon(true);
        synchronized (mThreads) {
            mThreads.add(thread);
        }
        thread.start();
    }

    private void serveUdp() {
        byte[] buffer = new byte[512];
        while (!mClosed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mUdp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    mUdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!mClosed) {
                    mCore.log("udp: " + e);
                }
            }
        }
    }

    /** The reply to one control packet: its 32-byte header echoed, then the command's answer. */
    synchronized byte[] answer(byte[] request) {
        if (request.length < 32 || request[0] != 1) {
            mCore.log("bad control packet of " + request.length + " bytes");
            return null;
        }
        int cmd = (request[2] & 0xff) << 8 | (request[3] & 0xff);
        byte[] from = Arrays.copyOfRange(request, 16, 20);
        byte[] reply;
        switch (cmd) {
            case CMD_STATUS: {
                settle();
                byte[] status = mCore.statusBytes();
                reply = Arrays.copyOf(request, 32 + status.length);
                System.arraycopy(status, 0, reply, 32, status.length);
                break;
            }
            case CMD_ENGAGE:
                reply = engageReply(request, mEngagedBy == null || Arrays.equals(mEngagedBy, from));
                if (reply[33] == 0 && mEngagedBy == null) {
                    mEngagedBy = from;
                    mCore.log("engaged by " + address(from));
                }
                break;
            case CMD_DISENGAGE:
                reply = engageReply(request, mEngagedBy == null || Arrays.equals(mEngagedBy, from));
                if (reply[33] == 0 && mEngagedBy != null) {
                    mEngagedBy = null;
                    mCore.log("disengaged by " + address(from));
                }
                break;
            case CMD_CHECK_ENGAGE:
                reply = engageReply(request, Arrays.equals(mEngagedBy, from));
                break;
            case CMD_INFO:
                reply = Arrays.copyOf(request, 96);
                byte[] model = mCore.getModel().getBytes();
                byte[] name = mName.getBytes();
                System.arraycopy(model, 0, reply, 32, Math.min(32, model.length));
                System.arraycopy(name, 0, reply, 64, Math.min(32, name.length));
                break;
            case CMD_PORT_STATUS:
                reply = Arrays.copyOf(request, 33);
                reply[32] = (byte) (mCore.isResetComplete() ? 0x10 : 0x00);
                break;
            case CMD_SOFT_RESET:
                mCore.softReset();
                reply = Arrays.copyOf(request, 32);
                break;
            default:
                mCore.log("unknown control command " + String.format("0x%X", cmd));
                reply = Arrays.copyOf(request, 32);
        }
        return reply;
    }

    /**
     * Lets the stream readers take in what has already reached the printer, so a status answers
     * for the print data sent before it (the phone sends the data, then asks over UDP).
     */
    private void settle() {
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            boolean pending = mReading.get() > 0;
            synchronized (mConnections) {
                for (Socket socket : mConnections) {
                    try {
                        pending |= socket.getInputStream().available() > 0;
                    } catch (IOException e) {
                    }
                }
            }
            if (!pending) {
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] engageReply(byte[] request, boolean ok) {
        byte[] reply = Arrays.copyOf(request, 35);
        reply[32] = (byte) ++mResponseNumber;
        reply[33] = (byte) (ok ? 0 : 1);
        return reply;
    }

    private static String address(byte[] ip) {
        return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
    }

    private void serveTcp() {
        while (!mClosed) {
            try {
                Socket socket = mTcp.accept();
                synchronized (mConnections) {
                    mConnections.add(socket);
                }
                thread("stream", () -> readStream(socket));
            } catch (IOException e) {
                if (!mClosed) {
                    mCore.log("tcp: " + e);
                }
            }
        }
    }

    private void readStream(Socket socket) {
        byte[] buffer = new byte[8192];
        try (InputStream in = socket.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                mReading.incrementAndGet();
                try {
                    mCore.write(buffer, 0, n);
                } finally {
                    mReading.decrementAndGet();
                }
            }
        } catch (SocketException e) {
            // closed
        } catch (IOException e) {
            mCore.log("tcp: " + e);
        } finally {
            synchronized (mConnections) {
                mConnections.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Stops advertising, closes the ports and waits for the threads. */
    @Override
    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        if (mJmdns != null) {
            // The goodbye goes out now; JmDNS takes seconds more to wind down, in the background.
            mJmdns.unregisterAllServices();
            JmDNS jmdns = mJmdns;
            Thread closing = new Thread(() -> {
                try {
                    jmdns.close();
                } catch (IOException e) {
                }
            }, "printer-mdns-close");
            closing.setDaemon(true);
            closing.start();
        }
        mUdp.close();
        try {
            mTcp.close();
        } catch (IOException e) {
        }
        synchronized (mConnections) {
            for (Socket socket : mConnections) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        List<Thread> threads;
        synchronized (mThreads) {
            threads = new ArrayList<>(mThreads);
        }
        for (Thread thread : threads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(printer::close));
        Thread.currentThread().join();
    }
}
