package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Map;

/**
 * Turns an image into dots of one colour on white. Dither and screen go through a tone table:
 * with {@link #useDefaultTable} it is the model's default (slow printing puts more heat into each
 * dot, so mid tones are lightened to keep the grey level), otherwise tones pass unchanged. The
 * screen is a 4x4 ordered matrix on 180 dpi models and 8x8 on the others.
 */
public class LWPrintBitmapBinarizer {

    /**
     * Shared by every conversion in the process, so a change affects all later dither and screen
     * calls.
     */
    public static boolean useDefaultTable = true;
    public static boolean isLowSpeed = false;

    /**
     * Starts at 0 with 360 dpi, so a first setModelNumber(0) keeps 360 without a lookup.
     */
    private static int sModelNumber;
    private static int sResolution = 360;

    /** Looks the model's resolution up among the known products. */
    public static void setModelNumber(int modelNumber) {
        if (modelNumber == sModelNumber) return;
        sModelNumber = modelNumber;
        // Reset first, so a model missing from the table gets 360 rather than the previous model's
        // resolution.
        sResolution = 360;
        LWPrintProductInformation products = new LWPrintProductInformation();
        for (String model : products.getSupportModels().keySet()) {
            Map<String, String> info = products.getInformation(model);
            // Compared as strings. If several models share the number, the last one iterated wins.
            if (String.valueOf(modelNumber).equals(info.get(LWPrintProductInformation.LWPrintProductModelNumber))) {
                sResolution = Integer.parseInt(info.get(LWPrintProductInformation.LWPrintProductResolution));
            }
        }
    }

    /** Luminance below {@code threshold} prints. */
    public static Bitmap convertByThreshold(Bitmap source, int width, int height, int color, int threshold) {
        int[] lum = luminance(source, width, height, false);
        if (lum == null) return null;
        boolean[] dark = new boolean[lum.length];
        // Strict less-than: threshold 0 prints nothing and 256 prints every pixel.
        for (int i = 0; i < lum.length; i++) dark[i] = lum[i] < threshold;
        return toBitmap(dark, width, height, color);
    }

    /** Floyd-Steinberg error diffusion. */
    public static Bitmap convertByDither(Bitmap source, int width, int height, int color) {
        int[] lum = luminance(source, width, height, true);
        if (lum == null) return null;
        boolean[] dark = new boolean[lum.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // The error is what rounding to black (0) or white (255) leaves. Lum 100 prints
                // black and passes 100 on; lum 200 stays white and passes -55.
                dark[i] = lum[i] < 128;
                int err = lum[i] - (dark[i] ? 0 : 255);
                // Weights 7, 3, 5 and 1 of 16 go right, below-left, below and below-right. Integer
                // division drops remainders, e.g. err 100 passes 43, 18, 31 and 6.
                if (x + 1 < width) lum[i + 1] += err * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) lum[i + width - 1] += err * 3 / 16;
                    lum[i + width] += err * 5 / 16;
                    if (x + 1 < width) lum[i + width + 1] += err / 16;
                }
            }
        }
        return toBitmap(dark, width, height, color);
    }

    /** Ordered (Bayer matrix) halftone. */
    public static Bitmap convertByScreen(Bitmap source, int width, int height, int color) {
        int[] lum = luminance(source, width, height, true);
        if (lum == null) return null;
        // A 4x4 matrix gives 17 grey levels and 8x8 gives 65.
        int n = sResolution <= 180 ? 4 : 8;
        boolean[] dark = new boolean[lum.length];
        for (int i = 0; i < lum.length; i++) {
            int x = i % width, y = i / width;
            // Compares lum with (rank + 0.5) * 256 / (n * n) without dividing. With n = 4, rank 0
            // prints below 8 and rank 15 below 248.
            dark[i] = lum[i] * n * n < (bayer(x % n, y % n, n) * 2 + 1) * 128;
        }
        return toBitmap(dark, width, height, color);
    }

    /** Rank of (x, y) in the n x n Bayer matrix (n a power of two); the lowest bits weigh most. */
    private static int bayer(int x, int y, int n) {
        int v = 0;
        for (int bit = 1; bit < n; bit <<= 1) {
            int bx = (x & bit) != 0 ? 1 : 0, by = (y & bit) != 0 ? 1 : 0;
            // Each bit level adds two bits, bx^by then by. At n = 4 the top-left 2x2 block gets
            // ranks 0, 8 (x=1), 12 (y=1) and 4 (x=y=1).
            v = v * 4 + (((bx ^ by) << 1) | by);
        }
        return v;
    }

    /** The source scaled to width x height as luminance 0..255, transparency counting as white. */
    private static int[] luminance(Bitmap source, int width, int height, boolean toneTable) {
        if (source == null || width <= 0 || height <= 0) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // The tone table applies only to dither and screen, only with the default table and only
        // at low speed. Gamma 0.8 lightens mid tones, e.g. 128 becomes 147.
        double gamma = toneTable && useDefaultTable && isLowSpeed ? 0.8 : 1.0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], a = Color.alpha(p);
            // Integer luma weights summing to 1000, so pure white stays 255.
            int l = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
            // Blends toward white by alpha. A fully transparent pixel reads 255 whatever its
            // colour, and black at alpha 128 reads 127.
            l = 255 - (255 - l) * a / 255;
            pixels[i] = gamma == 1.0 ? l : (int) Math.round(255 * Math.pow(l / 255.0, gamma));
        }
        return pixels;
    }

    private static Bitmap toBitmap(boolean[] dark, int width, int height, int color) {
        int[] pixels = new int[dark.length];
        for (int i = 0; i < dark.length; i++) pixels[i] = dark[i] ? color : Color.WHITE;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
