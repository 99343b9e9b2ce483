/*
 * Runs LabelPrinter module calls through a fresh ReactHost against printers paired over Bluetooth,
 * then checks the events the module sends and what each printer recorded. pair() gives each test a
 * printer under its own address and records it so closePrinters shuts it after the test.
 * discovered() runs the SDK's Bluetooth discovery and returns the map whose "Serial Number"
 * matches that address, and that map is the printer argument for print, feed and status. Phase
 * events are checked in order with PrinterJobs.assertPhases, and the printer's core exposes its
 * pages and log.
 */
package com.draneria.lwapp.printer;

import static com.draneria.lwapp.printer.PrinterJobs.FORM;
import static com.draneria.lwapp.printer.PrinterJobs.assertPhases;
import static com.draneria.lwapp.printer.PrinterJobs.next;
import static com.draneria.lwapp.printer.PrinterJobs.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.FoundPrinters;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.host.ReactHost;

import lwprint.printer.BluetoothPrinterStandIn;
import lwprint.printer.PrinterCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The LabelPrinter module's jobs on a paired Bluetooth printer stand-in, with the printer as
 * Bluetooth discovery reports it. The SDK's controller is shared by the whole process, so every
 * test pairs a printer of its own address.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LabelPrinterBluetoothTest {

    /**
     * Gives each paired printer a new directory of its own, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every printer paired through pair() in the current test, kept so closePrinters can shut each
     * one.
     */
    private final List<BluetoothPrinterStandIn> printers = new ArrayList<>();
    private ReactHost host;

    @Before
    public void startHost() {
        // Each test gets a host of its own; Bluetooth starts on so discovery and status can reach
        // the paired printer.
        host = ReactHost.start();
        host.setBluetoothEnabled(true);
    }

    @After
    public void closePrinters() {
        // Closes printers in the order they were paired; a test that pairs none leaves the list
        // empty.
        for (BluetoothPrinterStandIn printer : printers) {
            printer.close();
        }
    }

    /**
     * Pairs a printer with the given address, model and tape width in millimetres, and registers
     * it for closing; the model goes in as both the first and the third argument.
     */
    private BluetoothPrinterStandIn pair(String mac, String model, int tapeMm) throws Exception {
        BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.pair(model, mac, model, tapeMm, folder.newFolder());
        printers.add(printer);
        return printer;
    }

    /** The printer of that address as Bluetooth discovery reports it. */
    private JSONObject discovered(String mac) throws Exception {
        FoundPrinters found = new FoundPrinters();
        // Discovery is limited to the Bluetooth service type, and FoundPrinters queues each map it
        // reports.
        LWPrintDiscoverPrinter discover = new LWPrintDiscoverPrinter(Collections.singletonList("_pdl-datastream._bluetooth."));
        discover.setCallback(found);
        discover.startDiscover(host.activity());
        try {
            while (true) {
                // Waits up to 10 s for each report; null means nothing more arrived, which fails
                // the test, while printers of other addresses are skipped.
                Map<String, String> printer = found.poll(10, TimeUnit.SECONDS);
                assertNotNull("not discovered: " + mac, printer);
                if (mac.equals(printer.get("Serial Number"))) {
                    // Keeps discovery's keys as given, so the module receives "Serial Number" and
                    // the others unchanged.
                    return new JSONObject(printer);
                }
            }
        } finally {
            // Stops discovery whether the address was found or the assertion failed.
            discover.stopDiscover();
        }
    }

    private static JSONObject job(String... texts) throws Exception {
        // A normal job on the shared one-text form, so each text becomes one page.
        return new JSONObject().put("type", "normal").put("form", FORM).put("content", new JSONArray(texts));
    }

    private JSONObject status(JSONObject printer) throws Exception {
        ReactHost.HostPromise promise = host.call("LabelPrinter.status", printer);
        // The promise must already be resolved when call returns; its value is converted to JSON
        // for the checks.
        assertTrue(promise.resolved);
        return new JSONObject(Arguments.toJson(promise.value));
    }

    @Test
    public void printWritesEachPageThroughAllPhases() throws Exception {
        BluetoothPrinterStandIn printer = pair("00:11:22:33:44:01", "LW-600P", 12);
        host.call("LabelPrinter.print", discovered("00:11:22:33:44:01"), job("A1", "B2"), parameters());
        // Phases 1 to 4 must arrive in that order, each within 30 s.
        assertPhases(host, "print-job", 1, 2, 3, 4);
        List<File> pages = printer.core().getPages();
        assertEquals(2, pages.size());
        for (File page : pages) {
            // Two texts give two pages, and each must read back as an image more than zero pixels
            // wide.
            assertTrue(ImageIO.read(page).getWidth() > 0);
        }
        // A waitFor of 0 only checks that no print-stop is already queued.
        assertNull(host.waitFor("print-stop", 0));
    }

    @Test
    public void feedFeedsThenFeedsAndCuts() throws Exception {
        BluetoothPrinterStandIn printer = pair("00:11:22:33:44:02", "LW-600P", 12);
        JSONObject map = discovered("00:11:22:33:44:02");
        // An argument of 0 asks for a plain feed and 1 asks for feed and cut, as the log check
        // below shows.
        host.call("LabelPrinter.feed", map, 0);
        assertPhases(host, "feed-job", 1, 2, 4);
        // The controller tells phase 4 just before it takes the next job.
        Thread.sleep(300);
        host.call("LabelPrinter.feed", map, 1);
        assertPhases(host, "feed-job", 1, 2, 4);
        List<String> log = printer.core().getLog();
        // Both tests are needed: if "feed and cut" is missing, indexOf returns -1 and the ordering
        // test fails.
        assertTrue(log.toString(), log.indexOf("feed") >= 0 && log.indexOf("feed") < log.indexOf("feed and cut"));
        assertNull(host.waitFor("feed-error", 0));
    }

    @Test
    public void statusDescribesModelTapeAndError() throws Exception {
        BluetoothPrinterStandIn printer = pair("00:11:22:33:44:03", "LW-1000P", 18);
        JSONObject map = discovered("00:11:22:33:44:03");
        JSONObject status = status(map);
        // With an 18 mm tape on an LW-1000P, the status must report TapeWidth 5, half cut support,
        // widths 2 to 7 and LowSpeed.
        assertEquals(5, status.getInt("TapeWidth"));
        assertEquals(true, status.getBoolean("SupportHalfCut"));
        assertEquals(0, status.getInt("Error"));
        assertEquals("[2,3,4,5,6,7]", status.getJSONArray("SupportedTapeWidth").toString());
        assertEquals(true, status.getBoolean("LowSpeed"));

        // The status is read again after the error is set, so the second call must show 0x21
        // instead of 0.
        printer.core().setError(PrinterCore.errorCode("cover"));
        assertEquals(0x21, status(map).getInt("Error"));
    }

    @Test
    public void printerInErrorStopsPrintAndFeed() throws Exception {
        BluetoothPrinterStandIn printer = pair("00:11:22:33:44:04", "LW-600P", 12);
        // The error is set before discovery and before any job, so both jobs meet it from the
        // start.
        printer.core().setError(PrinterCore.errorCode("cover"));
        JSONObject map = discovered("00:11:22:33:44:04");

        host.call("LabelPrinter.print", map, job("A1"), parameters());
        // print-stop carries 0x21, and the phase events skip 2 and 3, going straight from 1 to 4.
        assertEquals(0x21, next(host, "print-stop"));
        assertPhases(host, "print-job", 1, 4);

        host.call("LabelPrinter.feed", map, 1);
        // The feed-error payload holds both the device code (0x21) and the module's error (-5).
        JSONObject error = new JSONObject(Arguments.toJson(next(host, "feed-error")));
        assertEquals(0x21, error.getInt("device"));
        assertEquals(-5, error.getInt("error"));
        assertPhases(host, "feed-job", 1, 4);
        assertTrue(printer.core().getPages().isEmpty());
    }

    @Test
    public void statusWithBluetoothOffOrThePrinterUnpairedGivesErrorMinus16() throws Exception {
        BluetoothPrinterStandIn printer = pair("00:11:22:33:44:05", "LW-600P", 12);
        JSONObject map = discovered("00:11:22:33:44:05");

        host.setBluetoothEnabled(false);
        JSONObject off = status(map);
        // Bluetooth is turned back on before unpairing, so the second status call fails only
        // because of the unpairing.
        host.setBluetoothEnabled(true);
        printer.unpair();
        JSONObject unpaired = status(map);

        assertEquals(-16, off.getInt("Error"));
        assertEquals(-16, unpaired.getInt("Error"));
        // No "connected" entry in the log means neither status call reached the printer.
        assertTrue(printer.core().getLog().stream().noneMatch(line -> line.equals("connected")));
    }
}
