/*
 * Draws every kind of form cell and checks the rendered page by pixel bounds and by decoding
 * symbols with ZXing. Covers text, vertical text, each barcode type, QR codes and their charsets,
 * binarized images, line-break modes, and one page for each content string. Most forms come from
 * label(), which zeroes the margins so that cell edges sit at Forms.mm of the summed cell widths.
 */
package com.epson.lwprint.sdk.formdata;

import static com.epson.lwprint.sdk.formdata.Forms.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Each kind of form element drawn through LWPrintFormDraw, checked on the page bitmap. */
@RunWith(RobolectricTestRunner.class)
public class FormObjectsTest {

    /** A 100 mm label without margins: cells start at 0. */
    private static String label(String... cells) {
        // With a zero margin, a cell that starts at 25 mm starts at pixel mm(25) = 354.
        return form(n("LWLengthMM", 100), s("LWMargins", "MarginsNumberMM"), n("LWMarginsValue", 0), frames(cells));
    }

    @Test
    public void eachKindDrawsInTheCellTheFormGivesIt() {
        Bitmap page = render(label(cell("String", 25), cell("VerticalString", 15),
                cell("Barcode", 35, s("LWBarcodeType", "BarcodeTypeCODE128"), s("LWBarcodeWidth", "BarcodeWidthSmall")),
                cell("QRCode", 25)), "HELLO1").get(0).bitmap;
        // Cumulative cell edges: mm(25) = 354, mm(40) = 567, mm(75) = 1063, mm(100) = 1417.
        int[] edges = {0, mm(25), mm(40), mm(75), mm(100)};
        Rect text = darkBounds(page, edges[0], edges[1]);
        Rect vertical = darkBounds(page, edges[1], edges[2]);
        // Horizontal text ends at least 5 px before its cell edge and is more than twice as wide
        // as it is tall.
        assertTrue(text.right < edges[1] - 5 && text.width() > 2 * text.height());
        assertTrue(vertical.left > edges[1] + 5 && vertical.right < edges[2] - 5 && vertical.height() > 3 * vertical.width());
        assertEquals("HELLO1", decode(page, edges[2], edges[3], BarcodeFormat.CODE_128));
        assertEquals("HELLO1", decode(page, edges[3], page.getWidth(), BarcodeFormat.QR_CODE));
        // The QR cell holds no CODE128 symbol, so the barcode did not spill past its own cell.
        assertNull(decode(page, edges[3], page.getWidth(), BarcodeFormat.CODE_128));
    }

    @Test
    public void everyBarcodeTypeDecodesWithTheCheckDigitItAdds() {
        // Each row gives the type suffix, the input, the text expected after the added check
        // digit, and the ZXing format. UPCE gains a leading 0 as well as its check digit, NW7
        // keeps its A and B start and stop characters around the inserted digit, and CODE128 comes
        // back unchanged.
        String[][] cases = {
                {"JAN13", "490123456789", "4901234567894", "EAN_13"}, {"EAN13", "490123456789", "4901234567894", "EAN_13"},
                {"JAN8", "4901234", "49012347", "EAN_8"}, {"UPCA", "03600029145", "036000291452", "UPC_A"},
                {"UPCE", "123456", "01234565", "UPC_E"}, {"NW7", "A12345B", "A123450B", "CODABAR"},
                {"ITF", "1234567", "12345670", "ITF"}, {"CODE39", "ABC-123", "ABC-123W", "CODE_39"},
                {"CODE128", "Hello-128", "Hello-128", "CODE_128"}};
        for (String[] c : cases) {
            for (String ratio : new String[] {"Small", "Medium", "Large"}) {
                // An automatic length sizes the page to the barcode, so the whole page width is
                // decoded.
                String form = form(b("LWTapeLengthAuto", true), frames(s("LWContentType", "ContentTypeBarcode")
                        + s("LWBarcodeType", "BarcodeType" + c[0]) + s("LWBarcodeRatio", "BarcodeRatio" + ratio)
                        + b("LWBarcodeStretch", true) + b("LWBarcodeCheckDigit", true) + b("LWBarcodeShowText", true)));
                Bitmap page = render(form, c[1]).get(0).bitmap;
                assertEquals(c[0] + " " + ratio, c[2], decode(page, 0, page.getWidth(), BarcodeFormat.valueOf(c[3])));
            }
        }
    }

