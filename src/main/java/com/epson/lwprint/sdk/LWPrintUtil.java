package com.epson.lwprint.sdk;

public class LWPrintUtil {

    private LWPrintUtil() {
    }

    /**
     * Two upper-case hex digits a byte, separated by spaces, for the logs.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // The mask turns a negative byte into 0-255, so -1 prints as FF.
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
