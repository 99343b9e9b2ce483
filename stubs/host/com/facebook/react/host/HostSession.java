// Stand-in for React Native's host: one run of the app, driven by lines of calls.
//   Module.method arg, arg, ...   a @ReactMethod with JSON arguments
//   :bluetooth on|off             the phone's Bluetooth adapter
//   :pair NAME MAC MODEL [TAPE_MM [DIR]]  pairs a Bluetooth printer stand-in
//   :wait EVENT [SECONDS]         waits for the next event of that name
//   :sleep MILLISECONDS
//   # comment
package com.facebook.react.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostSession {
    static final String INPUT = "host.input";

    @Test
    public void run() throws Exception {
        String input = System.getProperty(INPUT, "-");
        Reader reader = "-".equals(input) ? new InputStreamReader(System.in) : new FileReader(input);
        ReactHost host = ReactHost.start();
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    run(host, line);
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    System.out.println("error " + line + ": " + cause);
                }
            }
        }
    }

    private static void run(ReactHost host, String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case ":bluetooth":
                host.setBluetoothEnabled("on".equals(words[1]));
                break;
            case ":pair":
                host.pairPrinter(words[1], words[2], words[3],
                        words.length > 4 ? Integer.parseInt(words[4]) : 12, words.length > 5 ? words[5] : "printed");
                break;
            case ":wait":
                long seconds = words.length > 2 ? Long.parseLong(words[2]) : 30;
                if (host.waitFor(words[1], seconds * 1000) == null) {
                    System.out.println("timeout waiting for " + words[1]);
                }
                break;
            case ":sleep":
                Thread.sleep(Long.parseLong(words[1]));
                break;
            default:
                host.callLine(line);
        }
    }
}
