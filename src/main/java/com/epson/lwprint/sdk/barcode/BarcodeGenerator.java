/*
 * Turns a validated code string into a black-and-white barcode bitmap, with optional
 * human-readable text under the bars. A caller first runs setParameters. It has the subclass
 * validate the input and append any check or framing characters, works out the bar unit width and
 * text size from the resolution and width choice, and asks the native library for the encoded bar
 * pattern. makeImage then reads that packed bit pattern and draws one rectangle per run of dark
 * modules, with margins on both sides. Subclasses supply the type and the validation and
 * check-digit rules, and may override the margins, the native encoding call and the text layout.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public abstract class BarcodeGenerator {

    static {
        // The native methods below resolve against this library, so it must load before any of
        // them run; a failed load throws when the class is first initialised.
        System.loadLibrary("LWPrint");
    }

    private native byte[] nativeGetBarcodeData(byte[] code, int type, int ratio, boolean isCheckDigit);
    protected native byte nativeGetCheckDigit(byte[] code, int type);

    /**
     * Packed bar pattern from the native encoder; it stays null until setParameters succeeds, and
     * while it is null makeImage returns null.
     */
    private byte[] mBarcodeData;
    /**
     * Width in pixels of one module, scaled from the resolution in setParameters; makeImage draws
     * each module this wide.
     */
    private float mWidthRatio;
    private boolean mShowHRI;
    private String mHRIText;
    private float mTextSize;
    /**
     * Holds the width index 0, 1 or 2 from getWidthIndex, not a pixel width.
     */
    protected int mBarcodeWidth;
    protected int mHeight;
    private int mBarcodeSize;
    protected int mResolution;

    protected abstract LWPrintBarcode.Type getType();

    protected abstract boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio,
                                               boolean isShowHRI, boolean isCheckDigit, int height, int resolution);
    protected abstract byte[] fillCheckDigit(byte[] code, boolean isCheckDigit);

    protected byte getCheckDigit(byte[] code, int type) {
        return nativeGetCheckDigit(code, type);
    }

    protected byte[] getBarcodeData(byte[] code, int type, int ratio, boolean isCheckDigit) {
        return nativeGetBarcodeData(code, type, ratio, isCheckDigit);
    }

    /**
     * Decodes the bytes as UTF-8 and checks the code point at each position against allowedArray.
     * An empty array passes because the loop never runs, and an unavailable encoding yields false.
     */
    protected boolean checkCompositionOfCode(byte[] checkArray, String allowedArray) {
        try {
            String checkStr = new String(checkArray, "UTF-8");
            for (int i = 0; i < checkStr.length(); i++) {
                if (allowedArray.indexOf(checkStr.codePointAt(i)) == -1) {
                    return false;
                }
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }


    protected final float getTextSize() {
        return mTextSize;
    }

    protected float getLeftMargin(float bSize) {
        // The quiet zone is ten times bSize but never less than a tenth of the resolution, and the
        // integer division truncates. At 360 dpi the floor is 36, so a bSize of 5.4 gives 54.
        return Math.max(bSize * 10f, mResolution / 10);
    }

    protected float getRightMargin(float bSize) {
        return getLeftMargin(bSize);
    }

    /**
     * Medium maps to 0, Small to 1 and Large to 2.
     */
    protected final int getRatioIndex(LWPrintBarcode.Ratio ratio) {
        int ratioIdx = 0;
        switch (ratio) {
        case Small:
            ratioIdx = 1;
            break;
        case Large:
            ratioIdx = 2;
            break;
        }
        return ratioIdx;
    }

    protected final int getTypeIndex(LWPrintBarcode.Type type) {
        // The position in the enum declaration is passed to native code as the type code, so
        // reordering the Type constants changes what the native side receives.
        List<LWPrintBarcode.Type> list = Arrays.asList(LWPrintBarcode.Type.values());
        return list.indexOf(type);
    }

    protected final int getWidthIndex(LWPrintBarcode.Width width) {
        // Small gives 0, Large gives 2 and any other width gives 1, so the starting 2 is never
        // returned.
        int size = 2;
        switch (width) {
            case Small:
                size = 0;
                break;
            default:
                size = 1;
                break;
            case Large:
                size = 2;
                break;
        }
        return size;
    }

    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float sizeFactor) {
        float leftMargin = getLeftMargin(sizeFactor);
        float actualTextHeight = getActualTextHeight(textSize);

        // The band is as tall as the text's full line height, sits at the bitmap bottom and spans
        // only the bars, which keeps the margins clear.
        RectF textArea = new RectF(leftMargin, mHeight - actualTextHeight,
                leftMargin + barcodeWidth, mHeight);
        drawTextAtEqualSpaces(canvas, text, textSize, textArea);
    }

    protected final float getActualTextHeight(float textSize) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        // Ascent is negative (above the baseline), so the difference is the full line height.
        return textPaint.descent() - textPaint.ascent();
    }

    protected final void drawTextAtEqualSpaces(Canvas canvas, String text, float textSize, RectF area) {

        // background
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Whites out the band first so that bars underneath the text are hidden.
        canvas.drawRect(area, paint);

        // text
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int length = text.length();
        // Splits the area into equal slots, one per character; a width of 100 with five characters
        // gives 20-wide slots centred at 10, 30, 50, 70 and 90.
        float eachAreaWidth = area.width() / length;

        for (int i = 0; i < length; i++) {
            float areaLeft = area.left + (eachAreaWidth * i);
            // The baseline is raised by the descent so descenders stay inside the bottom edge of
            // the area.
            canvas.drawText(text.substring(i, i + 1),
                    areaLeft + eachAreaWidth / 2, area.bottom - textPaint.descent(), textPaint);
        }
    }

    public final boolean setParameters(byte[] code, LWPrintBarcode.Width width,
                                    LWPrintBarcode.Ratio ratio,
                                    boolean isShowHRI, boolean isCheckDigit,
                                    int height, int resolution) {
        // Invalid input returns before any field changes, so an earlier successful setup stays in
        // effect.
        if (checkParameters(code, width, ratio, isShowHRI, isCheckDigit, height, resolution) == false) {
            return false;
        }

        byte[] filledCode = fillCheckDigit(code, isCheckDigit);
        // The text includes whatever fillCheckDigit added; subclasses trim or rearrange it when
        // drawing.
        mHRIText = new String(filledCode);

        mHeight = height;
        mShowHRI = isShowHRI;
        mResolution = resolution;
        // One module is resolution/400 pixels before width scaling. At 360 dpi, Standard gives 0.9
        // × 1.5 = 1.35 and Large gives 1.8, while Small fixes it at 1 pixel.
        mWidthRatio = mResolution / 400f;

        if (width == LWPrintBarcode.Width.Standard) {
            mWidthRatio = (float)(mWidthRatio * 1.5);
            mTextSize = mHeight * 0.2f;
        } else if (width == LWPrintBarcode.Width.Large) {
            mWidthRatio = mWidthRatio * 2;
            mTextSize = mHeight * 0.2f;
        } else if (width == LWPrintBarcode.Width.Small) {
            mWidthRatio = 1;
            mTextSize = mHeight * 0.15f;
        }
        // Converts the size to points (pixels / dpi × 72) and caps it at 12 points, which is
        // resolution/6 pixels. For example, height 400 at 360 dpi with Standard width gives 80 px
        // = 16 pt, so the size drops to 60 px.
        if (mTextSize / mResolution * 72 > 12) {
            mTextSize = mResolution * 0.16666667f;
        }

        // Must be set before getBarcodeData runs, because overrides of that method read this
        // index.
        mBarcodeWidth = getWidthIndex(width);

        int ratioIdx = getRatioIndex(ratio);
        int typeIdx = getTypeIndex(getType());

        mBarcodeData = getBarcodeData(filledCode, typeIdx, ratioIdx, isCheckDigit);

        return true;
    }

    public final Bitmap makeImage() {
        if (mBarcodeData == null) {
            return null;
        }

        // mBarcodeSize, the module count, is not assigned in Java; the native library sets it when
        // getBarcodeData runs.
        float barcodeWidth = mBarcodeSize * mWidthRatio;
        // Margins and text layout are measured in sizeFactor units, each four module widths wide.
        float sizeFactor = mWidthRatio * 4;
        float leftMargin = getLeftMargin(sizeFactor);
        float rightMargin = getRightMargin(sizeFactor);

        // Adding 0.5 before the cast rounds to the nearest pixel.
        int bitmapWidth = (int) (barcodeWidth + leftMargin + rightMargin + 0.5);

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // white background
        canvas.drawColor(Color.WHITE);

        // paint setting
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);


        // each bit of the barcode data is one module (MSB first); a run of set bits is drawn as one bar
        float barUnitWidth = mWidthRatio;
        int barLength = 0;
        // Runs one step past the last module so that a bar reaching the end is still flushed and
        // drawn.
        for (int planeOffset = 0; planeOffset < mBarcodeSize + 1; planeOffset++) {
            int byteIndex = planeOffset / 8;
            int bitMask = 0x80 >> (planeOffset % 8);
            // For example, bits 0110 1… grow barLength to 2 at offsets 1 and 2; at offset 3 a bar
            // is drawn starting at module 1, two modules wide.
            if (planeOffset != mBarcodeSize && (mBarcodeData[byteIndex] & bitMask) != 0) {
                barLength++;
            } else if (barLength != 0) {
                // planeOffset - barLength is the first module of the run that just ended.
                float drawStartX = (planeOffset - barLength) * barUnitWidth + leftMargin;
                RectF rect = new RectF(drawStartX, 0, barLength * barUnitWidth + drawStartX, mHeight);
                canvas.drawRect(rect, paint);
                barLength = 0;
            }
        }

        if (mShowHRI) {
            drawHRIText(canvas, mHRIText, mTextSize, barcodeWidth, sizeFactor);
        }

        return bitmap;
    }
}
