/*
 * Wraps an AMap location client for one listener. The constructor builds the client with a default
 * option set: high accuracy, GPS first, 2-second interval, 30-second HTTP timeout and continuous
 * updates. startLocation replaces that set with one chosen by network state before starting, so
 * the defaults apply only until the first start. Updates reach the listener passed in. After
 * destroyLocation both fields are null, so startLocation and stopLocation must not be called
 * again.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lorvavo.mobile.gm.util.ABAppUtil;

/**
 * Description: 高德定位SDK
 */

public class GaoDeLocation {

    private AMapLocationClient locationClient = null;
    /**
     * A separate instance from the default options; resetOption configures it and it stays on the
     * client from the first start onward.
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private Context mContext;
    private AMapLocationListener locationListener;

    public GaoDeLocation(Context context,AMapLocationListener listener) {
        mContext = context;
        locationListener = listener;
        initLocation();
    }

    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(mContext);
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 默认的定位参数
     *
     * @see AMapLocationClientOption
     */
    private AMapLocationClientOption getDefaultOption() {

        // A fresh option object; the client holds these settings until startLocation replaces
        // them.
        AMapLocationClientOption mOption = new AMapLocationClientOption();

        // 设置定位模式为高精度
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 设置gps优先
        mOption.setGpsFirst(true);

        // 设置网络请求超时时间为30秒
        mOption.setHttpTimeOut(30000);

        // 设置定位间隔为2秒
        mOption.setInterval(2000);

        // 设置定位同时返回地址描述
        mOption.setNeedAddress(true);

        // 持续定位
        mOption.setOnceLocation(false);

        // 不等待wifi刷新
        mOption.setOnceLocationLatest(false);

        // 设置网络请求的协议为HTTP
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        // 设置使用传感器
        mOption.setSensorEnable(true);

        // 设置开启wifi扫描
        mOption.setWifiScan(true);

        // 设置使用缓存定位
        mOption.setLocationCacheEnable(true);

        return mOption;
    }

    /**
     * @Description： 根据网络状态重置定位参数
     */

    private void resetOption() {


        // With a network it asks for high accuracy with an address, a 3000 ms interval and a 2000
        // ms HTTP timeout.
        if (ABAppUtil.isNetworkOK(mContext)) {
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setNeedAddress(true);
            locationOption.setGpsFirst(true);
            locationOption.setLocationCacheEnable(true);
            locationOption.setOnceLocation(false);
            locationOption.setOnceLocationLatest(false);
            locationOption.setSensorEnable(true);

            if (!TextUtils.isEmpty("3000")) {
                try {
                    // The 3000 ms interval here replaces the 2000 ms from the defaults once
                    // startLocation applies this option.
                    locationOption.setInterval(Long.valueOf("3000"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty("2000")) {
                try {
                    // 2000 ms, much shorter than the 30000 ms timeout in the default option set.
                    locationOption.setHttpTimeOut(Long.valueOf("2000"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline, only the mode changes; other fields keep their values from an earlier
            // start, or the library defaults of a fresh option on the first start.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        }
    }

    // 启动定位
    public void startLocation() {
        resetOption();

        // The option is recomputed on each start, so a network change is picked up at the next
        // startLocation.
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    // 停止定位
    public void stopLocation() {
        locationClient.stopLocation();
    }

    // 销毁定位
    public void destroyLocation() {

        // The null check makes repeated destroy calls do nothing after the first.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }
}
