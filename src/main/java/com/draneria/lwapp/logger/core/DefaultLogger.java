/*
 * Default log backend that normalizes each message and passes it to every registered sink whose
 * isLoggable accepts the level and tag. Both methods synchronize on the instance, so a sink added
 * during logging waits until the current loop finishes.
 */
package com.draneria.lwapp.logger.core;

import java.util.ArrayList;
import java.util.List;

class DefaultLogger implements LogBackend {

    private final ThreadLocal<String> threadTag = new ThreadLocal<>();

    private final List<LogSink> sinks = new ArrayList<>();

    synchronized void addSink(LogSink sink) {
        sinks.add(sink);
    }

    @Override
    public synchronized void log(int logLevel, String tag, String msg,
                                 Throwable throwable) {

        if (throwable != null && msg != null) {
            msg = msg + " : " + LogUtils.stackTraceToString(throwable);
        }

        if (throwable != null && msg == null) {
            msg = LogUtils.stackTraceToString(throwable);
        }

        if (LogUtils.isEmpty(msg)) {
            msg = "Empty/NULL log message";
        }


        for (LogSink logSink : sinks) {
            if (logSink.isLoggable(logLevel, tag)) {
                logSink.write(logLevel, tag, msg);
            }
        }
    }
}
