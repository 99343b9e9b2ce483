package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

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

    public static Bitmap makeCode(byte[] code, Type type, Width width, Ratio ratio, boolean showText,
                                  boolean checkDigit, int height, int resolution) {
        throw new UnsupportedOperationException("TODO");
    }
}
