/*
 * Validates CODE39 input of 1 to 128 characters from its allowed set and frames it with asterisk
 * start and stop characters. It can also insert a native-computed check character before the stop
 * character. Drawing uses the base class unchanged.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

public class BarcodeGeneratorCODE39 extends BarcodeGenerator {

    @Override
    protected boolean checkParameters(byte[] code,
                                      LWPrintBarcode.Width width,
                                      LWPrintBarcode.Ratio ratio,
                                      boolean isShowHRI, boolean isCheckDigit, int height,
                                      int resolution) {
        if (code.length > 128 || code.length == 0) {
            return false;
        }
        String compositionArray = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
        if (checkCompositionOfCode(code, compositionArray) == false) {
            return false;
        }

        return true;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE39;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        // Two extra slots hold the framing characters, plus one for a check character; "AB"
        // becomes "*AB*", or five bytes when the check slot is added.
        int destCount = code.length + 2;
        if (isCheckDigit) {
            destCount++;
        }
        byte[] dest = new byte[destCount];
        System.arraycopy(code, 0, dest, 1, code.length);
        // 0x2A is the ASCII asterisk.
        dest[0] = 0x2A;
        dest[dest.length - 1] = 0x2A;
        if (isCheckDigit) {
            // A space fills the check slot while the native call reads the whole framed array,
            // then the result replaces it.
            dest[dest.length - 2] = 0x20;
            dest[dest.length - 2] = getCheckDigit(dest, getTypeIndex(getType()));
        }
        return dest;
    }


}
