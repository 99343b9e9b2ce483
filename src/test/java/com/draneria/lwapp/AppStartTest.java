/*
 * Robolectric tests that start the React host and call native module methods by name, then check
 * what comes back as events or resolved promises. One test toggles the Bluetooth adapter state
 * between two status calls and the other compares the push device id with the one the push service
 * reports.
 */
package com.draneria.lwapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bluetoothStatusReportsTheAdapterState() throws Exception {
        ReactHost host = ReactHost.start();
        host.setBluetoothEnabled(false);
        host.call("Bluetooth.status");
        host.setBluetoothEnabled(true);
        host.call("Bluetooth.status");
        // Both events are awaited after both calls, so the test expects them in call order: off
        // first, then on.
        assertEquals(false, host.waitFor("bluetooth-status", 1000).payload);
        assertEquals(true, host.waitFor("bluetooth-status", 1000).payload);
    }

    @Test
    public void deviceIdIsTheOneThePushServiceAssignedAtStart() throws Exception {
        // The test runs under the app's own application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ReactHost.HostPromise promise = ReactHost.start().call("AliPush.deviceId", "");
        assertTrue(promise.resolved);
        assertNotNull(promise.value);
        assertFalse(((String) promise.value).isEmpty());
        // The id must be non-empty and equal to the push service's own id.
        assertEquals(PushServiceFactory.getCloudPushService().getDeviceId(), promise.value);
    }
}