    @Test
    public void aRefusedCodeLeavesItsCellBlankWhileTheRestDraws() {
        // JAN13 is given the letters "ABC", which it refuses, while the string cell beside it gets
        // the same text.
        Bitmap page = render(label(cell("String", 30), cell("Barcode", 40, s("LWBarcodeType", "BarcodeTypeJAN13"))),
                "ABC").get(0).bitmap;
        assertNotNull(darkBounds(page, 0, mm(30)));
        // No dark pixel appears from the barcode cell onward, so the refused code draws nothing
        // there.
        assertNull(darkBounds(page, mm(30), page.getWidth()));
    }

    @Test
    public void qrCodeDecodesAndContentItsCharsetCannotHoldIsLeftOut() {
        // Two QR cells with the same text: the first uses UTF-8 with high correction, the second
        // the large size.
        String utf8 = label(cell("QRCode", 30, s("LWQREncodeType", "QREncodeTypeUTF8"), s("LWQRCorrectQualityType", "QRCorrectQualityTypeHigh")),
                cell("QRCode", 30, s("LWQRCodeSize", "LWQRCodeSizeLarge")));
        Bitmap page = render(utf8, "ラベル 123 ✓").get(0).bitmap;
        assertEquals("ラベル 123 ✓", decode(page, 0, mm(30), BarcodeFormat.QR_CODE));
        assertEquals("ラベル 123 ✓", decode(page, mm(30), mm(60), BarcodeFormat.QR_CODE));
        // Integer arithmetic: the large code must be more than 5/4 as wide as the first one.
        assertTrue(darkBounds(page, mm(30), mm(60)).width() > darkBounds(page, 0, mm(30)).width() * 5 / 4);

        String latin = label(cell("QRCode", 30, s("LWQREncodeType", "QREncodeTypeWindows1252")), cell("String", 30));
        // Katakana cannot be written in Windows-1252, so the QR cell stays blank while the string
        // cell still draws.
        page = render(latin, "ラベル").get(0).bitmap;
        assertNull(darkBounds(page, 0, mm(30)));
        assertNotNull(darkBounds(page, mm(30), mm(60)));
        assertEquals("Café", decode(render(latin, "Café").get(0).bitmap, 0, mm(30), BarcodeFormat.QR_CODE));
    }

