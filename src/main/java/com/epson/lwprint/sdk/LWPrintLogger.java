/*
 * Static logging helpers over android.util.Log that prefix each message with the file name and
 * line number of the code that called them. The d and v methods do nothing unless ENABLE_LOGGING
 * is true, which it is not, so every debug log in the discovery class is dropped. The e, i and w
 * methods always log. Overloads without a tag use the caller's class name as the tag.
 */
package com.epson.lwprint.sdk;

import android.os.Debug;
import android.util.Log;

import java.util.Locale;

public class LWPrintLogger {

	
	/**
	 * A compile-time constant, so the bodies of d and v that it guards are dead code while it is
	 * false.
	 */
	private static final boolean ENABLE_LOGGING = false;

    public static void d(String message) {
        if (ENABLE_LOGGING) {
            // Index 2 skips getStackTrace and this method, so the frame describes the code that
            // called d.
            StackTraceElement traceElement = getStackTrace(2);
            Log.d(getTag(traceElement), getHead(traceElement) +  message);
        }
    }

    public static void d(String tag, String message) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            // Unlike the e, i and w overloads, this one passes the given tag to Log as the log tag
            // instead of adding it to the message.
            Log.d(tag, getHead(traceElement) +  message);
        }
    }

    public static void d(String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.d(getTag(traceElement), getHead(traceElement) +  message, throwable);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.d(tag, getHead(traceElement) +  message, throwable);
        }
    }

    public static void e(String message) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.e(getTag(traceElement), getHead(traceElement) +  message);
    }

    public static void e(String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.e(getTag(traceElement), getHead(traceElement) +  message, throwable);
    }

    public static void e(String tag, String message) {
        StackTraceElement traceElement = getStackTrace(2);
        // The tag is put at the start of the message text, for example "at (Foo.java:12)Print SDK
        // error! text", while the log tag stays the caller's class name.
        Log.e(getTag(traceElement), getHead(traceElement) +  tag + " " + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.e(getTag(traceElement), getHead(traceElement) +  tag + " " + message, throwable);
    }

    public static void heap() {
        // Values are native heap sizes in kilobytes, rounded down by integer division, so 2047
        // bytes shows as 1kb. It logs through v, so nothing is written while ENABLE_LOGGING is
        // false.
        v("heap : Free=" + Long.toString(Debug.getNativeHeapFreeSize() / 1024) + "kb, Allocated=" + Long.toString(Debug.getNativeHeapAllocatedSize() / 1024) + "kb, Size=" + Long.toString(Debug.getNativeHeapSize() / 1024) + "kb");
    }

    public static void i(String message) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.i(getTag(traceElement), getHead(traceElement) +  message);
    }

    public static void i(String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.i(getTag(traceElement), getHead(traceElement) +  message, throwable);
    }

    public static void i(String tag, String message) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.i(getTag(traceElement), getHead(traceElement) +  tag + " " + message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.i(getTag(traceElement), getHead(traceElement) +  tag + " " + message, throwable);
    }

    public static void v(String message) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.v(getTag(traceElement), getHead(traceElement) +  message);
        }
    }

    public static void v(String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.v(getTag(traceElement), getHead(traceElement) +  message, throwable);
        }
    }

    public static void v(String tag, String message) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.v(getTag(traceElement), getHead(traceElement) +  tag + " " + message);
        }
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (ENABLE_LOGGING) {
            StackTraceElement traceElement = getStackTrace(2);
            Log.v(getTag(traceElement), getHead(traceElement) +  tag + " " + message, throwable);
        }
    }

    public static void w(String message) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.w(getTag(traceElement), getHead(traceElement) +  message);
    }

    public static void w(String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.w(getTag(traceElement), getHead(traceElement) +  message, throwable);
    }

    public static void w(String tag, String message) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.w(getTag(traceElement), getHead(traceElement) +  tag + " " + message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        StackTraceElement traceElement = getStackTrace(2);
        Log.w(getTag(traceElement), getHead(traceElement) +  tag + " " + message, throwable);
    }

    private static String getHead(StackTraceElement traceElement) {
        // Produces a prefix such as "at (Foo.java:42)"; the message is appended directly with no
        // space.
        return String.format(Locale.JAPANESE, "at (%s:%d)", traceElement.getFileName(), traceElement.getLineNumber());
    }

    private static String getTag(StackTraceElement traceElement) {
        return traceElement.getClassName();
    }

    private static StackTraceElement getStackTrace(int level) {
        StackTraceElement[] traces = new Throwable().getStackTrace();
        // Index 0 is this method and index 1 the logging method that called it, so level 2 is that
        // method's caller.
        return traces[level];
    }
}
