// Stand-in for React Native's host: the app's start. Starts Android (Robolectric) with the app as
// its manifest names it, then HostSession reads the calls, one a line, from the file given or
// from standard input.
package com.facebook.react.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Main {

    public static void main(String[] args) {
        System.setProperty(HostSession.INPUT, args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
