package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

/**
 * A Wi-Fi Direct printer is reached at its group owner address, the "host" entry, on port 9100,
 * the same way as a printer on the network.
 */
public class DeviceConnectionWifiDirect extends DeviceConnectionPort9100TCP {

    /**
     * Adds nothing to the port 9100 TCP connection; info must give the group owner's "host".
     */
    public DeviceConnectionWifiDirect(Map<String, String> info) {
        super(info);
    }
}
