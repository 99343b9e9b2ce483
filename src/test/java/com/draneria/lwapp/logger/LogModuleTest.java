/*
 * Robolectric tests of the logging module through the React host: entries logged with a level and
 * a message come back from getAllLog as maps of message, level and a time string. The time passed
 * to getAllLog is a cutoff, so only entries at or after it return. One test writes a log file by
 * hand to check that entries in newer files come before those in older files, and another checks
 * that an error's stack trace comes back as one entry per frame.
 */
package com.draneria.lwapp.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogModuleTest {
    private ReactHost host;

    @Before
    public void setUp() {
        host = ReactHost.start();
    }

    /**
     * The cutoff goes over as a decimal string and the result is a bridge array of bridge maps,
     * turned into plain maps here.
     */
    private List<Map<String, Object>> getAllLog(long time) throws Exception {
        ReactHost.HostPromise promise = host.call("LogModule.getAllLog", Long.toString(time));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object entry : ((WritableNativeArray) promise.value).toArrayList()) {
            entries.add(((WritableNativeMap) entry).toHashMap());
        }
        return entries;
    }

    @Test
    public void loggedEntriesComeBackWithLevelAndTimeFromTheCutoff() throws Exception {
        long before = System.currentTimeMillis();
        host.call("LogModule.log", 1, "a");
        // The pauses give each entry its own millisecond, so cutoff is strictly after "b" and no
        // later than "c".
        Thread.sleep(5);
        host.call("LogModule.log", 2, "b");
        Thread.sleep(5);
        long cutoff = System.currentTimeMillis();
        host.call("LogModule.log", 4, "c");

        List<Map<String, Object>> all = getAllLog(before);
        assertEquals(3, all.size());
        String[] messages = {"a", "b", "c"};
        int[] levels = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            assertEquals(messages[i], all.get(i).get("message"));
            assertEquals(levels[i], all.get(i).get("level"));
            assertTrue(Long.parseLong((String) all.get(i).get("time")) >= before);
        }

        List<Map<String, Object>> later = getAllLog(cutoff);
        // Only "c" is newer than the cutoff, so entries before it are left out.
        assertEquals(1, later.size());
        assertEquals("c", later.get(0).get("message"));
    }

    @Test
    public void newestFileComesFirst() throws Exception {
        File logs = host.context().getExternalFilesDir("Logs");
        // A file named by a 13-digit time with one line of time, level and message, dated at time
        // 5.
        try (FileWriter older = new FileWriter(new File(logs, "0000000000001.log"))) {
            older.write("0000000000005 3 older\n");
        }
        host.call("LogModule.log", 3, "newer");
        // A cutoff of 5 still returns the entry stamped 5, so the cutoff is inclusive.
        List<Map<String, Object>> all = getAllLog(5);
        assertEquals("newer", all.get(all.size() - 2).get("message"));
        assertEquals("older", all.get(all.size() - 1).get("message"));
    }

    @Test
    public void stackTraceLinesComeBackAsUnparsedEntries() throws Exception {
        long before = System.currentTimeMillis();
        // Logs the message together with the exception's stack trace.
        LogModule.LogError("failed", new IllegalStateException("boom"));

        List<Map<String, Object>> all = getAllLog(before);
        assertTrue(all.size() > 2);
        // The first stack frame is this test method, where the exception was created.
        assertTrue(((String) all.get(1).get("message")).contains("stackTraceLinesComeBackAsUnparsedEntries"));
        assertEquals(2, all.get(0).get("level"));
        assertEquals("failed : java.lang.IllegalStateException: boom", all.get(0).get("message"));
        long time = Long.parseLong((String) all.get(0).get("time"));
        for (int i = 1; i < all.size(); i++) {
            assertEquals(2, all.get(i).get("level"));
            assertTrue(((String) all.get(i).get("message")).contains(" - \tat "));
            // Each trace line is stamped one millisecond after the one before, starting from the
            // message's time, which keeps them in order.
            assertEquals(Long.toString(time + i), all.get(i).get("time"));
        }
    }
}
