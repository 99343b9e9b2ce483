// Stand-in for the push service's SDK (outside code no registry here serves): the answer to a
// registration.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