    @Test
    public void imagesAreBinarizedInTheirCell() {
        // A 40 x 20 mid-grey image whose left 10 columns are black, sent as Base64 PNG content.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        new Canvas(source).drawColor(Color.rgb(128, 128, 128));
        for (int y = 0; y < 20; y++) for (int x = 0; x < 10; x++) source.setPixel(x, y, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        String content = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // Threshold 200 darkens the whole image, which shows where it lies.
        Rect image = darkBounds(render(imageLabel("Threshold", n("LWBinarizationThreshold", 200)), content).get(0).bitmap);
        // The image keeps its 2:1 aspect ratio in the cell.
        assertEquals(2.0, (double) image.width() / image.height(), 0.05);
        // Centred in the 60 mm cell after the 20 mm frame, the image's centre lies at 50 mm, which
        // is mm(50) = 709.
        assertEquals(mm(50), image.centerX(), 2);
        // The black columns are the left quarter of the image (10 of 40).
        int quarter = image.left + image.width() / 4;
        for (String mode : new String[] {"Threshold", "Dither", "Halftone"}) {
            Bitmap page = render(imageLabel(mode), content).get(0).bitmap;
            Rect dark = darkBounds(page);
            // Each mode draws only inside the threshold-200 box and starts at its left edge, where
            // the black quarter begins.
            assertTrue(mode, image.contains(dark) && dark.left == image.left);
            // The black quarter stays solid; the grey rest is white by threshold, half dark otherwise.
            assertEquals(mode, 1.0, darkShare(page, image.left + 2, quarter - 2), 0.01);
            assertEquals(mode, mode.equals("Threshold") ? 0.0 : 0.5, darkShare(page, quarter + 2, image.right), 0.1);
        }
    }

    /** A 60 mm image cell centred on the label, after an empty 20 mm frame. */
    private static String imageLabel(String mode, String... entries) {
        return label(cell("Frame", 20), cell("Image", 60, s("LWBinarizationMode", "BinarizationMode" + mode),
                s("LWImageAlignment", "ImageAlignmentCenter"), String.join("", entries)));
    }

    /** Share of dark pixels in the columns [left, right) over the rows that hold any. */
    private static double darkShare(Bitmap page, int left, int right) {
        // Counting only the rows that hold dark pixels keeps white space above and below the image
        // out of the share.
        Rect all = darkBounds(page, left, right);
        if (all == null) return 0;
        int dark = 0, total = 0;
        for (int y = all.top; y < all.bottom; y++) {
            // total counts every pixel in the band, dark or not.
            for (int x = left; x < right; x++, total++) if (dark(page.getPixel(x, y))) dark++;
        }
        return (double) dark / total;
    }

    @Test
    public void lineBreakModesFitTheTextToItsFrame() {
        String longText = "The quick brown fox jumps over the lazy dog";
        // mm(20) = 283 is the right edge of the text cell.
        int right = mm(20);
        Rect clip = textIn("String", "Clip", longText);
        // Clip cuts the long text at the cell edge, so its right edge lands within 10 px of it.
        assertTrue(clip.right > right - 10 && clip.right <= right);
        Rect reduction = textIn("String", "Reduction", longText);
        // Reduction shrinks the long text to fit, to less than a fifth of the clipped height.
        assertTrue(reduction.right < right - 5 && reduction.height() < clip.height() / 5);
        Rect stretch = textIn("String", "Stretch", "Hi");
        // Stretch widens a short text to more than two-thirds of the cell, and keeps a long one
        // inside it.
        assertTrue(stretch.width() > right * 2 / 3 && stretch.right < right);
        assertTrue(textIn("String", "Stretch", longText).right < right);
        Rect paragraph = textIn("String", "Paragraph", longText);
        // Paragraph wraps the long text onto lines, so it is more than three times as tall as the
        // reduced single line.
        assertTrue(paragraph.right < right && paragraph.height() > 3 * reduction.height());

        Rect vertical = textIn("VerticalString", "Reduction", "ABCDE");
        assertTrue(vertical.height() > 3 * vertical.width());
        Rect columns = textIn("VerticalString", "Paragraph", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // Vertical paragraph mode breaks the alphabet into several columns side by side.
        assertTrue(columns.width() > 2 * vertical.width() && columns.right < right);
    }

    /** Draws text in a 20 mm cell (next to an empty frame) and returns where it went. */
    private static Rect textIn(String type, String mode, String text) {
        Bitmap page = render(label(cell(type, 20, s("LWLineBreakMode", "LineBreakMode" + mode)), cell("Frame", 20)),
                text).get(0).bitmap;
        // The empty frame after the cell extends the page, so any text that overflowed past 20 mm
        // would show up here.
        assertNull(darkBounds(page, mm(20) + 1, page.getWidth()));
        return darkBounds(page);
    }

    @Test
    public void everyContentPagePrintsItsOwnText() {
        String form = form(b("LWTapeLengthAuto", true), frames(s("LWContentType", "ContentTypeString"),
                s("LWContentType", "ContentTypeQRCode") + s("LWQRCodeSize", "LWQRCodeSizeLarge")));
        List<Page> pages = render(form, "first", "the second page");
        assertEquals(2, pages.size());
        // The second page is wider because its text is longer and the length is automatic.
        assertTrue(pages.get(1).bitmap.getWidth() > pages.get(0).bitmap.getWidth());
        String[] expected = {"first", "the second page"};
        for (int i = 0; i < 2; i++) {
            Bitmap page = pages.get(i).bitmap;
            // The large QR code fills the 288-dot tape height, so it is found in the last 288
            // columns before the right margin.
            assertEquals(expected[i], decode(page, page.getWidth() - 288 - pages.get(i).margin, page.getWidth(), BarcodeFormat.QR_CODE));
        }
    }
}
