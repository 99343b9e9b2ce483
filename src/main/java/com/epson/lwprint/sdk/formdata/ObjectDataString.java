/*
 * Measures and draws text inside an element's content bounds, shrinking, wrapping or stretching it
 * as the line break mode asks. Both determineContentSize and drawContent build a Paint sized from
 * a frame height, pass it to layout, which may lower its text size in place, and then measure or
 * draw the returned lines with that same Paint. The protected extentX, extentY, wrap and draw
 * methods are the measuring and drawing steps that subclasses replace, while layout's shrink loop
 * and the paint set-up stay shared. Rotation by 90 or 270 degrees swaps the area's width and
 * height before the text is laid out.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Text from the content provider, in lines split at '\n'. LWLineBreakMode: Clip draws at the font
 * size and cuts what leaves the frame, Stretch scales each line to the frame width, Reduction
 * shrinks the font until the text fits, Paragraph wraps the lines at the frame width and shrinks
 * until they fit. With an automatic tape length and no LWContentWidth, the frame is as wide as
 * the text (at most ObjectParameterMaxX).
 */
public class ObjectDataString extends ObjectData {

    private final String mFont;
    private final FontSize mFontSize;
    private final float mPointValue;
    private final boolean mBold;
    private final boolean mItalic;
    private final TypeFace mTypeFace;
    protected final TextAlignment mAlignment;
    protected final LineBreakMode mLineBreakMode;
    /**
     * True only when the tape length is automatic and no content width is given, so the text
     * decides the frame width.
     */
    private final boolean mWidthFollowsText;

