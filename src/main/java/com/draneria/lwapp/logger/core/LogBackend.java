package com.draneria.lwapp.logger.core;

/**
 * A backend interface for processing the log messages.
 */
public interface LogBackend {
    /**
     * Implementations receive the throwable separately and decide how to merge it into the
     * message.
     */
    void log(int logLevel, String tag, String msg, Throwable t);
}
