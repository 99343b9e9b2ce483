/*
 * Picks a bar-code generator by symbology and lets it check and render the input bytes. makeCode
 * rejects null data or a non-positive height at once. It then passes every option to the
 * generator's setParameters, and asks for the image only once that call accepts them, so a refused
 * code yields null, not an exception.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import com.epson.lwprint.sdk.barcode.BarcodeGenerator;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE128;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE39;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorITF;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorJAN;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorNW7;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCA;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCE;

public class LWPrintBarcode {

    /** The order is the type index handed to the native library. */
    public enum Type {
        JAN13, JAN8, NW7, ITF, UPCA, UPCE, CODE39, CODE128
    }

    public enum Width {
        Small, Standard, Large
    }

    public enum Ratio {
        Small, Medium, Large
    }

    /**
     * Renders the code {@code height} dots tall, or returns null when the generator refuses it
     * (wrong length or characters) or no bars can be made.
     */
    public static Bitmap makeCode(byte[] code, Type type, Width width, Ratio ratio, boolean showText,
                                  boolean checkDigit, int height, int resolution) {
        if (code == null || height <= 0) {
            return null;
        }
        BarcodeGenerator generator;
        // Each Type maps to one generator; JAN13 and JAN8 share a class and differ only by
        // JANType.
        switch (type) {
            case JAN13: generator = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN13); break;
            case JAN8: generator = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN8); break;
            case NW7: generator = new BarcodeGeneratorNW7(); break;
            case ITF: generator = new BarcodeGeneratorITF(); break;
            case UPCA: generator = new BarcodeGeneratorUPCA(); break;
            case UPCE: generator = new BarcodeGeneratorUPCE(); break;
            case CODE39: generator = new BarcodeGeneratorCODE39(); break;
            // CODE128 lands here. A null type throws NullPointerException at the switch, before
            // any generator is made.
            default: generator = new BarcodeGeneratorCODE128(); break;
        }
        // makeImage is never reached with options the generator has refused.
        if (!generator.setParameters(code, width, ratio, showText, checkDigit, height, resolution)) {
            return null;
        }
        return generator.makeImage();
    }
}
