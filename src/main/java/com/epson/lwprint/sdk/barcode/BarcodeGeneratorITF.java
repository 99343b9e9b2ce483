/*
 * Validates ITF input of 1 to 128 digits. It pads the input with a leading zero so that the digit
 * count, including any check digit, comes out even, and can append a native-computed check digit.
 * Rendering uses the base class unchanged.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorITF extends BarcodeGenerator {

    @Override
    protected boolean checkParameters(byte[] code,
                                      LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio, boolean isShowHRI,
                                      boolean isCheckDigit, int height, int resolution) {

        if (code.length > 128 || code.length == 0) {
            return false;
        }

        String compositionArray = "1234567890";
        if (checkCompositionOfCode(code, compositionArray) == false) {
            return false;
        }

        return true;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.ITF;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        byte[] dest = code;
        // "123" without a check digit becomes "0123"; "1234" with one becomes "01234" plus the
        // check digit, six digits in all. Odd input with a check digit, or even input without one,
        // is kept as is.
        if (isCheckDigit && (code.length % 2) == 0 || isCheckDigit == false && (code.length % 2) == 1) {
            dest = new byte[code.length + 1];
            System.arraycopy(code, 0, dest, 1, code.length);
            dest[0] = 0x30;
        }

        if (isCheckDigit) {
            dest = Arrays.copyOf(dest, dest.length + 1);
            // A space placeholder fills the last slot while the native check-digit call reads the
            // array.
            dest[dest.length-1] = 0x20;
            byte checkDigit = getCheckDigit(dest, getTypeIndex(getType()));
            dest[dest.length-1] = checkDigit;
        }
        return dest;
    }
}
