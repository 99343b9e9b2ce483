package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LWPrintQRCode {

    public enum DataCorrectQuality {
        Low, Middle, Quality, High
    }

    /** Part of {@code size} a Standard (not Large) code takes. */
    private static final float STANDARD_SIZE_RATIO = 0.75f;
    /**
     * The quiet zone the QR standard asks for, in modules.
     */
    private static final int QUIET_ZONE_MODULES = 4;

    /**
     * Encodes {@code data} (bytes already in the form's charset) as a QR code bitmap of at most
     * size x size dots, every module a whole number of dots.
     *
     * @param withQuietZone the 4-module white border is part of the bitmap
     * @param standardSize  the code takes 3/4 of {@code size} (Standard); false lets it fill
     *                      {@code size} (Large)
     * @return null when the data does not fit a QR code or a module would be under one dot
     */
    public static Bitmap makeCodePrivate(byte[] data, int size, DataCorrectQuality quality,
                                         boolean withQuietZone, boolean standardSize) {
        // Empty data is refused before encoding, so ZXing never gets an empty string.
        if (data == null || data.length == 0) {
            return null;
        }
        ByteMatrix matrix;
        try {
            // One char a byte, and no charset hint: ZXing writes the bytes as they are (its
            // default byte-mode charset is ISO-8859-1) without an ECI header.
            matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1), level(quality)).getMatrix();
        } catch (WriterException e) {
            // Data too long for any version at the chosen level ends up here.
            return null;
        }
        int quiet = withQuietZone ? QUIET_ZONE_MODULES : 0;
        int modules = matrix.getWidth() + 2 * quiet;
        // Whole dots per module, rounded down. E.g. size 200, Standard, a 21-module code with
        // quiet zone: 150 / 29 = 5 dots per module, a 145-dot bitmap.
        int module = (int) ((standardSize ? size * STANDARD_SIZE_RATIO : size) / modules);
        if (module < 1) {
            return null;
        }
        // The leftover of size is dropped, never stretched, so the bitmap is usually smaller than
        // size.
        int dots = modules * module;
        int[] pixels = new int[dots * dots];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Only 1 marks a dark module. Any other value stays white.
                if (matrix.get(x, y) != 1) continue;
                for (int dy = 0; dy < module; dy++) {
                    // Start of dot row dy of module (x, y), shifted by the quiet zone on both
                    // axes.
                    int row = ((y + quiet) * module + dy) * dots + (x + quiet) * module;
                    Arrays.fill(pixels, row, row + module, Color.BLACK);
                }
            }
        }
        return Bitmap.createBitmap(pixels, dots, dots, Bitmap.Config.ARGB_8888);
    }

    private static ErrorCorrectionLevel level(DataCorrectQuality quality) {
        // Middle maps to M. A null quality throws at the switch.
        switch (quality) {
            case Low: return ErrorCorrectionLevel.L;
            case Quality: return ErrorCorrectionLevel.Q;
            case High: return ErrorCorrectionLevel.H;
            default: return ErrorCorrectionLevel.M;
        }
    }
}
