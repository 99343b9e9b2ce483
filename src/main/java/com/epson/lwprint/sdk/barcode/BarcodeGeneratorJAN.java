/*
 * Builds JAN8 or JAN13 barcodes. The variant is fixed at construction and drives validation,
 * check-digit filling, margins and text layout. Input must be exactly 7 or 12 digits, and a native
 * check digit always completes it to 8 or 13. The text drawing clears only the lower half of the
 * text band and puts the JAN13 leading digit left of the bars. The remaining digits are split into
 * two equal groups laid out in sizeFactor units.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorJAN extends BarcodeGenerator {

    /**
     * JAN Type.
     */
    public enum JANType {
        /** JAN Type JAN8. */
        JAN8,
        /** JAN Type JAN13. */
        JAN13
    }

    /**
     * Set by the constructor; every override branches on it.
     */
    LWPrintBarcode.Type mType;

    @Override
    protected boolean checkParameters(byte[] code,
                                      LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio, boolean isShowHRI,
                                      boolean isCheckDigit, int height, int resolution) {

        boolean res = false;
        if (mType == LWPrintBarcode.Type.JAN13) {
            if (code.length != 12) {
                return res;
            }
        } else {
            if (code.length != 7)  {
                return res;
            }
        }

        String compositionArray = "1234567890";
        if (checkCompositionOfCode(code, compositionArray) == false) {
            return res;
        }

        res = true;
        return res;
    }

    public BarcodeGeneratorJAN(JANType type) {
        super();
        // Any value other than JAN13, including null, selects JAN8.
        mType = type == JANType.JAN13 ? LWPrintBarcode.Type.JAN13 : LWPrintBarcode.Type.JAN8;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return mType;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        byte[] dest;
        if (mType == LWPrintBarcode.Type.JAN13) {
            // isCheckDigit is ignored and a check digit is always filled; the last slot holds a
            // space while the native call reads the array.
            dest = Arrays.copyOf(code, 13);
            dest[dest.length-1] = 0x20;
            dest[dest.length-1] = getCheckDigit(dest, getTypeIndex(mType));
        } else {
            dest = Arrays.copyOf(code, 8);
            dest[dest.length-1] = 0x20;
            dest[dest.length-1] = getCheckDigit(dest, getTypeIndex(mType));
        }

        return dest;
    }

    protected float getLeftMargin(float bSize) {
        // Unlike the base rule, no resolution floor applies: the margin is 11 or 7 times bSize.
        return mType == LWPrintBarcode.Type.JAN13 ? bSize * 11 : bSize * 7;
    }

    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float sizeFactor) {

        float leftMargin = getLeftMargin(sizeFactor);
        float actualTextHeight = getActualTextHeight(textSize);

        // Only the lower half of the text height is whited out here, so the bars reach down into
        // the upper half of the text band.
        float space = actualTextHeight / 2.0f;
        // paint barcode area
        RectF textArea = new RectF(leftMargin, mHeight - space,
                leftMargin + barcodeWidth, mHeight);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(textArea, paint);

        // JAN13's special number text

        if (mType == LWPrintBarcode.Type.JAN13) {
            // The leading digit sits in a textSize-wide box that ends at the left edge of the
            // bars, inside the margin.
            float specialNumberAreaLeft = leftMargin - textSize;
            RectF specialNumberTextArea = new RectF(specialNumberAreaLeft, mHeight - actualTextHeight,
                    specialNumberAreaLeft + textSize, mHeight);
            drawTextAtEqualSpaces(canvas, text.substring(0, 1), textSize, specialNumberTextArea);
            text = text.substring(1);
        }

        // Common number text

        int halfCount = text.length() / 2;
        float eachMarginLeft = sizeFactor * 5;
        float commonNumberAreaLeft = leftMargin + sizeFactor * 3; // starter bar width
        // Each group box allows 7 × sizeFactor per digit: 42 units for JAN13 and 28 for JAN8.
        float commonNumberAreaWidth = halfCount * 7 * sizeFactor; // the unit number with the separator bar width

        // left common text
        float commonNumberAreaRight = commonNumberAreaLeft + commonNumberAreaWidth;
        textArea = new RectF(commonNumberAreaLeft, mHeight - actualTextHeight,
                commonNumberAreaRight, mHeight);
        drawTextAtEqualSpaces(canvas, text.substring(0, halfCount), textSize, textArea);

        // right common text
        commonNumberAreaLeft = textArea.right + eachMarginLeft;
        commonNumberAreaRight = commonNumberAreaLeft + commonNumberAreaWidth;
        textArea = new RectF(commonNumberAreaLeft, mHeight - actualTextHeight,
                commonNumberAreaRight, mHeight);
        drawTextAtEqualSpaces(canvas, text.substring(halfCount), textSize, textArea);
    }
}
