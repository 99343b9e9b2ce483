/*
 * Logging helpers: stackTraceToString renders a throwable's full printed stack trace as a string,
 * and isEmpty treats null and zero-length text alike.
 */
package com.draneria.lwapp.logger.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public final class LogUtils {

    public static String stackTraceToString(Throwable e) {

        if (e == null) {
            return "";
        }

        Throwable cause = e;
        // Walks the whole cause chain; if any link is an UnknownHostException, the trace is
        // suppressed and an empty string is returned.
        while (cause != null) {
            if (cause instanceof UnknownHostException) {
                return "";
            }

            cause = cause.getCause();
        }

        StringWriter info = new StringWriter();

        PrintWriter printWriter = new PrintWriter(info);

        e.printStackTrace(printWriter);

        printWriter.flush();

        return info.toString();
    }

    static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
