package com.epson.lwprint.sdk;

import java.util.Map;

/**
 * Told of each printer that discovery finds and of each one that goes away.
 */
public interface LWPrintDiscoverPrinterCallback {
    /**
     * Both calls receive a copy of the printer map and are made while the discoverer holds its
     * lock.
     */
    void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer);

    void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer);
}
