// Stand-in for the AliYun push SDK (com.alibaba.sdk.android.push), which is not served here.
package com.alibaba.sdk.android.push;

import android.content.Context;

/** The push channel. The stand-in is local: there is no push server. */
public interface CloudPushService {
    /** Registers the device; answers onSuccess with the device id. */
    void register(Context context, CommonCallback callback);

    /** Binds an account to the device; answers onSuccess with the account. */
    void bindAccount(String account, CommonCallback callback);

    /** A stable, non-null id for this device. */
    String getDeviceId();
}
