/*
 * Test helpers that build plist form XML as strings, render them page by page the way a print job
 * calls LWPrintFormDraw, and inspect the resulting bitmaps. form, s, n, b, frames and cell
 * concatenate XML fragments; render wraps the form and content in a job map and runs beginJob,
 * then beginPage, drawContent and endPage for each page, then endJob. dark, darkBounds and decode
 * read the bitmaps back, with mm converting millimetres to pixels at RES.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.draneria.lwapp.printer.PrintDataProvider;
import com.epson.lwprint.sdk.LWPrintFormDraw;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds plist forms and renders their pages the way a print job does (unrotated). */
final class Forms {

    static final int RES = 360;       // LW-1000P
    static final int MODEL = 1000;
    static final int TAPE_24MM = 6;   // 288 printable dots at 360 dpi

    /**
     * One rendered page: its bitmap and the content margin reported for it, in dots.
     */
    static final class Page {
        Bitmap bitmap;
        int margin;
    }

    static String form(String... rootEntries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + String.join("", rootEntries) + "</dict></plist>";
    }

    static String s(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    /**
     * The float is written with Float.toString, so 50 becomes 50.0 and 0.25 stays 0.25.
     */
    static String n(String key, float value) {
        return "<key>" + key + "</key><real>" + value + "</real>";
    }

    static String b(String key, boolean value) {
        // Writes the plist empty elements <true/> or <false/>.
        return "<key>" + key + "</key><" + value + "/>";
    }

    static String frames(String... dicts) {
        StringBuilder sb = new StringBuilder("<key>LWFrames</key><array>");
        // Each argument becomes one dict in the LWFrames array, in order.
        for (String d : dicts) sb.append("<dict>").append(d).append("</dict>");
        return sb.append("</array>").toString();
    }

    /** A cell of the given type and width in mm (the root's LWFrameSizeMode defaults to MM). */
    static String cell(String type, float widthMM, String... entries) {
        return s("LWContentType", "ContentType" + type) + n("LWContentWidth", widthMM) + String.join("", entries);
    }

    /**
     * Renders on 24 mm tape.
     */
    static List<Page> render(String form, String... content) {
        return render(form, TAPE_24MM, content);
    }

    static List<Page> render(String form, int tapeWidth, String... content) {
        PrintDataProvider provider = new PrintDataProvider();
        Map<String, Object> job = new HashMap<>();
        // The job map is what PrintDataProvider reads: a single job with the form XML and one
        // content string per entry.
        job.put("type", "single");
        job.put("form", form);
        job.put("content", Arrays.asList(content));
        provider.setJobData(job);
        LWPrintFormDraw draw = new LWPrintFormDraw(provider);
        draw.setResolution(RES);
        draw.setTapeWidth(tapeWidth);
        draw.setModelNumber(MODEL);
        List<Page> pages = new ArrayList<>();
        draw.beginJob();
        // Pages are numbered from 1 up to getNumberOfPages, which is only known after beginJob.
        for (int page = 1; page <= draw.getNumberOfPages(); page++) {
            draw.beginPage(page);
            Page p = new Page();
            // The bitmap is sized to the content width and height the drawer reports for this
            // page.
            p.bitmap = Bitmap.createBitmap(draw.getContentWidthForPage(page), draw.getContentHeightForPage(page),
                    Bitmap.Config.ARGB_8888);
            p.margin = draw.getContentMarginForPage(page);
            Canvas canvas = new Canvas(p.bitmap);
            // A white background means only what drawContent paints counts as dark.
            canvas.drawColor(Color.WHITE);
            draw.drawContent(canvas, page);
            draw.endPage();
            pages.add(p);
        }
        draw.endJob();
        return pages;
    }

    static int mm(float mm) {
        // Rounds to the nearest dot, for example mm(25) = round(354.3) = 354.
        return Math.round(mm / 25.4f * RES);
    }

    static boolean dark(int pixel) {
        // Weighted luma of the red, green and blue channels; a pixel is dark below 128.
        return 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel) < 128;
    }

    /** Bounding box of the dark pixels in [left, right) of the bitmap, null if there are none. */
    static Rect darkBounds(Bitmap bitmap, int left, int right) {
        Rect r = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // The column range is clipped to the bitmap, so callers may pass a right edge beyond
            // the page width.
            for (int x = Math.max(0, left); x < Math.min(right, bitmap.getWidth()); x++) {
                if (!dark(bitmap.getPixel(x, y))) continue;
                if (r == null) r = new Rect(x, y, x + 1, y + 1);
                else r.union(x, y);
            }
        }
        return r;
    }

    static Rect darkBounds(Bitmap bitmap) {
        return darkBounds(bitmap, 0, bitmap.getWidth());
    }

    /** Decodes one symbol of the format found in [left, right) of the bitmap; null if none. */
    static String decode(Bitmap bitmap, int left, int right, BarcodeFormat format) {
        // Crops the full-height column band [left, right) so that only that cell is decoded.
        Bitmap part = Bitmap.createBitmap(bitmap, left, 0, right - left, bitmap.getHeight());
        int[] pixels = new int[part.getWidth() * part.getHeight()];
        part.getPixels(pixels, 0, part.getWidth(), 0, 0, part.getWidth(), part.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the reader to one format makes another kind of symbol in the band read as
        // absent.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(format));
        hints.put(DecodeHintType.TRY_HARDER, true);
        // Keeps the Codabar start and stop characters in the decoded text.
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, true);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(part.getWidth(), part.getHeight(), pixels))), hints).getText();
        } catch (Exception e) {
            // Any decode failure, such as no symbol being found, returns null, which tests assert
            // on for absence.
            return null;
        }
    }

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Forms() {
    }
}
