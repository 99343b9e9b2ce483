package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

/**
 * Base of the connections to port 9100 of the printer's "host".
 */
public class DeviceConnectionPort9100 extends DeviceConnection {

    /**
     * Passes the connection info, with its "host" entry, to DeviceConnection.
     */
    public DeviceConnectionPort9100(Map<String, String> info) {
        super(info);
    }
}
