/*
 * Checks LabelPrinter.discover and stopDiscover through ReactHost against printers advertised by
 * mDNS on loopback addresses. printer() starts a supported model that advertises itself, and
 * otherPrinter() registers an unsupported model under the same service type with JmDNS. Each
 * device goes into devices and is closed after stopDiscover in closeDevices. The tests check which
 * printer-ready and printer-remove events arrive, what their maps hold, and that none arrive once
 * discovery stops.
 */
package com.draneria.lwapp.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.host.ReactHost;

import lwprint.printer.PrinterStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** LabelPrinter.discover finds network printers by Bonjour on the phone's Wi-Fi (127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LabelPrinterDiscoverTest {

    /**
     * Output directories for started printers, deleted by JUnit after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds both started printers and JmDNS instances, since each needs closing.
     */
    private final List<AutoCloseable> devices = new ArrayList<>();
    private ReactHost host;

    @Before
    public void startHost() {
        host = ReactHost.start();
    }

    @After
    public void closeDevices() throws Exception {
        // Stops discovery before any device closes; stopDiscoverBeforeDiscoverDoesNothing shows
        // this call is harmless when discovery never ran.
        host.call("LabelPrinter.stopDiscover");
        for (AutoCloseable device : devices) {
            device.close();
        }
    }

    private PrinterStandIn printer(String model, String address) throws Exception {
        // Each printer writes to a new directory and advertises at the given address.
        PrinterStandIn printer = PrinterStandIn.start("--model", model, "--address", address,
                "--out", folder.newFolder().getPath());
        devices.add(printer);
        return printer;
    }

    /** Another maker's printer advertising the same service. */
    private void otherPrinter(String address, String model) throws Exception {
        // Bound to the given address under the model's name; its TXT record carries the model in
        // usb_MDL and in brackets in product, on the same service type and port as PrinterStandIn.
        JmDNS jmdns = JmDNS.create(InetAddress.getByName(address), model);
        devices.add(jmdns);
        Map<String, String> txt = new HashMap<>();
        txt.put("usb_MDL", model);
        txt.put("product", "(" + model + ")");
        jmdns.registerService(ServiceInfo.create("_pdl-datastream._tcp.local.", model, PrinterStandIn.PORT, 0, 0, txt));
    }

    @Test
    public void discoverReportsSupportedPrintersUntilTheyLeave() throws Exception {
        PrinterStandIn printer = printer("LW-600P", "127.0.0.1");
        otherPrinter("127.0.0.2", "Model-X");
        host.call("LabelPrinter.discover");

        ReactHost.Event ready = host.waitFor("printer-ready", 20000);
        assertNotNull(ready);
        JSONObject map = new JSONObject(ready.json());
        assertEquals("LW-600P", map.getString("name"));
        assertEquals("127.0.0.1", map.getString("host"));
        assertEquals("LW-600P", map.getString("usbmdl"));
        // The discovered map is passed unchanged to status, which must resolve and report
        // TapeWidth 4.
        ReactHost.HostPromise status = host.call("LabelPrinter.status", map);
        assertTrue(status.resolved);
        assertEquals(4, new JSONObject(Arguments.toJson(status.value)).getInt("TapeWidth"));

        printer.close();
        ReactHost.Event removed = host.waitFor("printer-remove", 30000);
        assertNotNull(removed);
        // The removal must carry the same map that printer-ready reported, compared as JSON text.
        assertEquals(map.toString(), new JSONObject(removed.json()).toString());
        // No further printer-ready is queued by then, so Model-X has not been reported.
        assertNull(host.waitFor("printer-ready", 0));
    }

    @Test
    public void stopDiscoverBeforeDiscoverDoesNothing() throws Exception {
        host.call("LabelPrinter.stopDiscover");
        // Not one event of any name may be recorded.
        assertTrue(host.events().isEmpty());
    }

    @Test
    public void nothingIsReportedAfterStopDiscover() throws Exception {
        PrinterStandIn printer = printer("LW-600P", "127.0.0.1");
        host.call("LabelPrinter.discover");
        assertNotNull(host.waitFor("printer-ready", 20000));

        // Stopping comes before the first printer closes and the second starts, so neither its
        // removal nor the new printer may be reported.
        host.call("LabelPrinter.stopDiscover");
        printer.close();
        printer("LW-1000P", "127.0.0.2");
        // Gives any late reports six seconds to arrive; only the single printer-ready from before
        // may count among the printer- events.
        Thread.sleep(6000);
        assertTrue(host.events().toString(), host.events().stream()
                .filter(e -> e.name.startsWith("printer-")).count() == 1);
    }
}
