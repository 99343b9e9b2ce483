package com.draneria.lwapp.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.host.ReactHost;

import lwprint.printer.PrinterStandIn;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The LabelPrinter module's jobs against the network printer stand-in (port 9100 is fixed, so
 * each test closes its printers).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LabelPrinterJobsTest {

    /** A form whose only frame holds the page's text. */
    private static final String FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plist version=\"1.0\"><dict><key>LWFrames</key><array><dict>"
            + "<key>LWContentType</key><string>ContentTypeString</string>"
            + "</dict></array></dict></plist>";

    /**
     * Loopback addresses of this test's printers (port 9100 is fixed; addresses of their own keep
     * them clear of a stand-in someone runs on 127.0.0.1), and one where no printer answers.
     */
    private static final String HOST = "127.0.9.1";
    private static final String OTHER_HOST = "127.0.9.2";
    private static final String SILENT_HOST = "127.0.9.3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<PrinterStandIn> printers = new ArrayList<>();
    private ReactHost host;

    @Before
    public void startHost() {
        host = ReactHost.start();
    }

    @After
    public void closePrinters() {
        for (PrinterStandIn printer : printers) {
            printer.close();
        }
    }

    private PrinterStandIn printer(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--no-mdns", "--address", HOST, "--out", folder.newFolder().getPath()));
        args.addAll(Arrays.asList(options));
        PrinterStandIn printer = PrinterStandIn.start(args.toArray(new String[0]));
        printers.add(printer);
        return printer;
    }

    /** The printer as discovery reports it; the name tells models apart for the shared SDK controller. */
    private static JSONObject printerJson(String model, String address) throws Exception {
        return new JSONObject().put("name", model + " at " + address).put("type", "_pdl-datastream._tcp.local.")
                .put("host", address).put("domain", "local.").put("usbmdl", model);
    }

    private static JSONObject job(String type, String... texts) throws Exception {
        JSONObject job = new JSONObject().put("type", type).put("content", new JSONArray(Arrays.asList(texts)));
        if (type.equals("suit")) {
            JSONArray forms = new JSONArray();
            for (String ignored : texts) {
                forms.put(FORM);
            }
            return job.put("forms", forms);
        }
        return job.put("form", FORM);
    }

    private static JSONObject parameters() throws Exception {
        return new JSONObject().put("Copies", 1).put("TapeCut", 0).put("HalfCut", false)
                .put("PrintSpeed", false).put("Density", 0).put("TapeWidth", 4);
    }

    private Object next(String event) {
        ReactHost.Event e = host.waitFor(event, 30000);
        assertNotNull("no " + event, e);
        return e.payload;
    }

    private void assertPhases(String event, Integer... phases) {
        for (Integer phase : phases) {
            assertEquals(event, phase, next(event));
        }
    }

    private static boolean hasDarkDot(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xffffff) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void printWritesOnePagePerContentThroughAllPhases() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "A1", "B2", "C3"), parameters());
        assertPhases("print-job", 1, 2, 3, 4);
        List<File> pages = printer.core().getPages();
        assertEquals(3, pages.size());
        for (File page : pages) {
            assertTrue(page + " is blank", hasDarkDot(ImageIO.read(page)));
        }
        assertNull(host.waitFor("print-stop", 0));
    }

    @Test
    public void suitJobPrintsEachForm() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("suit", "first", "second"), parameters());
        assertPhases("print-job", 1, 2, 3, 4);
        assertEquals(2, printer.core().getPages().size());
    }

    @Test
    public void printerErrorStopsThePrintBeforeAnyPage() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12", "--error", "cover");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "A1"), parameters());
        assertEquals(0x21, next("print-stop"));
        assertPhases("print-job", 1, 4);
        assertTrue(printer.core().getPages().isEmpty());
    }

    @Test
    public void feedFeedsThenFeedsAndCuts() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 0);
        assertPhases("feed-job", 1, 2, 4);
        // The SDK announces phase 4 just before it clears its feeding flag (PrintController's
        // closeDevice), and ignores a feed asked for in between.
        Thread.sleep(300);
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 1);
        assertPhases("feed-job", 1, 2, 4);
        List<String> log = printer.core().getLog();
        assertTrue(log.toString(), log.contains("feed") && log.contains("feed and cut"));
        assertTrue(log.indexOf("feed") < log.indexOf("feed and cut"));
        assertNull(host.waitFor("feed-error", 0));
    }

    @Test
    public void feedOnAPrinterInErrorReportsDeviceAndError() throws Exception {
        printer("--model", "LW-600P", "--tape", "12", "--error", "cover");
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 1);
        JSONObject error = new JSONObject(Arguments.toJson(next("feed-error")));
        assertEquals(0x21, error.getInt("device"));
        assertEquals(-5, error.getInt("error"));
        assertPhases("feed-job", 1, 4);
    }

    @Test
    public void statusDescribesModelTapeAndError() throws Exception {
        printer("--model", "LW-600P", "--tape", "12");
        printer("--model", "LW-1000P", "--tape", "18", "--address", OTHER_HOST, "--error", "cover");

        ReactHost.HostPromise small = host.call("LabelPrinter.status", printerJson("LW-600P", HOST));
        assertTrue(small.resolved);
        JSONObject status = new JSONObject(Arguments.toJson(small.value));
        assertEquals(4, status.getInt("TapeWidth"));
        assertEquals(false, status.getBoolean("SupportHalfCut"));
        assertEquals(0, status.getInt("Error"));
        assertEquals("[2,3,4,5,6]", status.getJSONArray("SupportedTapeWidth").toString());
        assertEquals(false, status.getBoolean("LowSpeed"));

        ReactHost.HostPromise large = host.call("LabelPrinter.status", printerJson("LW-1000P", OTHER_HOST));
        status = new JSONObject(Arguments.toJson(large.value));
        assertEquals(5, status.getInt("TapeWidth"));
        assertEquals(true, status.getBoolean("SupportHalfCut"));
        assertEquals(0x21, status.getInt("Error"));
        assertEquals("[2,3,4,5,6,7]", status.getJSONArray("SupportedTapeWidth").toString());
        assertEquals(true, status.getBoolean("LowSpeed"));
    }

    /** Takes about 40 s: the SDK tries ten times, three seconds each, before it gives up. */
    @Test
    public void statusWithNoPrinterAnsweringRejects() throws Exception {
        ReactHost.HostPromise promise = host.call("LabelPrinter.status", printerJson("LW-600P", SILENT_HOST));
        assertTrue(promise.rejected);
        assertEquals("Can't get printer status.", promise.message);
    }

    @Test
    public void cancelPrintStopsBeforeAllPages() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "1", "2", "3", "4", "5", "6"), parameters());
        assertTrue(printer.core().waitForPages(1, 30000));
        host.call("LabelPrinter.cancelPrint");
        assertPhases("print-job", 1, 2, 3, 4);
        int printed = printer.core().getPages().size();
        assertTrue("printed " + printed, printed >= 1 && printed < 6);
        assertNull(host.waitFor("print-stop", 0));
    }

    @Test
    public void resumePrintAfterAMidJobErrorPrintsTheRemainingPages() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-1000P", "--tape", "12", "--error", "tapeend", "--error-after-pages", "2");
        host.call("LabelPrinter.print", printerJson("LW-1000P", HOST), job("normal", "1", "2", "3", "4"), parameters());
        assertEquals(0x42, next("print-suspend"));
        assertEquals(2, printer.core().getPages().size());
        host.call("LabelPrinter.resumePrint");
        ReactHost.Event end;
        do {
            end = host.waitFor("print-job", 30000);
            assertNotNull(end);
        } while (!end.payload.equals(4));
        assertEquals(4, printer.core().getPages().size());
        assertNull(host.waitFor("print-stop", 0));
    }
}
