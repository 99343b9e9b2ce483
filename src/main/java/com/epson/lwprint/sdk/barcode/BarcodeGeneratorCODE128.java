/*
 * Encodes CODE128 input of 1 to 128 characters from a fixed allowed set. A native check character
 * is always appended, whatever isCheckDigit says, and the text drawing drops it again. The bar
 * pattern comes from a dedicated native encoder, whose dot size depends on the width index and
 * resolution stored earlier in setParameters.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.LWPrintBarcode;
import com.epson.lwprint.sdk.LWPrintLogger;

import java.util.Arrays;

public class BarcodeGeneratorCODE128 extends BarcodeGenerator {

    private native byte nativeGetCheckDigitCode128(byte[] code);
    private native byte[] nativeGetBarcodeDataCode128(byte[] code, int ratio, int dot);

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio, boolean isShowHRI,
                                      boolean isCheckDigit, int height, int resolution) {
        if (code.length > 128 || code.length == 0) {
            return false;
        }
        String compositionArray = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_abcdefghijklmnopqrstuvwxyz{|}~\uc280\uc281\uc282\uc285\uc287\uc28b";
        if (checkCompositionOfCode(code, compositionArray) == false) {
            return false;
        }

        return true;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE128;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        // Computed and appended even when isCheckDigit is false; drawHRIText strips it back off.
        byte checkDigit = nativeGetCheckDigitCode128(code);
        byte[] dest = Arrays.copyOf(code, code.length + 1);
        dest[dest.length - 1] = checkDigit;
        return dest;
    }

    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeWidth, float sizeFactor) {
        // Removes the appended check character so that only the caller's code is printed.
        String barcodeText = text.substring(0, text.length() - 1);
        super.drawHRIText(canvas, barcodeText, textSize, barcodeWidth, sizeFactor);
    }

    @Override
    protected byte getCheckDigit(byte[] code, int type) {
        return nativeGetCheckDigitCode128(code);
    }

    protected byte[] getBarcodeData(byte[] code, int type, int ratio, boolean isCheckDigit) {
        int dot;
        // mBarcodeWidth is the width index. Small (0) uses 1 dot at up to 180 dpi and 2 dots above
        // that; other widths use 4. The type and isCheckDigit are not passed on.
        if (mBarcodeWidth == 0) {
            if (mResolution <= 180) {
                dot = 1;
            } else {
                dot = 2;
            }
        } else {
            dot = 4;
        }
        LWPrintLogger.d("BarcodeGeneratorCODE128.getBarcodeData", "mBarcodeWidth=" + mBarcodeWidth +
                ", mResolution=" + mResolution + ", dot=" + dot);
        return nativeGetBarcodeDataCode128(code, ratio, dot);
    }
}
