/*
 * Tracks the device position with two AMap location clients, one in device-sensor mode and one in
 * high-accuracy mode, plus a platform GpsStatus listener that counts the satellites used in the
 * current fix. Fixes reach a single TraceListener as TraceInfo objects in WGS coordinates.
 * Device-sensor fixes with positive coordinates pass straight through. High-accuracy fixes pass
 * only while no satellite is counted and no fix of either kind has passed in the last 500 s. A
 * tick thread runs every 2 s: it resends the last fix when every source has been quiet for over
 * 300 s, and it posts a message whose handler calls verifyLocateEnabled to start any client that
 * is not running. Callers set the listener first, then call startTrace; stopTrace stops the
 * clients and the tick thread.
 */
package com.lorvavo.mobile.gm.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.map.event.TraceListener;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.SysUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DefaultLocationManager1 implements TraceLocationManager {
    private AMapLocationClient mLocationClientHigh = null;
    private AMapLocationClient mLocationClientGps = null;
    public AMapLocationClientOption mLocationOptionHigh = null;
    public AMapLocationClientOption mLocationOptionGps = null;

    /**
     * Receives each forwarded fix; startTrace does nothing while it is null, and every callback
     * and the tick thread check it before delivering.
     */
    private TraceListener listener;
    private Context context;
    /**
     * These flags record whether startLocation has been called on the high-accuracy and
     * device-sensor clients; the start methods return early while a flag is true and the stop
     * paths clear it, so a running client is not started twice.
     */
    private boolean netLocateEnable = false;
    private boolean gpsLocateEnable = false;
    /**
     * Device-clock milliseconds of the last forwarded network and GPS fixes, null until the first
     * one; they gate the high-accuracy listener at 500 s and the tick thread at 300 s.
     */
    private Long lastNetUpdateTime;
    private Long lastGpsUpdateTime;
    private Long lastOtherUpdateTime;
    /**
     * Most recent forwarded TraceInfo; produceLastLocation changes this same object and sends it
     * again.
     */
    private TraceInfo lastLocation;
    /**
     * Created with the constructing thread's Looper, so verifyLocateEnabled runs there rather than
     * on the tick thread that posts the message.
     */
    private Handler handler;
    //定位间隔时间
    private static final int LOC_WAIT_MAXTIME = 500 * 1000;
    //定位接收时间
    private static final int LOC_RECEIVE_TIME = 300 * 1000;
    //更新定位间隔上限
    private static final int GPS_LIMITTIME = 300 * 1000;
    private LocationManager lm;
    private GpsStatus.Listener gpsStatusListener;
    private AMapLocationListener aMapListenerGps;
    private AMapLocationListener aMapListenerHigh;
    private tickTimer timer;
    /**
     * Cleared and refilled on each satellite status event; only its size is read, as
     * satelliteNumber.
     */
    private List<GpsSatellite> numSatelliteList;
    /**
     * Satellites used in the latest fix with SNR above zero; it is zero before any status event,
     * after GPS stops and after produceLastLocation.
     */
    private int satelliteNumber;


    /**
     * Background loop that wakes every 2 s; lastRunTime lets verifyLocateEnabled detect a loop
     * that has stopped ticking.
     */
    class tickTimer implements Runnable {
        private Thread thread;
        private Long lastRunTime;
        private boolean signal;

        public tickTimer() {
            signal = false;
        }

        /**
         * On a fresh instance the stop call does nothing because thread is still null; initTimer
         * is what stops the previous timer.
         */
        public void start() {
            stop();
            signal = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * True once more than 10 s have passed since the last tick; with a 2 s sleep a live loop
         * stays well under that, and before the first tick lastRunTime is null, so a just-started
         * timer is not overtime.
         */
        public boolean isOvertime() {
            if (lastRunTime != null && Calendar.getInstance().getTimeInMillis() - lastRunTime > 10 * 1000) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The interrupt wakes the 2 s sleep, and the InterruptedException clears the interrupt
         * flag, so it is the cleared signal, checked at the loop head, that ends the loop.
         */
        public void stop() {
            if (thread != null) {
                signal = false;
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            while (signal) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    // Example: with no satellites and every timestamp null or more than 300 s old,
                    // the last fix is resent; produceLastLocation updates none of these
                    // timestamps, so the resend repeats on each 2 s tick until a new fix arrives.
                    if (listener != null
                            && satelliteNumber == 0
                            && (lastGpsUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > GPS_LIMITTIME)
                            && (lastNetUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastNetUpdateTime > GPS_LIMITTIME)
                            && (lastOtherUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastOtherUpdateTime > GPS_LIMITTIME)) {
                        try {
                            // Errors here are swallowed so the verify message below is still sent
                            // on this pass.
                            produceLastLocation();
                        } catch (Exception e) {
                        }
                    }
                    // Recorded on every pass, even when nothing was produced, as the heartbeat
                    // that isOvertime reads.
                    lastRunTime = Calendar.getInstance().getTimeInMillis();
                    if (handler != null) {
                        handler.sendEmptyMessage(Constants.MSG_WHAT_VERIFYLOCATE);
                    }
                } catch (Exception ex) {
                    LogService.log(ex);
                    ex.printStackTrace();
                } finally {
                    try {
                        // The sleep sits in finally so a failed pass still waits 2 s before the
                        // next one.
                        Thread.sleep(2000);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public DefaultLocationManager1(Context ct) {
        context = ct;
        numSatelliteList = new ArrayList<GpsSatellite>();
        ABLogUtil.i("DefaultLocationManager1:init");
        lm = (LocationManager) ct.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission the constructor stops here: the clients and
            // listeners stay null until startTrace makes them, and the handler stays null.
            return;
        }
        // initEvent creates gpsStatusListener, so it is registered right after it; startTrace
        // registers the same listener again later.
        initEvent();
        lm.addGpsStatusListener(gpsStatusListener);
        // initEvent must come first because both init methods attach the AMap listeners it
        // creates; without it they would attach null.
        initLocationGps();
        initLocationHigh();
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.MSG_WHAT_VERIFYLOCATE:
                        // With both flags false, the verify step only starts clients that are not
                        // running.
                        verifyLocateEnabled(false, false);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sets up the high-accuracy client for continuous fixes every 20 s, trying GPS first, with a
     * 30 s HTTP timeout and address lookup; aMapListenerHigh must already exist.
     */
    private void initLocationHigh() {
        ABLogUtil.i("initLocationHigh");
        mLocationClientHigh = new AMapLocationClient(context);
        mLocationClientHigh.setLocationListener(aMapListenerHigh);
        mLocationOptionHigh = new AMapLocationClientOption();

        //设置定位模式为高精度模式
        mLocationOptionHigh.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        mLocationOptionHigh.setGpsFirst(true);
        mLocationOptionHigh.setHttpTimeOut(30000);
        mLocationOptionHigh.setInterval(20000);
        mLocationOptionHigh.setNeedAddress(true);

        mLocationOptionHigh.setOnceLocation(false);
        mLocationOptionHigh.setOnceLocationLatest(false);
        //设置网络请求的协议为HTTP
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        mLocationOptionHigh.setSensorEnable(true);
        mLocationOptionHigh.setWifiScan(true);
        mLocationOptionHigh.setLocationCacheEnable(true);
        mLocationClientHigh.setLocationOption(mLocationOptionHigh);
    }

    /**
     * Sets up the device-sensor client for continuous fixes every 20 s with address lookup;
     * aMapListenerGps must already exist.
     */
    private void initLocationGps() {
        ABLogUtil.i("initLocationGps");
        mLocationClientGps = new AMapLocationClient(context);

        mLocationClientGps.setLocationListener(aMapListenerGps);
        mLocationOptionGps = new AMapLocationClientOption();
        //设置为设备定位
        mLocationOptionGps.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        mLocationOptionGps.setInterval(20000);
        mLocationOptionGps.setNeedAddress(true);
        mLocationOptionGps.setOnceLocation(false);
        mLocationOptionGps.setSensorEnable(true);
        mLocationOptionGps.setLocationCacheEnable(true);
        mLocationClientGps.setLocationOption(mLocationOptionGps);
    }

    @Override
    public void setTraceListener(TraceListener listener) {
        this.listener = listener;
    }

    /**
     * Resends the last forwarded fix, or one built from zeros if none has passed, labelled
     * location_provider_last. Forcing satelliteNumber to 0 lets the high-accuracy listener pass
     * its next fix once the timestamps allow it. The time of a reused fix is not changed here.
     */
    public void produceLastLocation() {
        satelliteNumber=0;
        if (lastLocation == null) {
            lastLocation = new TraceInfo(0, 0, 0.0F, 0);
        } else {
            lastLocation.setSatelliteNumber(satelliteNumber);
        }
        lastLocation.setProvider("location_provider_last");
        if (listener != null) {
            ABLogUtil.i("onLocationChanged--1");
            listener.onLocationChanged(lastLocation);
        }
    }

    /**
     * Synchronized, so calls from startTrace and verifyLocateEnabled stop the old loop before
     * starting a new one and leave one timer referenced.
     */
    private synchronized void initTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        timer = new tickTimer();
        timer.start();
    }

    /**
     * Creates all three listeners anew; calling it again replaces the fields, while clients built
     * earlier keep the listener objects they were given.
     */
    private void initEvent() {
        ABLogUtil.i("initEvent");
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                try {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    updateGpsStatus(event, gpsStatus);
                } catch (Throwable e) {
                    ABLogUtil.i(e.getMessage());
                }
            }
        };
        aMapListenerGps = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation tempLocation) {
                // The sign test below also rejects AMap's zero coordinates on a failed result.
                ABLogUtil.i("aMapLocationGPS"+tempLocation.toStr());
                // Every device-sensor fix is passed on. The positive-coordinate test drops fixes
                // west of Greenwich or south of the equator as well as zero or failed results.
                if (listener != null
                        && tempLocation.getLongitude() > 0 && tempLocation.getLatitude() > 0) {
                    Location location = new Location("location_provider_other");
                    double[] locationLatLng = CoordinateTranformer.transformFromGCJToWGS(tempLocation.getLongitude(), tempLocation.getLatitude());
                    // The transform returns longitude at index 0 and latitude at index 1, the same
                    // order as its arguments.
                    location.setLatitude(locationLatLng[1]);
                    location.setLongitude(locationLatLng[0]);
                    TraceInfo ti = new TraceInfo(location);
                    // Sets the GPS timestamp, which holds back the network client's fixes for
                    // 500 s.
                    lastGpsUpdateTime = Calendar.getInstance().getTimeInMillis();
                    // The satellite count is taken at delivery time from the latest GpsStatus
                    // event, and the time below comes from the device clock rather than the AMap
                    // result.
                    ti.setSatelliteNumber(satelliteNumber);
                    ti.setProvider(LocationManager.GPS_PROVIDER);
                    ti.setCityName(tempLocation.getCity());
                    ti.setDistrict(tempLocation.getDistrict());
                    ti.setTime(Calendar.getInstance().getTimeInMillis());
                    ti.setAddress(tempLocation.getAddress());
                    lastLocation = ti;
                    ABLogUtil.i("tiGps" + ti.toString());
                    listener.onLocationChanged(ti);
                }
            }
        };
        aMapListenerHigh = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation tempLocation) {
                ABLogUtil.i("aMapLocationHigh"+tempLocation.toStr());
                // A failed result asks to start this client; startNetLocate returns at once while
                // it is already running.
                if (tempLocation.getErrorCode() != 0) {
                    startNetLocate();
                }
                // Example: a fix forwarded at 0 s sets lastNetUpdateTime, fixes every 20 s up to
                // 500 s are dropped (500000 ms is not greater than the limit), and the next one
                // passes at 520 s, provided no satellite is counted and no GPS fix arrived
                // meanwhile.
                if (listener != null
                        && satelliteNumber == 0
                        && (lastGpsUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > LOC_WAIT_MAXTIME)
                        && (lastNetUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastNetUpdateTime > LOC_WAIT_MAXTIME)
                        && tempLocation.getLongitude() > 0 && tempLocation.getLatitude() > 0) {
                    Location location = new Location("location_provider_other");
                    double[] locationLatLng = CoordinateTranformer.transformFromGCJToWGS(tempLocation.getLongitude(), tempLocation.getLatitude());
                    location.setLatitude(locationLatLng[1]);
                    location.setLongitude(locationLatLng[0]);
                    TraceInfo ti = new TraceInfo(location);
                    // Set before delivery, so every later high-accuracy fix within 500 s is
                    // dropped by the check above.
                    lastNetUpdateTime = Calendar.getInstance().getTimeInMillis();
                    ti.setProvider(LocationManager.NETWORK_PROVIDER);
                    ti.setTime(Calendar.getInstance().getTimeInMillis());
                    ti.setSatelliteNumber(satelliteNumber);
                    ti.setCityName(tempLocation.getCity());
                    ti.setDistrict(tempLocation.getDistrict());
                    ti.setAddress(tempLocation.getAddress());
                    lastLocation = ti;
                    ABLogUtil.i("tiHigh" + ti.toString());
                    listener.onLocationChanged(ti);
                }
            }
        };
    }

    /**
     * Called for each GpsStatus event; only STOPPED, SATELLITE_STATUS and FIRST_FIX change the
     * count, and other events leave it as it was.
     */
    private void updateGpsStatus(int event, GpsStatus status) {
        // Once GPS stops no satellite is used in a fix.
        if (status != null && event == GpsStatus.GPS_EVENT_STOPPED) {
            satelliteNumber = 0;
        }
        if (status != null && (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event == GpsStatus.GPS_EVENT_FIRST_FIX)) {
            int maxSatellites = status.getMaxSatellites();
            status.getSatellites();
            Iterator<GpsSatellite> satellites = status.getSatellites().iterator();
            numSatelliteList.clear();
            int count = 0;
            // count rises only for satellites used in the fix with SNR above zero; the loop ends
            // when the iterator runs out or count passes maxSatellites.
            while (satellites.hasNext() && count <= maxSatellites) {
                GpsSatellite satellite = satellites.next();
                if (satellite.usedInFix() && satellite.getSnr() > 0) {
                    numSatelliteList.add(satellite);
                    count++;
                }
            }
            // satelliteNumber above zero makes the network listener and the timer ignore their
            // fixes.
            satelliteNumber = numSatelliteList.size();
        }
    }

    @Override
    public void startTrace() {
        ABLogUtil.i("startTrace");
        if (listener != null) {
            initTimer();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A manager built before the permission was granted, or stopped since, makes its
            // clients here.
            if (mLocationClientGps == null) {
                initEvent();
                initLocationGps();
            }
            if (mLocationClientHigh == null) {
                initLocationHigh();
            }
            // Registration happens on every start because stopTrace removes the listener.
            lm.addGpsStatusListener(gpsStatusListener);
            LocationManager cLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            ABLogUtil.i("locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)" + cLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            ABLogUtil.i("SysUtils.isGPSEnable(context)" + SysUtils.isGPSEnable(context));
            // GPS starts only when both the platform provider and SysUtils.isGPSEnable report it
            // enabled; verifyLocateEnabled later checks the provider alone.
            if (cLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && SysUtils.isGPSEnable(context)) {
                startGpsLocate();
            }
            ABLogUtil.i("locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)" + cLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            ABLogUtil.i("  SysUtils.isConntected(context)" + SysUtils.isConntected(context));
            // The network client is started only when SysUtils.isConntected returns true, as in
            // verifyLocateEnabled.
            if (SysUtils.isConntected(context)) {
                startNetLocate();
            }


        }
    }

    /**
     * These four methods share the manager's monitor with verifyLocateEnabled, so a flag and its
     * client call change together.
     */
    private synchronized void startGpsLocate() {
        ABLogUtil.i("startGpsLocate");
        if (gpsLocateEnable == true) {
            return;
        }
        mLocationClientGps.startLocation();
        gpsLocateEnable = true;
    }

    /**
     * Unlike the start methods, both stop methods call stopLocation whether or not the client is
     * running.
     */
    private synchronized void stopGpsLocate() {
        ABLogUtil.i("stopGpsLocate");
        mLocationClientGps.stopLocation();
        gpsLocateEnable = false;
    }

    private synchronized void stopNetLocate() {
        ABLogUtil.i("stopNetLocate");
        mLocationClientHigh.stopLocation();
        netLocateEnable = false;
    }

    private synchronized void startNetLocate() {
        ABLogUtil.i("startNetLocate");
        if (netLocateEnable == true) {
            return;
        }
        mLocationClientHigh.startLocation();
        netLocateEnable = true;
    }

    @Override
    public void stopTrace() {
        if (mLocationClientHigh != null) {
            mLocationClientHigh.stopLocation();
            mLocationClientHigh.unRegisterLocationListener(aMapListenerHigh);
            mLocationClientHigh.onDestroy();
        }
        // Only the high-accuracy client is destroyed, and startTrace makes a new one; the
        // device-sensor client is stopped.
        mLocationClientHigh = null;
        netLocateEnable = false;
        if (mLocationClientGps != null) {
            stopGpsLocate();
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        lm.removeGpsStatusListener(gpsStatusListener);

    }


    @Override
    public synchronized void verifyLocateEnabled(boolean checkGps, boolean checkNet) {
        if (mLocationClientHigh == null) {
            return;
        }
        if (timer == null || timer.isOvertime()) {
            initTimer();
        }
        ABLogUtil.i("verifyLocateEnabled");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (gpsLocateEnable == false) {
                ABLogUtil.i("startGpsLocate---1");
                startGpsLocate();
            } else if (checkGps == true && lastGpsUpdateTime != null && Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > LOC_RECEIVE_TIME) {
                ABLogUtil.i("startGpsLocate---2");
                startGpsLocate();
            }
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsLocateEnable == true) {
            ABLogUtil.i("stopGpsLocate");
            stopGpsLocate();
        }
        if (SysUtils.isConntected(context)) {
            if (netLocateEnable == false) {
                ABLogUtil.i("startNetLocate---1");
                startNetLocate();
            } else if (checkNet == true && lastNetUpdateTime != null && Calendar.getInstance().getTimeInMillis() - lastNetUpdateTime > LOC_WAIT_MAXTIME) {
                ABLogUtil.i("startNetLocate---2");
                startNetLocate();
            }
        }
    }

    @Override
    public void log() {
        ABLogUtil.i("listener:" + (listener != null));
        ABLogUtil.i("gpsLocateEnable:" + gpsLocateEnable);
        ABLogUtil.i("netLocateEnable:" + netLocateEnable);
        Calendar cal = Calendar.getInstance();
        if (lastGpsUpdateTime != null) {
            cal.setTimeInMillis(lastGpsUpdateTime);
            ABLogUtil.i("lastGpsUpdateTime:" + cal.getTime());
        }
        if (lastNetUpdateTime != null) {
            cal.setTimeInMillis(lastNetUpdateTime);
            ABLogUtil.i("lastNetUpdateTime:" + cal.getTime());
        }
    }
}
