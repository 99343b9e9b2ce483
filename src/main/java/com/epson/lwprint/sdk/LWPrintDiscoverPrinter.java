/*
 * Discovery runs in numbered rounds. startDiscover stops the previous round, bumps mRun and starts
 * each requested way, and each result carries the number of the round that started it. found and
 * removed run under mLock: they drop results from a stale round or after stopDiscover, report each
 * key once, and pass the callback a copy of the printer map. Bonjour and paired-device work run on
 * one daemon thread. Wi-Fi Direct goes to LWPrintDiscoverPrinterWifiDirect, which is given this
 * object; its peers enter through addPeersDevice. Each printer map holds name, type, host, domain
 * and usbmdl, plus "Serial Number" for Bluetooth and Wi-Fi Direct.
 */
package com.epson.lwprint.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds printers in the ways the service types name: Bonjour on the phone's Wi-Fi network, the
 * paired Bluetooth devices and Wi-Fi Direct peers. Only supported models are reported, each once;
 * a Bonjour printer that goes away is reported as removed. Nothing is reported after stopDiscover.
 */
public class LWPrintDiscoverPrinter {

    private final String TAG = LWPrintDiscoverPrinter.class.getSimpleName();

    /**
     * These are matched as substrings of the lower-cased requested types, so they must stay lower
     * case.
     */
    static final String TYPE_BLUETOOTH = "_pdl-datastream._bluetooth.";
    static final String TYPE_WIFIDIRECT = "_pdl-datastream._wifidirect.";

