/*
 * Validates NW7 input of 2 to 128 characters. The first and last characters must be A, B, C or D,
 * and the inner characters must come from the digits and -.$/+:. A native-computed check character
 * can be inserted just before the final character. Rendering uses the base class unchanged.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorNW7 extends BarcodeGenerator {

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean isShowHRI, boolean isCheckDigit, int height, int resolution) {
        if (code.length > 128) {
            return false;
        }
        if (code.length < 2) {
            return false;
        }

        // Only the inner characters are copied; for a two-character code this array is empty and
        // passes.
        byte[] numberList = new byte[code.length - 2];
        System.arraycopy(code, 1, numberList, 0, numberList.length);
        if (checkCompositionOfCode(numberList, "0123456789-.$/+:") == false) {
            return false;
        }

        byte[] firstCharArray = new byte[] {code[0]};
        if (checkCompositionOfCode(firstCharArray, "ABCD") == false) {
            return false;
        }

        byte[] lastCharArray = new byte[] {code[code.length-1]};
        if (checkCompositionOfCode(lastCharArray, "ABCD") == false) {
            return false;
        }

        return true;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.NW7;
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean isCheckDigit) {
        if (isCheckDigit) {
            byte[] dest = Arrays.copyOf(code, code.length+1);
            // Shifts the final character one slot right and leaves a space placeholder before it,
            // so "A123B" becomes "A123 B"; the space is then replaced by the computed check
            // character.
            dest[dest.length-1] = dest[dest.length-2];
            dest[dest.length-2] = 0x20;
            byte checkDigit = getCheckDigit(dest, getTypeIndex(getType()));
            dest[dest.length-2] = checkDigit;
            return dest;
        }

        return code;
    }

}
