// Stand-in for the AliYun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push;

/** Result of a push service call. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
