package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

public class LWPrintBitmapBinarizer {

    public static boolean useDefaultTable = true;
    public static boolean isLowSpeed = false;

    public static void setModelNumber(int modelNumber) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Bitmap convertByThreshold(Bitmap source, int width, int height, int color, int threshold) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Bitmap convertByDither(Bitmap source, int width, int height, int color) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Bitmap convertByScreen(Bitmap source, int width, int height, int color) {
        throw new UnsupportedOperationException("TODO");
    }
}
