// Stand-in for the AMap location SDK (com.amap.api.location; AMap's servers and a device are not at hand here).
package com.amap.api.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.Districts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the device's fixes from android's LocationManager (GPS_PROVIDER, every option interval)
 * and reports each one, on the main thread, as the SDK does: moved to GCJ-02, provider "gps",
 * error code 0, accuracy, speed, bearing, altitude and time from the fix, satellites from its
 * "satellites" extra, and, when the option asks for an address, province/city/district/address
 * from the district table (Districts). Without location permission it reports error code 12.
 */
public class AMapLocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener gps;
    private int notificationId = -1;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
        if (isStarted()) {
            startLocation();
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        stopLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            refuse();
            return;
        }
        gps = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                if (option.isOnceLocation()) {
                    stopLocation();
                }
                deliver(report(fix));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Only GPS_PROVIDER is asked for, whatever the option's mode; the AMap SDK in
            // Hight_Accuracy mode also locates by network (Wi-Fi and cell), so indoors this stub
            // may report no fix.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f, gps, Looper.getMainLooper());
        } catch (SecurityException e) {
            gps = null;
            refuse();
        }
    }

    private void refuse() {
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        failed.setErrorInfo("缺少定位权限");
        deliver(failed);
    }

    private AMapLocation report(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        double[] gcj = Districts.wgsToGcj(fix.getLongitude(), fix.getLatitude());
        location.setLongitude(gcj[0]);
        location.setLatitude(gcj[1]);
        location.setProvider("gps");
        location.setSatellites(fix.getExtras() != null ? fix.getExtras().getInt("satellites") : 0);
        Districts.Place place = option.isNeedAddress() ? Districts.locate(gcj[0], gcj[1]) : null;
        if (place != null) {
            location.setProvince(place.province);
            location.setCity(place.city);
            location.setDistrict(place.district);
            location.setAddress(place.formatAddress());
            location.setAdCode(place.adcode);
        }
        return location;
    }

    private void deliver(final AMapLocation location) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AMapLocationListener listener : listeners) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void stopLocation() {
        if (gps != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gps);
            gps = null;
        }
    }

    public boolean isStarted() {
        return gps != null;
    }

    /** Shows the notification, as the SDK does when it keeps locating in the foreground. */
    public void enableBackgroundLocation(int id, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        // Only the notification is posted; the AMap SDK also keeps its location service in the
        // foreground under it, which this stub does not.
        notificationId = id;
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && notificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        notificationId = -1;
    }

    public void onDestroy() {
        stopLocation();
        disableBackgroundLocation(true);
        listeners.clear();
    }
}
