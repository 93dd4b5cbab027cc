/*
 * Reports whether the device has an active network that is connected, and answers false when the
 * connectivity service or active network is missing.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 应用相关工具
 */
public class ABAppUtil {

    /**
     * 网络是否可用：有活动网络并已连接
     */
    public static boolean isNetworkOK(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
