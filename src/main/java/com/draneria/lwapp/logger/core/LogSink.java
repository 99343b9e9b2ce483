package com.draneria.lwapp.logger.core;

/**
 * Destination that accepted log entries are written to.
 */
public interface LogSink {
    /**
     * Called only for levels and tags that isLoggable accepted.
     */
    void write(int logLevel, String tag, String msg);

    boolean isLoggable(int logLevel, String tag);
}
