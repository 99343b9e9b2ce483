// Stand-in for the push service's SDK (outside code no registry here serves): hands out the one
// push service of the process.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService sService;

    public static synchronized void init(Context context) {
        if (sService == null) {
            sService = new CloudPushService();
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        return sService;
    }
}
