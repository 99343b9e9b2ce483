package com.draneria.lwapp.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.host.ReactHost;

import org.json.JSONObject;

/** What the printer job tests share: a one-text form, the print parameters and event waits. */
final class PrinterJobs {

    /** A form whose only frame holds the page's text. */
    static final String FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plist version=\"1.0\"><dict><key>LWFrames</key><array><dict>"
            + "<key>LWContentType</key><string>ContentTypeString</string>"
            + "</dict></array></dict></plist>";

    private PrinterJobs() {
    }

    /**
     * Defaults each print test starts from; tests replace single values with put. TapeWidth 4 is
     * the code that 12 mm tape reports.
     */
    static JSONObject parameters() throws Exception {
        return new JSONObject().put("Copies", 1).put("TapeCut", 0).put("HalfCut", false)
                .put("PrintSpeed", false).put("Density", 0).put("TapeWidth", 4);
    }

    /**
     * Fails if the event does not come within 30 s, and returns its payload.
     */
    static Object next(ReactHost host, String event) {
        ReactHost.Event e = host.waitFor(event, 30000);
        assertNotNull("no " + event, e);
        return e.payload;
    }

    static void assertPhases(ReactHost host, String event, Integer... phases) {
        for (Integer phase : phases) {
            // Compares the next events of that name one by one, so the phases must arrive in the
            // listed order.
            assertEquals(event, phase, next(host, event));
        }
    }
}
