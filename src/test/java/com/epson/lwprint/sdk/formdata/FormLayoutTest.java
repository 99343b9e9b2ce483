/*
 * Renders plain text forms through Forms.render and checks the size of each page bitmap and where
 * its dark pixels fall. It covers a fixed length in millimetres or inches, an automatic length,
 * the clamp between 10 mm and 1 m, and each margin setting. Expected widths follow ceil(length /
 * 25.4 * 360).
 */
package com.epson.lwprint.sdk.formdata;

import static com.epson.lwprint.sdk.formdata.Forms.*;
import static org.junit.Assert.*;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tape length, clamping and margins of a label drawn through LWPrintFormDraw. */
@RunWith(RobolectricTestRunner.class)
public class FormLayoutTest {

    /**
     * A single text frame with a large font, shared by every test here.
     */
    private static final String TEXT = frames(s("LWContentType", "ContentTypeString") + s("LWFontSize", "FontSizeLarge"));

    @Test
    public void fixedLengthInMillimetresOrInchesIgnoresTheContent() {
        Page mm = render(form(n("LWLengthMM", 50), TEXT), "AB", "A text much longer than fifty millimetres").get(0);
        assertEquals(709, mm.bitmap.getWidth());   // ceil(50 / 25.4 * 360)
        assertEquals(288, mm.bitmap.getHeight());  // printable height of 24 mm tape at 360 dpi
        // Two content strings give two pages, and the second page keeps the same fixed 50 mm
        // length.
        Page last = render(form(n("LWLengthMM", 50), TEXT), "AB", "A text much longer than fifty millimetres").get(1);
        assertEquals(709, last.bitmap.getWidth());
        assertEquals(720, render(form(n("LWLengthInch", 2), TEXT), "AB").get(0).bitmap.getWidth());
        // With tape width 4 instead of the default 6, the page height halves to 144 dots.
        assertEquals(144, render(form(n("LWLengthInch", 2), TEXT), 4, "AB").get(0).bitmap.getHeight()); // 12 mm tape
    }

    @Test
    public void automaticLengthFollowsTheContentBetweenTheMargins() {
        String auto = form(b("LWTapeLengthAuto", true), TEXT);
        Page shortText = render(auto, "Label").get(0);
        Page longText = render(auto, "A longer label text").get(0);
        assertTrue(longText.bitmap.getWidth() > 2 * shortText.bitmap.getWidth());
        for (Page page : new Page[] {shortText, longText}) {
            Rect text = darkBounds(page.bitmap);
            // The text starts past the margin and within 40 dots of it, so the automatic length
            // adds no slack at either end.
            assertTrue(text.left > page.margin && text.left < page.margin + 40);
            assertTrue(text.right < page.bitmap.getWidth() - page.margin
                    && text.right > page.bitmap.getWidth() - page.margin - 40);
        }
        // No length at all follows the content too.
        assertEquals(shortText.bitmap.getWidth(), render(form(TEXT), "Label").get(0).bitmap.getWidth());
    }

    /** An empty array, dict or number in the form leaves the entries after it to the form. */
    @Test
    public void entriesAfterAnEmptyArrayDictOrNumberStillCount() throws Exception {
        for (String empty : new String[] {"<key>Tags</key><array/>", "<key>Tags</key><dict></dict>", "<key>Count</key><integer/>"}) {
            int[] width = {0};
            // The render runs on its own thread so that a parse that never ends fails the
            // assertion after 20 s, with width still 0, instead of stalling the run. As a daemon,
            // a stuck thread does not hold the JVM open.
            Thread render = new Thread(() -> width[0] = render(form(empty, n("LWLengthMM", 50), TEXT), "AB").get(0).bitmap.getWidth());
            render.setDaemon(true);
            render.start();
            render.join(20000);
            assertEquals(empty, 709, width[0]);
        }
    }

    @Test
    public void lengthIsClampedToTenMillimetresAndOneMetre() {
        // 5 mm is raised to 10 mm: ceil(10 / 25.4 * 360) = ceil(141.7) = 142.
        assertEquals(142, render(form(n("LWLengthMM", 5), TEXT), "A").get(0).bitmap.getWidth());
        // 2000 mm is cut to 1000 mm: ceil(14173.2) = 14174.
        assertEquals(14174, render(form(n("LWLengthMM", 2000), TEXT), "A").get(0).bitmap.getWidth());
        assertEquals(142, render(form(b("LWTapeLengthAuto", true), s("LWMargins", "MarginsMinimum"), TEXT), ".")
                .get(0).bitmap.getWidth());
    }

    @Test
    public void marginsKeepTheContentFromBothEnds() {
        // Each case gives the LWMargins value, the LWMarginsValue and the expected margin in dots.
        // For example, 3 mm is 3 / 25.4 * 360 = 42.5, expected as 42, and an empty setting gives
        // the same 56 as MarginsStandard.
        String[][] cases = {{"MarginsMinimum", "0", "28"}, {"MarginsStandard", "0", "56"}, {"MarginsLarge", "0", "113"},
                {"MarginsNumberMM", "3", "42"}, {"MarginsNumberInch", "0.25", "90"}, {"", "0", "56"}};
        for (String[] c : cases) {
            Page page = render(form(n("LWLengthMM", 40), s("LWMargins", c[0]), n("LWMarginsValue", Float.parseFloat(c[1])),
                    s("LWBorderType", "BorderTypeSquare"), TEXT), "x").get(0);
            int margin = Integer.parseInt(c[2]);
            assertEquals(c[0], margin, page.margin);
            // The label's border (8 dots wide at 24 mm) is drawn on the content bounds.
            Rect border = darkBounds(page.bitmap);
            // Half of the 8-dot border lies outside the content bounds, so its left edge is margin
            // - 4, with 1 dot of tolerance. 567 is the page width for 40 mm.
            assertEquals(c[0], margin - 4, border.left, 1);
            assertEquals(c[0], 567 - margin + 4, border.right, 1);
        }
    }
}
