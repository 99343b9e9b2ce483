/*
 * Builds UPC-E barcodes from exactly 6 digits. The native check digit is computed in
 * fillCheckDigit and kept in a field, while the code passes to the encoder and the text unchanged.
 * The text shows a literal leading 0, the six digits in one group, and the stored check digit
 * right of the bars. The left margin is at least the text size so the leading 0 fits.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

public class BarcodeGeneratorUPCE extends BarcodeGenerator {

    /**
     * Written by fillCheckDigit during setParameters and read when makeImage draws the text.
     */
    private byte mCheckDigit;

    @Override
    protected boolean checkParameters(byte[] code,
                                      LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio, boolean isShowHRI,
                                      boolean isCheckDigit, int height, int resolution) {
        boolean res = false;

        if (code.length != 6) {
            return res;
        }

        String compositionArray = "1234567890";
        if (checkCompositionOfCode(code, compositionArray) == false) {
            return res;
        }

        res = true;
        return res;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.UPCE;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        // isCheckDigit is ignored and nothing is appended, so both the text and the encoder input
        // stay at six digits.
        mCheckDigit = getCheckDigit(code, getTypeIndex(getType()));

        return code;
    }

    protected float getLeftMargin(float bSize) {
        // The margin is never narrower than textSize, so the leading 0 box at leftMargin −
        // textSize starts at or right of x = 0. getTextSize returns the value set in
        // setParameters.
        return Math.max(bSize * 8, getTextSize());
    }

    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float sizeFactor) {
        float leftMargin = getLeftMargin(sizeFactor);
        float actualTextHeight = getActualTextHeight(textSize);

        float space = actualTextHeight / 2.0f;
        // paint barcode area
        RectF textArea = new RectF(leftMargin, mHeight - space,
                leftMargin + barcodeWidth, mHeight);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(textArea, paint);
        // paint numbers
        // 1. leading zero
        String text1 = "0";
        float firstAreaLeft = leftMargin - textSize;
        textArea = new RectF(firstAreaLeft, mHeight - actualTextHeight,
                firstAreaLeft + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, text1, textSize, textArea);
        // 2. left numbers
        float areaLeft = leftMargin + sizeFactor * 3;
        float areaRight = areaLeft + sizeFactor * 42;
        textArea = new RectF(areaLeft, mHeight - actualTextHeight, areaRight, mHeight);
        drawTextAtEqualSpaces(canvas, text, textSize, textArea);
        // 3. last check digit
        String text2 = "" + (char) mCheckDigit;
        textArea = new RectF(leftMargin + barcodeWidth, mHeight - actualTextHeight,
                leftMargin + barcodeWidth + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, text2, textSize, textArea);
    }
}
