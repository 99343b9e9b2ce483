/*
 * Queues each printer map that SDK discovery reports so tests can poll for it with a timeout;
 * removals are ignored.
 */
package com.epson.lwprint.sdk;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** A discovery callback that queues each printer found. */
public class FoundPrinters extends LinkedBlockingQueue<Map<String, String>> implements LWPrintDiscoverPrinterCallback {

    @Override
    public void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer) {
        // The queue is unbounded, so add never blocks or fails here.
        add(printer);
    }

    /**
     * Removals are dropped, so the queue only ever grows with found printers.
     */
    @Override
    public void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> printer) {
    }
}