    public ObjectDataString(Map<String, Object> properties, Map<String, Object> params) {
        super(properties, params);
        mFont = (String) properties.get(Consts.Font);
        mFontSize = or(Utils.getEnumValue(FontSize.class, (String) properties.get(Consts.FontSize)), FontSize.Medium);
        // The point size is used only for the Point font size and defaults to 12.
        mPointValue = or((Float) properties.get(Consts.FontPointValue), 12f);
        mBold = Boolean.TRUE.equals(properties.get(Consts.FontBold));
        mItalic = Boolean.TRUE.equals(properties.get(Consts.FontItalic));
        mTypeFace = or(Utils.getEnumValue(TypeFace.class, (String) properties.get(Consts.TypeFace)), TypeFace.DEFAULT);
        mAlignment = or(Utils.getEnumValue(TextAlignment.class, (String) properties.get(Consts.TextAlignment)), TextAlignment.Left);
        // A missing or unknown mode falls back to Reduction, which shrinks the text to fit.
        mLineBreakMode = or(Utils.getEnumValue(LineBreakMode.class, (String) properties.get(Consts.LineBreakMode)), LineBreakMode.Reduction);
        mWidthFollowsText = Boolean.TRUE.equals(params.get(Consts.ObjectParameterTapeLengthAuto))
                && properties.get(Consts.ContentWidth) == null;
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    @Override
    protected SizeF determineContentSize() {
        SizeF size = getContentSize();
        String text = getStringContent();
        // For example, with a 100-dot inner height, Medium size and text 300 dots wide, the width
        // becomes 300 plus twice the border plus twice the 5-dot padding, capped at maxWidth.
        if (mWidthFollowsText && text != null) {
            // As getContentBounds will inset the frame (outwards for a lone element).
            float border = getBorderArea(getTapeWidth());
            float height = size.height - 2 * border;
            Paint paint = paint(height);
            // The longest the label allows, when the top frame gives it.
            float maxWidth = getMaxX() > 0 ? getMaxX() : Float.MAX_VALUE;
            // In Reduction or Paragraph mode the paint may be shrunk here, so the width measured
            // below is taken at the reduced size.
            List<String> lines = layout(text, paint, maxWidth, height);
            size.width = Math.min(maxWidth, extentX(lines, paint) + 2 * (border + padding(height)));
        }
        return size;
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        String text = getStringContent();
        RectF area = getContentBounds();
        // The padding is 5 % of the height, taken from each side: a 40-dot-high area loses 2 dots
        // on the left and 2 on the right.
        area.inset(padding(area.height()), 0);
        if (text == null || text.isEmpty() || area.width() <= 0 || area.height() <= 0) {
            return;
        }
        canvas.save();
        // Clipping uses the unpadded bounds, so Clip mode cuts text at the frame edge rather than
        // at the padding.
        canvas.clipRect(getContentBounds());
        int degree = getContentSize().degree;
        if (degree != 0) {
            float cx = area.centerX(), cy = area.centerY(), w = area.width(), h = area.height();
            canvas.rotate(degree, cx, cy);
            // A quarter turn swaps the area's width and height about the same centre, so lines run
            // along the rotated frame's long side.
            if (degree == 90 || degree == 270) {
                area = new RectF(cx - h / 2, cy - w / 2, cx + h / 2, cy + w / 2);
            }
        }
        // Font size is figured from the area height after any swap, so it follows the rotated
        // frame.
        Paint paint = paint(area.height());
        draw(canvas, layout(text, paint, area.width(), area.height()), paint, area);
        canvas.restore();
    }

    private float padding(float height) {
        return height * 0.05f;
    }

    /** LWFontSize: Large, Medium and Small are 0.8, 0.6 and 0.4 of the frame height. */
    private Paint paint(float frameHeight) {
        float size;
        switch (mFontSize) {
            case Large: size = frameHeight * 0.8f; break;
            case Small: size = frameHeight * 0.4f; break;
            // Points are 1/72 inch: 12 points at a resolution of 360 give 60 dots, whatever the
            // frame height.
            case Point: size = mPointValue * getResolution() / 72f; break;
            default: size = frameHeight * 0.6f; break;
        }
        Typeface base;
        switch (mTypeFace) {
            case DEFAULTBOLD: base = Typeface.DEFAULT_BOLD; break;
            case MONOSPACE: base = Typeface.MONOSPACE; break;
            case SANSSERIF: base = Typeface.SANS_SERIF; break;
            case SERIF: base = Typeface.SERIF; break;
            default: base = Typeface.DEFAULT; break;
        }
        // Bold is asked for by LWFontBold or by the DEFAULTBOLD typeface, and italic only by
        // LWFontItalic.
        int style = (mBold || mTypeFace == TypeFace.DEFAULTBOLD ? Typeface.BOLD : 0) | (mItalic ? Typeface.ITALIC : 0);
        Typeface face = mFont != null ? Typeface.create(mFont, style) : Typeface.create(base, style);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(face);
        // When the chosen face has no real bold or italic style, the paint fakes it with fake bold
        // and a -0.25 skew.
        paint.setFakeBoldText((style & Typeface.BOLD) != 0 && !face.isBold());
        paint.setTextSkewX(mItalic && !face.isItalic() ? -0.25f : 0f);
        // The size never goes below 1, which also stops layout's shrink loop.
        paint.setTextSize(Math.max(1f, size));
        return paint;
    }

    /** The lines to draw, with the paint's size reduced as the line break mode asks. */
    private List<String> layout(String text, Paint paint, float width, float height) {
        // Carriage returns are dropped and the limit of -1 keeps trailing empty lines, so "a\n"
        // gives two lines.
        List<String> source = Arrays.asList(text.replace("\r", "").split("\n", -1));
        List<String> lines = source;
        while (true) {
            // Paragraph rewraps on every pass because a smaller font fits more characters per
            // line.
            if (mLineBreakMode == LineBreakMode.Paragraph) {
                lines = wrap(source, paint, width, height);
            }
            boolean shrinks = mLineBreakMode == LineBreakMode.Reduction || mLineBreakMode == LineBreakMode.Paragraph;
            // The loop stops when the mode does not shrink, when the size has reached 1, or when
            // the lines fit both ways.
            if (!shrinks || paint.getTextSize() <= 1f
                    || extentX(lines, paint) <= width && extentY(lines, paint) <= height) {
                return lines;
            }
            // Each pass cuts the size by 5 %: 60 becomes 57, then 54.15, and so on until it fits.
            paint.setTextSize(paint.getTextSize() * 0.95f);
        }
    }

    /** 0, 0.5 or 1 for Left, Center and Right. */
    protected final float alignment() {
        return mAlignment == TextAlignment.Center ? 0.5f : mAlignment == TextAlignment.Right ? 1f : 0f;
    }

    protected static float lineHeight(Paint paint) {
        return paint.descent() - paint.ascent();
    }

    protected float extentX(List<String> lines, Paint paint) {
        float max = 0;
        for (String line : lines) {
            max = Math.max(max, paint.measureText(line));
        }
        return max;
    }

    protected float extentY(List<String> lines, Paint paint) {
        return lines.size() * lineHeight(paint);
    }

    /** Breaks each line at the width, at the last space when there is one. */
    protected List<String> wrap(List<String> source, Paint paint, float width, float height) {
        List<String> lines = new ArrayList<String>();
        for (String rest : source) {
            do {
                // At least one character is taken each time, so the loop moves on even when no
                // character fits the width.
                int n = Math.max(1, paint.breakText(rest, true, width, null));
                if (n < rest.length()) {
                    // A space at index 0 is not used as a break, which would leave an empty line.
                    int space = rest.lastIndexOf(' ', n);
                    if (space > 0) n = space;
                }
                lines.add(rest.substring(0, n));
                // The single space at the break is dropped so the next line does not start with
                // it.
                rest = n < rest.length() && rest.charAt(n) == ' ' ? rest.substring(n + 1) : rest.substring(n);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    protected void draw(Canvas canvas, List<String> lines, Paint paint, RectF area) {
        float lineHeight = lineHeight(paint);
        // The block of lines is centred vertically: 2 lines of 30 dots in a 100-dot area start 20
        // dots down, and subtracting ascent turns that top into a baseline.
        float baseline = area.top + (area.height() - lines.size() * lineHeight) / 2 - paint.ascent();
        for (String line : lines) {
            // The paint is shared by all the lines, so a stretch from the line before is undone
            // before measuring.
            paint.setTextScaleX(1f);
            float width = paint.measureText(line);
            float x = area.left + (area.width() - width) * alignment();
            // Stretch ignores alignment and scales the line horizontally to fill the area, e.g.
            // 0.5 for a 200-dot line in a 100-dot area.
            if (mLineBreakMode == LineBreakMode.Stretch && width > 0) {
                paint.setTextScaleX(area.width() / width);
                x = area.left;
            }
            canvas.drawText(line, x, baseline, paint);
            baseline += lineHeight;
        }
    }
}
