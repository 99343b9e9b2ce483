/*
 * Builds UPC-A barcodes from exactly 11 digits, always completed to 12 with a native check digit.
 * The left margin is a fixed 11 × bSize. The text layout puts the first digit left of the bars,
 * two groups of five within the bars, and the check digit right of the bars.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorUPCA extends BarcodeGenerator {

    @Override
    protected boolean checkParameters(byte[] code,
                                      LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio, boolean isShowHRI,
                                      boolean isCheckDigit, int height, int resolution) {
        boolean res = false;

        if (code.length != 11) {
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
        return LWPrintBarcode.Type.UPCA;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        // isCheckDigit is ignored; the 12th slot holds a space while the native call runs, then
        // takes the result.
        byte[] dest = Arrays.copyOf(code, 12);
        dest[dest.length-1] = 0x20;
        dest[dest.length-1] = getCheckDigit(dest, getTypeIndex(getType()));

        return dest;
    }

    protected float getLeftMargin(float bSize) {
            // Unlike the base margin, no resolution floor applies; the first digit's box is drawn
            // inside this margin.
            return bSize * 11;
    }

    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float sizeFactor) {
        float leftMargin = getLeftMargin(sizeFactor);
        float actualTextHeight = getActualTextHeight(textSize);

        // Only the lower half of the text band is cleared, so the bars stay visible in its upper
        // half except where the digit boxes paint white.
        float space = actualTextHeight / 2.0f;
        // paint barcode area
        RectF textArea = new RectF(leftMargin, mHeight - space,
                leftMargin + barcodeWidth, mHeight);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(textArea, paint);
        // paint numbers
        // 1. first digit
        String text1 = text.substring(0, 1);
        // The box is textSize wide and ends at the left edge of the bars.
        float firstAreaLeft = leftMargin - textSize;
        textArea = new RectF(firstAreaLeft, mHeight - actualTextHeight, firstAreaLeft + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, text1, textSize, textArea);
        // 2. left numbers
        String text2 = text.substring(1, 6);
        float eachMarginLeft = sizeFactor * 5;
        float eachAreaWidth = sizeFactor * 35;
        float areaLeft = leftMargin + sizeFactor * 10;
        float areaRight = areaLeft + eachAreaWidth;
        textArea = new RectF(areaLeft, mHeight - actualTextHeight, areaRight, mHeight);
        drawTextAtEqualSpaces(canvas, text2, textSize, textArea);
        // 3. right numbers
        String text3 = text.substring(6, 11);
        // Characters 6 to 10 use a box of the same width, starting 5 × sizeFactor after the left
        // box.
        areaLeft = textArea.right + eachMarginLeft;
        areaRight = areaLeft + eachAreaWidth;
        textArea = new RectF(areaLeft, mHeight - actualTextHeight, areaRight, mHeight);
        drawTextAtEqualSpaces(canvas, text3, textSize, textArea);
        // 4. last check digit
        String text4 = text.substring(11);
        textArea = new RectF(leftMargin + barcodeWidth, mHeight - actualTextHeight,
                leftMargin + barcodeWidth + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, text4, textSize, textArea);
    }
}
