// Stand-in for the push service's SDK (outside code no registry here serves). Registering
// assigns this installation its device id, as the push service would; there is no server here,
// so the id is made on the phone: 32 hex digits, new for every registration.
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.UUID;

public class CloudPushService {
    private volatile String mDeviceId;

    public void register(Context context, CommonCallback callback) {
        mDeviceId = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess(mDeviceId);
    }

    /** The id assigned at registration; null before it. */
    public String getDeviceId() {
        return mDeviceId;
    }
}
