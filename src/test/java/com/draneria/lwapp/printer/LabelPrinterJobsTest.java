/*
 * Runs print, feed, status, cancelPrint and resumePrint of the LabelPrinter module through
 * ReactHost against network printers started at fixed loopback addresses with mDNS turned off.
 * Because nothing is discovered, printerJson builds the printer map each call needs. Job progress
 * is checked as ordered events (print-job and feed-job phases, print-stop, print-suspend,
 * feed-error) through the PrinterJobs helpers. Results are checked on the printer core's page
 * image files and its log, read with ImageIO and probed for black pixels or decoded with ZXing.
 */
package com.draneria.lwapp.printer;

import static com.draneria.lwapp.printer.PrinterJobs.FORM;
import static com.draneria.lwapp.printer.PrinterJobs.assertPhases;
import static com.draneria.lwapp.printer.PrinterJobs.next;
import static com.draneria.lwapp.printer.PrinterJobs.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.host.ReactHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The LabelPrinter module's jobs against the network printer stand-in (port 9100 is fixed, so
 * each test closes its printers).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LabelPrinterJobsTest {

    /**
     * Loopback addresses of this test's printers (port 9100 is fixed; addresses of their own keep
     * them clear of a stand-in someone runs on 127.0.0.1), and one where no printer answers.
     */
    private static final String HOST = "127.0.9.1";
    /**
     * Only statusDescribesModelTapeAndError starts a printer here.
     */
    private static final String OTHER_HOST = "127.0.9.2";
    /**
     * No test starts a printer here, so status calls to it get no answer.
     */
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
        // Defaults come first and the caller's options follow, so a test can add --address
        // OTHER_HOST; that test expects the printer at OTHER_HOST to answer.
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
        // A suit job needs a "forms" array with one FORM per text, so ("suit", "first", "second")
        // carries two forms; every other type carries a single "form".
        if (type.equals("suit")) {
            JSONArray forms = new JSONArray();
            for (String ignored : texts) {
                forms.put(FORM);
            }
            return job.put("forms", forms);
        }
        return job.put("form", FORM);
    }

    private static boolean hasDarkDot(BufferedImage image) {
        // Scans column by column and stops at the first pure black pixel; masking with 0xffffff
        // drops alpha, so grey pixels don't count and an empty image gives false.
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
        // Three texts in a normal job must give three pages, each with at least one black pixel.
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "A1", "B2", "C3"), parameters());
        assertPhases(host, "print-job", 1, 2, 3, 4);
        List<File> pages = printer.core().getPages();
        assertEquals(3, pages.size());
        for (File page : pages) {
            assertTrue(page + " is blank", hasDarkDot(ImageIO.read(page)));
        }
        assertNull(host.waitFor("print-stop", 0));
    }

    /**
     * The form of label-form.plist: bordered cells of text, vertical text, a JAN-13 barcode, a QR
     * code and an image. Every object of a page shows the page's content, so the first page's
     * digits make the codes and the second page's Base64 PNG makes the image.
     */
    @Test
    public void formPrintsEachObjectInItsCell() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-1000P", "--tape", "24");
        // The form is read from a resource next to this class and passed as text.
        String form = new String(getClass().getResourceAsStream("label-form.plist").readAllBytes(), StandardCharsets.UTF_8);
        // An 8 by 8 all-black PNG, Base64 encoded without line breaks, becomes the second page's
        // content.
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        JSONObject job = new JSONObject().put("type", "normal").put("form", form)
                .put("content", new JSONArray(Arrays.asList("490123456789", image)));

        // TapeWidth 6 replaces the default 4 from parameters(), to fit the LW-1000P's 24 mm tape.
        host.call("LabelPrinter.print", printerJson("LW-1000P", HOST), job, parameters().put("TapeWidth", 6));
        assertPhases(host, "print-job", 1, 2, 3, 4);

        BufferedImage first = ImageIO.read(printer.core().getPages().get(0));
        BufferedImage second = ImageIO.read(printer.core().getPages().get(1));
        // The barcode must carry the twelve digits plus their check digit: odd-place digits
        // 4+0+2+4+6+8 = 24, even-place 9+1+3+5+7+9 = 34 times 3 = 102, total 126, so the check
        // digit is 10 - 6 = 4.
        assertEquals("4901234567894", decode(first, BarcodeFormat.EAN_13));
        assertEquals("490123456789", decode(first, BarcodeFormat.QR_CODE));
        // The cells across the 100 mm label (4 mm margins): text 4-24 mm, vertical text 24-32,
        // barcode 32-68, QR code 68-82, image 82-96. The second page's content is no JAN-13 code,
        // so its barcode cell stays blank while its image prints.
        assertTrue(hasDarkDot(cell(first, 8, 20)));
        assertTrue(hasDarkDot(cell(first, 26, 30)));
        assertFalse(hasDarkDot(cell(second, 40, 60)));
        // The first page's digits are no image, so its image cell stays blank.
        assertFalse(hasDarkDot(cell(first, 85, 93)));
        assertTrue(hasDarkDot(cell(second, 85, 93)));
    }

    /** The middle third, across the tape, of the label from fromMM to toMM. */
    private static BufferedImage cell(BufferedImage label, int fromMM, int toMM) {
        // Treats the label width as 100 mm; for a 1000 px wide label, (8, 20) starts at x = 80 and
        // spans 120 px, with integer division rounding down.
        int height = label.getHeight();
        return label.getSubimage(label.getWidth() * fromMM / 100, height / 3,
                label.getWidth() * (toMM - fromMM) / 100, height / 3);
    }

    private static String decode(BufferedImage image, BarcodeFormat format) throws Exception {
        // Reads every pixel row by row as ARGB, using the image width as the scan size.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format));
        hints.put(DecodeHintType.TRY_HARDER, true);
        // Only the requested format is tried, harder than the default; if no code is found decode
        // throws, which fails the test.
        return new MultiFormatReader().decode(bitmap, hints).getText();
    }

    /** JavaScript may give the print speed as 1 or 0 for true or false. */
    @Test
    public void printTakesThePrintSpeedAsANumber() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        // PrintSpeed 1 replaces the false from parameters(), and the job must still print its one
        // page.
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "A1"), parameters().put("PrintSpeed", 1));
        assertPhases(host, "print-job", 1, 2, 3, 4);
        assertEquals(1, printer.core().getPages().size());
    }

    @Test
    public void suitJobPrintsEachForm() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        // Two texts with two forms must give exactly two pages.
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("suit", "first", "second"), parameters());
        assertPhases(host, "print-job", 1, 2, 3, 4);
        assertEquals(2, printer.core().getPages().size());
    }

    @Test
    public void printerErrorStopsThePrintBeforeAnyPage() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12", "--error", "cover");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "A1"), parameters());
        // print-stop comes first with 0x21, then phases 1 and 4 only, and nothing is written.
        assertEquals(0x21, next(host, "print-stop"));
        assertPhases(host, "print-job", 1, 4);
        assertTrue(printer.core().getPages().isEmpty());
    }

    @Test
    public void feedFeedsThenFeedsAndCuts() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 0);
        assertPhases(host, "feed-job", 1, 2, 4);
        // The SDK announces phase 4 just before it clears its feeding flag (PrintController's
        // closeDevice), and ignores a feed asked for in between.
        Thread.sleep(300);
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 1);
        assertPhases(host, "feed-job", 1, 2, 4);
        List<String> log = printer.core().getLog();
        // contains is checked first because indexOf returns -1 for a missing entry, which would
        // let the ordering test pass.
        assertTrue(log.toString(), log.contains("feed") && log.contains("feed and cut"));
        assertTrue(log.indexOf("feed") < log.indexOf("feed and cut"));
        assertNull(host.waitFor("feed-error", 0));
    }

    @Test
    public void feedOnAPrinterInErrorReportsDeviceAndError() throws Exception {
        printer("--model", "LW-600P", "--tape", "12", "--error", "cover");
        host.call("LabelPrinter.feed", printerJson("LW-600P", HOST), 1);
        // The feed-error payload holds the device code 0x21 and the module's error -5, and the
        // feed job goes straight from phase 1 to 4.
        JSONObject error = new JSONObject(Arguments.toJson(next(host, "feed-error")));
        assertEquals(0x21, error.getInt("device"));
        assertEquals(-5, error.getInt("error"));
        assertPhases(host, "feed-job", 1, 4);
    }

    @Test
    public void statusDescribesModelTapeAndError() throws Exception {
        printer("--model", "LW-600P", "--tape", "12");
        // A second printer answers at OTHER_HOST with an 18 mm tape and a cover error, so one test
        // covers both models.
        printer("--model", "LW-1000P", "--tape", "18", "--address", OTHER_HOST, "--error", "cover");

        ReactHost.HostPromise small = host.call("LabelPrinter.status", printerJson("LW-600P", HOST));
        assertTrue(small.resolved);
        JSONObject status = new JSONObject(Arguments.toJson(small.value));
        // A 12 mm tape on an LW-600P must give TapeWidth 4, no half cut, widths 2 to 6 and no
        // LowSpeed.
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
        // The promise must reject with this exact message and not resolve.
        ReactHost.HostPromise promise = host.call("LabelPrinter.status", printerJson("LW-600P", SILENT_HOST));
        assertTrue(promise.rejected);
        assertEquals("Can't get printer status.", promise.message);
    }

    @Test
    public void statusForAHostNameThatDoesNotResolveRejectsEachTime() throws Exception {
        // Names under .invalid never resolve; asking twice checks that the second call also
        // rejects.
        for (int i = 0; i < 2; i++) {
            ReactHost.HostPromise promise = host.call("LabelPrinter.status", printerJson("LW-600P", "desk.invalid"));
            assertTrue(promise.rejected);
        }
    }

    @Test
    public void cancelPrintStopsBeforeAllPages() throws Exception {
        PrinterStandIn printer = printer("--model", "LW-600P", "--tape", "12");
        host.call("LabelPrinter.print", printerJson("LW-600P", HOST), job("normal", "1", "2", "3", "4", "5", "6"), parameters());
        // Waits up to 30 s for the first page, so the cancel lands while the job is running.
        assertTrue(printer.core().waitForPages(1, 30000));
        host.call("LabelPrinter.cancelPrint");
        // A cancelled job still runs its phases to 4 and sends no print-stop, leaving between one
        // and five of the six pages.
        assertPhases(host, "print-job", 1, 2, 3, 4);
        int printed = printer.core().getPages().size();
        assertTrue("printed " + printed, printed >= 1 && printed < 6);
        assertNull(host.waitFor("print-stop", 0));
    }

    @Test
    public void resumePrintAfterAMidJobErrorPrintsTheRemainingPages() throws Exception {
        // The printer reports a tape-end error after two pages are written.
        PrinterStandIn printer = printer("--model", "LW-1000P", "--tape", "12", "--error", "tapeend", "--error-after-pages", "2");
        host.call("LabelPrinter.print", printerJson("LW-1000P", HOST), job("normal", "1", "2", "3", "4"), parameters());
        // The job suspends with 0x42 and exactly two pages written, and resumePrint continues it.
        assertEquals(0x42, next(host, "print-suspend"));
        assertEquals(2, printer.core().getPages().size());
        host.call("LabelPrinter.resumePrint");
        ReactHost.Event end;
        do {
            // Takes print-job events until phase 4 arrives, each within 30 s; then all four pages
            // must exist with no print-stop.
            end = host.waitFor("print-job", 30000);
            assertNotNull(end);
        } while (!end.payload.equals(4));
        assertEquals(4, printer.core().getPages().size());
        assertNull(host.waitFor("print-stop", 0));
    }
}
