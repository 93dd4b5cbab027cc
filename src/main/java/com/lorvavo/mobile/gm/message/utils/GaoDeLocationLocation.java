/*
 * Runs two AMap location clients side by side and forwards their fixes to one TraceListenerGao.
 * One client uses high-accuracy mode with GPS first and a 10 s interval, and the other uses device
 * sensors only with a 5 s interval. The constructor builds both listeners and then calls
 * initLocation, which creates the clients and attaches their options and listeners; startLocation
 * must follow before any fix arrives. Each listener keeps its latest successful fix in its own
 * field and then calls the synchronized handleLocation with a source tag. destroyLocation clears
 * the clients, so it must be the last call made on an instance.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.map.event.TraceListenerGao;
import com.lorvavo.mobile.gm.service.LogService;

/**
 * @Des 高德定位工具
 *
 */
public class GaoDeLocationLocation {
    // 这两个参数只是为了区分是哪个client拿到的定位信息
    private static final int SOURCE_DEVICE = 0;
    /**
     * Matched against the switch in handleLocation, where any other value forwards nothing.
     */
    private static final int SOURCE_HIGH = 1;

    private Context mContext;
    private TraceListenerGao listener;
    private AMapLocationClient locationClientHigh = null;
    private AMapLocationClient locationClientDevice = null;
    /**
     * Each option object is created once here, then filled and returned by getHighOption or
     * getDeviceOption.
     */
    private AMapLocationClientOption mOptionHigh = new AMapLocationClientOption();
    private AMapLocationClientOption mOptionDevice = new AMapLocationClientOption();

    /**
     * Latest error-free fix from each client, written by its listener before the permission check
     * and read back by handleLocation.
     */
    private AMapLocation locationH;
    private AMapLocation locationD;

    private AMapLocationListener locationListenerHigh;
    private AMapLocationListener locationListenerDevice;

    public GaoDeLocationLocation(Context mContext, TraceListenerGao listener) {
        this.mContext = mContext;
        this.listener = listener;
        locationListenerHigh = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Only fixes with error code 0 are stored and forwarded; any other code just logs
                // the error info and leaves the previous fix in place.
                if (location.getErrorCode() == 0) {
                    locationH = location;
                    // Without fine-location permission the fix is still stored but not forwarded;
                    // LocationUtils.openGpsSettings is called instead.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        LocationUtils.openGpsSettings();
                        return;
                    }
                    handleLocation(SOURCE_HIGH);
                } else {
                    LogUtils.i(location.getErrorInfo());
                }
            }
        };
        // Same flow as the high-accuracy listener, but it stores into locationD and tags the call
        // SOURCE_DEVICE.
        locationListenerDevice = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (location.getErrorCode() == 0) {
                    locationD = location;
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        LocationUtils.openGpsSettings();
                        return;
                    }
                    handleLocation(SOURCE_DEVICE);
                } else {
                    LogUtils.i(location.getErrorInfo());
                }
            }
        };
        // Must run after both listeners are assigned, because initLocation attaches them to the
        // new clients.
        initLocation();
    }

    /**
     * 处理定位数据
     *
     * @param source 定位来源
     */
    private synchronized void handleLocation(int source) {
        // The method is synchronized on this instance, so forwards triggered by the two listeners
        // run one at a time; a null listener drops every fix.
        if (listener != null) {
            try {
                switch (source) {
                    case SOURCE_DEVICE:
                        // Both coordinates must be strictly positive, so a fix at latitude -33.9
                        // or longitude 0 is never forwarded.
                        if (locationD.getLatitude() > 0 && locationD.getLongitude() > 0) {
                            // Device-sensor fixes are relabelled with provider "gps" before
                            // forwarding, while high-accuracy fixes keep their provider.
                            locationD.setProvider("gps");
                            listener.onLocationChanged(locationD);
                        }
                        break;
                    case SOURCE_HIGH:
                        if (locationH.getLatitude() > 0 && locationH.getLongitude() > 0) {
                            listener.onLocationChanged(locationH);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                // Anything thrown here, including from the listener, is logged and does not
                // propagate back into the AMap callback.
                LogService.log(e);
            }
        }
    }

    private void initLocation() {
        // Both clients share the same context; each one gets its own option object and listener
        // below.
        locationClientHigh = new AMapLocationClient(mContext);
        locationClientDevice = new AMapLocationClient(mContext);
        locationClientHigh.setLocationOption(getHighOption());
        locationClientDevice.setLocationOption(getDeviceOption());
        locationClientHigh.setLocationListener(locationListenerHigh);
        locationClientDevice.setLocationListener(locationListenerDevice);
    }

    private AMapLocationClientOption getHighOption() {
        // Continuous high-accuracy updates with GPS preferred, a 10 s interval, a 30 s HTTP
        // timeout, an address, Wi-Fi scanning and the location cache enabled.
        mOptionHigh.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOptionHigh.setGpsFirst(true);
        mOptionHigh.setHttpTimeOut(30000);
        mOptionHigh.setInterval(10000);
        mOptionHigh.setNeedAddress(true);
        mOptionHigh.setOnceLocation(false);
        mOptionHigh.setOnceLocationLatest(false);
        // setLocationProtocol is static, so it applies to every client; both option builders set
        // it to HTTP.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOptionHigh.setSensorEnable(true);
        mOptionHigh.setWifiScan(true);
        mOptionHigh.setLocationCacheEnable(true);
        return mOptionHigh;
    }

    private AMapLocationClientOption getDeviceOption() {
        // Device_Sensors mode uses on-device sensors only, with updates every 5 s, twice as often
        // as the high-accuracy client.
        mOptionDevice.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        mOptionDevice.setInterval(5000);
        mOptionDevice.setHttpTimeOut(30000);
        mOptionDevice.setNeedAddress(true);
        mOptionDevice.setOnceLocation(false);
        mOptionDevice.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOptionDevice.setSensorEnable(true);
        mOptionDevice.setLocationCacheEnable(true);
        return mOptionDevice;
    }

    //开始定位
    public void startLocation() {
        // Both clients then report through their listeners until stopLocation is called.
        locationClientDevice.startLocation();
        locationClientHigh.startLocation();
    }

    //结束定位
    public void stopLocation() {
        // The isStarted checks let stopLocation be called even when a client was never started.
        if (locationClientHigh.isStarted()) {
            locationClientHigh.stopLocation();
        }
        if (locationClientDevice.isStarted()) {
            locationClientDevice.stopLocation();
        }
    }

    /**
     * 销毁定位
     */
    public void destroyLocation() {
        // Only the high client is null-checked, since initLocation creates both clients together;
        // a second call does nothing.
        if (null != locationClientHigh) {
            locationClientHigh.onDestroy();
            locationClientHigh = null;
            mOptionHigh = null;

            locationClientDevice.onDestroy();
            locationClientDevice = null;
            mOptionDevice = null;
        }
    }

    public void startForeground(int mId, Notification mNotification) {
        // Both clients share the same notification id and Notification for background location.
        locationClientHigh.enableBackgroundLocation(mId, mNotification);
        locationClientDevice.enableBackgroundLocation(mId, mNotification);
    }

    public void stopForeground() {
        // Background mode is removed from both clients, in the reverse order of startForeground.
        locationClientDevice.disableBackgroundLocation(true);
        locationClientHigh.disableBackgroundLocation(true);
    }
}
