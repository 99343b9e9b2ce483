/*
 * Static entry point that forwards every log call to one process-wide DefaultLogger; addSink
 * depends on the backend being that class.
 */
package com.draneria.lwapp.logger.core;

public final class Logger {

    private static LogBackend backend = new DefaultLogger();

    public static void log(int logLevel, String tag, String msg,
                           Throwable throwable) {
        backend.log(logLevel, tag, msg, throwable);
    }

    public static void addSink(LogSink sink) {
        ((DefaultLogger) backend).addSink(sink);
    }
}
