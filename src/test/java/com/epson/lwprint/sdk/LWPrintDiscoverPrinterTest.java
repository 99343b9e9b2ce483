/*
 * Drives the SDK's LWPrintDiscoverPrinter directly under Robolectric for the Bluetooth and Wi-Fi
 * Direct service types, feeding it shadowed paired devices or Wi-Fi P2P callbacks. start() builds
 * a discoverer for one type and keeps it in discover so the after-hook can stop it. Reports go
 * into one FoundPrinters queue, and next() polls it for up to 10 s. The tests check which devices
 * are reported and with which keys, and that nothing more arrives within a second.
 */
package com.epson.lwprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Bluetooth and Wi-Fi Direct discovery (LabelPrinter.discover asks only for Bonjour). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LWPrintDiscoverPrinterTest {

    /**
     * One queue for the whole test, so reports from every start() call land together.
     */
    private final FoundPrinters found = new FoundPrinters();
    private final Context context = RuntimeEnvironment.getApplication();
    private LWPrintDiscoverPrinter discover;

    @After
    public void stop() {
        // Null when a test never called start.
        if (discover != null) {
            discover.stopDiscover();
        }
    }

    private LWPrintDiscoverPrinter start(String type) {
        discover = new LWPrintDiscoverPrinter(Collections.singletonList(type));
        discover.setCallback(found);
        discover.startDiscover(context);
        return discover;
    }

    private static BluetoothDevice device(String name, String mac) {
        // Only names the device; whether it counts as paired depends on the adapter's bonded set.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static WifiP2pDevice peer(String name, String mac, String type) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = mac;
        device.primaryDeviceType = type;
        // Peers are marked connected; the device type is kept exactly as given.
        device.status = WifiP2pDevice.CONNECTED;
        return device;
    }

    private Map<String, String> next() throws InterruptedException {
        Map<String, String> printer = found.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing found", printer);
        return printer;
    }

    @Test
    public void pairedSupportedPrintersAreReportedWithTheirAddress() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(Arrays.asList(
                device("LW-PX400_1A2B", "00:11:22:33:44:10"),
                device("Headphones", "00:11:22:33:44:11"),
                device("Model-X", "00:11:22:33:44:12")));
        shadowOf(adapter).setBondedDevices(bonded);
        // A device that is in range but not bonded must not be reported.
        device("LW-1000P", "00:11:22:33:44:13"); // in range, not paired

        start("_pdl-datastream._bluetooth.");
        Map<String, String> printer = next();
        // Of the three bonded devices only the LW-PX400 is reported, and usbmdl is expected to be
        // the name up to the underscore.
        assertEquals("LW-PX400_1A2B", printer.get("name"));
        assertEquals("_pdl-datastream._bluetooth.", printer.get("type"));
        assertEquals("00:11:22:33:44:10", printer.get("Serial Number"));
        assertEquals("LW-PX400", printer.get("usbmdl"));
        // Neither the headphones, Model-X nor the unpaired LW-1000P arrive within a second.
        assertNull(found.poll(1, TimeUnit.SECONDS));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, a new discovery reports nothing.
        start("_pdl-datastream._bluetooth.");
        assertNull(found.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void connectedWifiDirectPrinterIsReportedAtTheGroupOwnerAddress() throws Exception {
        LWPrintDiscoverPrinterWifiDirect wifiDirect = start("_pdl-datastream._wifidirect.").mWifiDirect;
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        // Connection info comes before the peers, so a report can use the group owner's address as
        // host.
        wifiDirect.onConnectionInfoAvailable(info);
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                peer("LW-600P_A1B2", "02:11:22:33:44:20", "3-0050F204-1"),
                peer("Pixel", "02:11:22:33:44:21", "10-0050F204-5"),
                peer("Model-X", "02:11:22:33:44:22", "3-0050F204-1"))));
        wifiDirect.onPeersAvailable(peers);
        // The same peer list is delivered twice, yet only one report may arrive.
        wifiDirect.onPeersAvailable(peers);

        Map<String, String> printer = next();
        assertEquals("LW-600P_A1B2", printer.get("name"));
        assertEquals("_pdl-datastream._wifidirect.", printer.get("type"));
        // The host is the group owner's address, while Serial Number stays the peer's own MAC
        // address.
        assertEquals("192.168.49.1", printer.get("host"));
        assertEquals("02:11:22:33:44:20", printer.get("Serial Number"));
        assertEquals("LW-600P", printer.get("usbmdl"));
        // Neither the phone (a different device type) nor Model-X is reported.
        assertNull(found.poll(1, TimeUnit.SECONDS));

        discover.stopDiscover();
        wifiDirect.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(
                peer("LW-1000P", "02:11:22:33:44:23", "3-0050F204-1")))));
        // Once discovery stops, newly available peers are not reported.
        assertNull(found.poll(1, TimeUnit.SECONDS));
    }
}
