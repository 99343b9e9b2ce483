package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

public class LWPrintQRCode {

    public enum DataCorrectQuality {
        Low, Middle, Quality, High
    }

    public static Bitmap makeCodePrivate(byte[] data, int size, DataCorrectQuality quality, boolean arg3, boolean arg4) {
        throw new UnsupportedOperationException("TODO");
    }
}
