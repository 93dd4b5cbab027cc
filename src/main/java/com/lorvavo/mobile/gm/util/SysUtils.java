/*
 * Answers three device-state questions through Android system services: whether an active network
 * is available, whether Wi-Fi is switched on, and whether the GPS location provider is enabled.
 * Each static method takes a Context only to look up its service.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class SysUtils {
    public static boolean isConntected(Context context){

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both fall through to false.
        if (connectivityManager != null){
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) return activeNetworkInfo.isAvailable();
        }
        return false;
    }


    public static boolean isWIFIEnabled(Context context){
        WifiManager wifi =  (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
        boolean b = wifi.isWifiEnabled() ;
        // Logs under the calling thread's name, and only when Wi-Fi is on.
        if (b){
            Log.i(Thread.currentThread().getName(),"isWIFIEnabled");
        }
        return b;
    }

    public static boolean isGPSEnable(Context context){
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