    private final List<String> mTypes;
    private final Object mLock = new Object();
    private final LWPrintProductInformation mProductInformation = new LWPrintProductInformation();
    // One thread for the network work of all runs, so a close finishes before the next create.
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "LWPrintDiscoverPrinter");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The callback is called with mLock held and must not wait on another thread that needs this
     * object.
     */
    private LWPrintDiscoverPrinterCallback mCallback;
    // Counts the runs; events of an older run are dropped. Guarded by mLock.
    private int mRun;
    /**
     * False after stopDiscover; found and removed then ignore every event, even one carrying the
     * current round.
     */
    private boolean mDiscovering;
    /**
     * Printers reported in the current round, keyed by type plus name or address. The map is
     * cleared at each start and lets found report each printer once and removed report only known
     * ones.
     */
    private final Map<String, Map<String, String>> mFound = new HashMap<String, Map<String, String>>();
    /**
     * mJmDNS, mBonjourType and mBonjourListener are set by startBonjour on the executor and taken
     * by stopDiscover under mLock. mBonjourType is not cleared.
     */
    private JmDNS mJmDNS;
    private String mBonjourType;
    private ServiceListener mBonjourListener;
    LWPrintDiscoverPrinterWifiDirect mWifiDirect;

    public LWPrintDiscoverPrinter(List<String> types) {
        // The list is copied, so later changes to the caller's list do not change what is
        // discovered; null means no ways.
        mTypes = types == null ? new ArrayList<String>() : new ArrayList<String>(types);
    }

    public void setCallback(LWPrintDiscoverPrinterCallback callback) {
        synchronized (mLock) {
            mCallback = callback;
        }
    }

    /** Starts every way the types name; a running discovery is stopped and started afresh. */
    public void startDiscover(Context context) {
        // Stopping first closes the earlier round's Bonjour and Wi-Fi Direct and bumps mRun, so
        // that round's late events are dropped.
        stopDiscover();
        final int run;
        synchronized (mLock) {
            mDiscovering = true;
            mFound.clear();
            // Each start bumps the count twice. From 0, stopDiscover makes it 1 and this makes it
            // 2, so this round's tasks carry 2.
            run = ++mRun;
        }
        for (String type : mTypes) {
            // A null type becomes empty and matches no way. Matching ignores case and looks for
            // the type inside the string.
            String lower = type == null ? "" : type.toLowerCase();
            if (lower.contains("_pdl-datastream._tcp.")) {
                // "local." is appended when missing, so "_pdl-datastream._tcp." becomes
                // "_pdl-datastream._tcp.local.".
                final String bonjourType = lower.endsWith("local.") ? type : type + "local.";
                // The Wi-Fi address is read on the calling thread; JmDNS is created later on the
                // executor.
                final InetAddress address = wifiAddress(context);
                mExecutor.execute(() -> startBonjour(run, bonjourType, address));
            } else if (lower.contains(TYPE_BLUETOOTH)) {
                mExecutor.execute(() -> findPairedPrinters(run));
            } else if (lower.contains(TYPE_WIFIDIRECT)) {
                // The Wi-Fi Direct helper is created and started on the calling thread, not on the
                // executor.
                LWPrintDiscoverPrinterWifiDirect wifiDirect = new LWPrintDiscoverPrinterWifiDirect(context, this);
                synchronized (mLock) {
                    mWifiDirect = wifiDirect;
                }
                wifiDirect.startDiscover();
            }
        }
    }

    /** Stops every way started; no event follows. */
    public void stopDiscover() {
        final JmDNS jmDNS;
        final String bonjourType;
        final ServiceListener listener;
        LWPrintDiscoverPrinterWifiDirect wifiDirect;
        // Fields are swapped out under the lock and the slow closing is done after it, so the lock
        // is never held across Wi-Fi Direct or network calls.
        synchronized (mLock) {
            mDiscovering = false;
            // Bumping the round makes any task queued or running for the old round drop its
            // results. This includes a startBonjour that has not yet stored its JmDNS, which then
            // closes that instance itself.
            mRun++;
            jmDNS = mJmDNS;
            bonjourType = mBonjourType;
            listener = mBonjourListener;
            mJmDNS = null;
            mBonjourListener = null;
            wifiDirect = mWifiDirect;
            mWifiDirect = null;
        }
        if (wifiDirect != null) {
            wifiDirect.stopDiscover();
        }
        if (jmDNS != null) {
            // Closing goes through the same single thread, so it runs after work already queued
            // and before a later start's Bonjour is created.
            mExecutor.execute(() -> {
                jmDNS.removeServiceListener(bonjourType, listener);
                try {
                    jmDNS.close();
                } catch (IOException e) {
                    LWPrintLogger.w(TAG, "Bonjour close", e);
                }
            });
        }
    }

    /** A Wi-Fi Direct peer connected to the phone, reported when its name names a supported model. */
    public void addPeersDevice(String name, String host, String macAddress, String primaryDeviceType, int status) {
        String model = modelNamedBy(name);
        LWPrintLogger.d(TAG, "Wi-Fi Direct peer: " + name + " " + host + " " + macAddress + " " + primaryDeviceType
                + " model=" + model);
        // A peer is ignored when its name contains no supported model or it lacks a host or a MAC
        // address.
        if (model == null || host == null || macAddress == null) {
            return;
        }
        Map<String, String> printer = printer(name, TYPE_WIFIDIRECT, host, "", model);
        printer.put("Serial Number", macAddress);
        int run;
        synchronized (mLock) {
            // The peer takes the current round, since the call carries none. After stopDiscover,
            // found still drops it because mDiscovering is false.
            run = mRun;
        }
        // The key joins type, MAC address and host, so the same peer seen at a new host is
        // reported again.
        found(run, TYPE_WIFIDIRECT + macAddress + "@" + host, printer);
    }

    private void findPairedPrinters(int run) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth absent or off, this way reports nothing and the other ways go on.
        if (adapter == null || !adapter.isEnabled()) {
            LWPrintLogger.d(TAG, "Bluetooth is off");
            return;
        }
        // Only bonded devices are listed and no scan is made, so an unpaired printer is not found
        // this way.
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return;
        }
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            String model = modelNamedBy(name);
            LWPrintLogger.d(TAG, "paired: " + name + " " + device.getAddress() + " model=" + model);
            if (model != null) {
                Map<String, String> printer = printer(name, TYPE_BLUETOOTH, device.getAddress(), "", model);
                printer.put("Serial Number", device.getAddress());
                found(run, TYPE_BLUETOOTH + device.getAddress(), printer);
            }
        }
    }

    private void startBonjour(final int run, final String type, InetAddress address) {
        // Without a Wi-Fi address there is no Bonjour in this round.
        if (address == null) {
            LWPrintLogger.d(TAG, "Bonjour: no Wi-Fi address");
            return;
        }
        JmDNS jmDNS;
        try {
            jmDNS = JmDNS.create(address, "lwprint-discover");
        } catch (IOException e) {
            LWPrintLogger.w(TAG, "Bonjour: " + address, e);
            return;
        }
        final JmDNS dns = jmDNS;
        ServiceListener listener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // An added event is followed by a request for service info, which leads to
                // serviceResolved, where the model is checked.
                dns.requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                // The removal key is type plus name, the same key resolved uses, so only a printer
                // that was resolved and reported can be removed.
                removed(run, event.getType() + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                resolved(run, event.getInfo());
            }
        };
        synchronized (mLock) {
            // The instance is kept only if no stop or new start came since this round began.
            // Otherwise jmDNS stays set and is closed below.
            if (run == mRun) {
                mJmDNS = jmDNS;
                mBonjourType = type;
                mBonjourListener = listener;
                jmDNS = null;
            }
        }
        if (jmDNS != null) {
            // Stopped while the network was being joined.
            try {
                jmDNS.close();
            } catch (IOException ignored) {
            }
            return;
        }
        LWPrintLogger.d(TAG, "Bonjour: browsing " + type + " on " + address.getHostAddress());
        // Listening starts only after the instance is stored, so a later stopDiscover can find and
        // close it.
        dns.addServiceListener(type, listener);
    }

    private void resolved(int run, ServiceInfo info) {
        if (info == null) {
            return;
        }
        String usbMdl = info.getPropertyString("usb_MDL");
        String product = info.getPropertyString("product");
        List<String> bonjourModels = Arrays.asList(mProductInformation.getBonjourSupportModels());
        String model = null;
        // The printer qualifies when either its usb_MDL or its product TXT property is in the
        // Bonjour model list.
        if (bonjourModels.contains(usbMdl) || bonjourModels.contains(product)) {
            // usb_MDL is used when product information knows it. Otherwise the longest supported
            // model found inside product is used, which may be null.
            model = mProductInformation.getInformation(usbMdl) != null ? usbMdl : modelNamedBy(product);
        }
        // The first IPv4 address is preferred. Without one, the host addresses are taken and the
        // first of them is used.
        String[] hosts = info.getInet4Addresses().length > 0
                ? new String[]{info.getInet4Addresses()[0].getHostAddress()} : info.getHostAddresses();
        LWPrintLogger.d(TAG, "Bonjour: " + info.getName() + " usb_MDL=" + usbMdl + " product=" + product
                + " model=" + model + " hosts=" + Arrays.toString(hosts));
        // A service with no model or no address is not reported.
        if (model == null || hosts.length == 0) {
            return;
        }
        found(run, info.getType() + info.getName(), printer(info.getName(), info.getType(), hosts[0], info.getDomain(), model));
    }

    private static Map<String, String> printer(String name, String type, String host, String domain, String model) {
        Map<String, String> printer = new HashMap<String, String>();
        printer.put("name", name);
        printer.put("type", type);
        printer.put("host", host);
        printer.put("domain", domain);
        printer.put("usbmdl", model);
        return printer;
    }

    /** The longest supported model that the name contains, or null. */
    private String modelNamedBy(String name) {
        String model = null;
        if (name != null) {
            for (String candidate : mProductInformation.getSupportModels().keySet()) {
                // The longest match wins: with candidates "AB" and "ABC", the name "ABC-01" gives
                // "ABC". On equal lengths the first in key-set order stays.
                if (name.contains(candidate) && (model == null || candidate.length() > model.length())) {
                    model = candidate;
                }
            }
        }
        return model;
    }

    private void found(int run, String key, Map<String, String> printer) {
        synchronized (mLock) {
            // Results from a stale round, after a stop, or for a key already reported end here and
            // are not recorded.
            if (run != mRun || !mDiscovering || mFound.containsKey(key)) {
                return;
            }
            mFound.put(key, printer);
            LWPrintLogger.d(TAG, "found: " + printer);
            if (mCallback != null) {
                // The callback gets a copy, so changing it does not alter mFound.
                mCallback.onFindPrinter(this, new HashMap<String, String>(printer));
            }
        }
    }

    private void removed(int run, String key) {
        synchronized (mLock) {
            if (run != mRun || !mDiscovering) {
                return;
            }
            // Only a printer found in this round is reported as removed; an unknown key is
            // ignored.
            Map<String, String> printer = mFound.remove(key);
            if (printer != null) {
                LWPrintLogger.d(TAG, "removed: " + printer);
                if (mCallback != null) {
                    mCallback.onRemovePrinter(this, new HashMap<String, String>(printer));
                }
            }
        }
    }

    /** The phone's Wi-Fi address, or null when it has none. */
    private static InetAddress wifiAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager gives the IPv4 address as an int; 0 means not connected, and a missing
        // manager or connection info also gives 0.
        int ip = wifiManager == null || wifiManager.getConnectionInfo() == null
                ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        try {
            // The int holds the address low byte first, so the lowest byte becomes the first
            // octet.
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (IOException e) {
            return null;
        }
    }
}
