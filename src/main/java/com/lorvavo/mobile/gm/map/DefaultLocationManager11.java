/*
 * Tracks the device position with two AMap location clients and forwards each accepted fix to a
 * TraceListener as a TraceInfo in WGS-84 coordinates. One client runs in GPS-only mode and
 * forwards every fix with positive coordinates. The other runs in high-accuracy mode and forwards
 * a fix only when no satellite is in use and neither kind of fix has been forwarded for
 * LOC_WAIT_MAXTIME. A GpsStatus listener keeps satelliteNumber current, and both location
 * listeners read it. startTrace, stopTrace and verifyLocateEnabled start and stop the clients,
 * with the gpsLocateEnable and netLocateEnable flags guarding against a second start.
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
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.SysUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DefaultLocationManager11 implements TraceLocationManager {

	private static final int LOC_RECEIVE_TIME = 300000;// 5分钟时间里为接收有效定位信息
	private static final int GPS_LIMITTIME = 300000;// 5分钟没有收到GPS定位，尝试重新启动GPS
	/**
	 * 500000 ms is 8 min 20 s; the high-accuracy listener and the network check in
	 * verifyLocateEnabled both measure against it.
	 */
	private static final int LOC_WAIT_MAXTIME = 500000;//等待时间超过该值时，使用网络定位
	private Context context;
	private LocationManager lm;

	private GpsStatus.Listener gpsStatusListener;

	private AMapLocationListener aMapListenerHigh;
	private AMapLocationListener aMapListenerGps;


	// 声明mLocationClient对象
	private AMapLocationClient mLocationClientHigh = null;
	private AMapLocationClient mLocationClientGps = null;
	// 声明mLocationOption对象
	public AMapLocationClientOption mLocationOptionHigh = null;
	public AMapLocationClientOption mLocationOptionGps = null;

	private TraceListener listener;

	/**
	 * True between startLocation and stopLocation on the matching client; the start methods return
	 * at once while it is set.
	 */
	private boolean netLocateEnable = false;
	private boolean gpsLocateEnable = false;

	/**
	 * Refilled on each satellite-status or first-fix event with only the satellites used in the
	 * fix.
	 */
	private List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();// 卫星信号

	/**
	 * Holds the TraceInfo most recently passed to the listener, from either client.
	 */
	private TraceInfo lastLocation;

    /**
     * Milliseconds since the epoch; null until the first GPS-only fix is forwarded.
     */
    private Long lastGpsUpdateTime;//上一次的定位更新的时间
    /**
     * Set only when the high-accuracy listener forwards a fix.
     */
    private Long lastNetUpdateTime;//上一次的定位更新的时间

	private Handler handler;
	/**
	 * Count of satellites with a positive SNR that are used in the fix; 0 after GPS stops.
	 */
	private int satelliteNumber;

	public DefaultLocationManager11(Context context) {
		this.context = context;
		ABLogUtil.i("DefaultLocationManager1:init");
		lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Without fine-location permission the clients and listeners stay null, and startTrace
		// creates them once permission is granted.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			return;
		}
		// initEvent must come first, because the init methods hand aMapListenerGps and
		// aMapListenerHigh to setLocationListener, and those are null until initEvent runs.
		initEvent();
		lm.addGpsStatusListener(gpsStatusListener);

		initLocationGps();
		initLocationHigh();

		// A Handler built with no arguments uses the Looper of the constructing thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 校验定位服务状态的消息
				if(msg.what == Constants.MSG_WHAT_VERIFYLOCATE){
					// Both time checks are off, so this only starts or stops clients by provider
					// and connectivity state.
					verifyLocateEnabled(false,false);
				}
			}
		};

	}

	private void initLocationHigh() {
		ABLogUtil.i("initLocationHigh");
		mLocationClientHigh =  new AMapLocationClient(context);
		mLocationClientHigh.setLocationListener(aMapListenerHigh);
		mLocationOptionHigh = new AMapLocationClientOption();
		// GPS is preferred, the network timeout is 30000 ms, and fixes repeat every 20000 ms.
		mLocationOptionHigh.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationOptionHigh.setGpsFirst(true);
		mLocationOptionHigh.setHttpTimeOut(30000);
		mLocationOptionHigh.setInterval(20000);
		mLocationOptionHigh.setNeedAddress(true);
		mLocationOptionHigh.setOnceLocation(false);
		mLocationOptionHigh.setOnceLocationLatest(false);
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
		mLocationOptionHigh.setSensorEnable(true);
		mLocationOptionHigh.setWifiScan(true);
		mLocationOptionHigh.setLocationCacheEnable(true);
		//给定位客户端对象设置定位参数
		mLocationClientHigh.setLocationOption(mLocationOptionHigh);
	}

	private void initLocationGps() {
		ABLogUtil.i("initLocationGps");
		mLocationClientGps = new AMapLocationClient(context);
		mLocationClientGps.setLocationListener(aMapListenerGps);
		mLocationOptionGps = new AMapLocationClientOption();
		// Device_Sensors mode takes fixes from the device alone; the listener labels them "gps".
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

	private void initEvent() {
		ABLogUtil.i("initEvent");
		gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				try {
                    // Permission can be revoked at runtime, so it is checked on every callback
                    // before the status is read.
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
			public void onLocationChanged(AMapLocation aMapLocation) {
				ABLogUtil.i("aMapLocationGPS" + aMapLocation.toStr());
				// Fixes with a zero or negative longitude or latitude are dropped, as is every fix
				// while no listener is set.
				if (listener != null
						&& aMapLocation.getLongitude() > 0
						&& aMapLocation.getLatitude() > 0) {
					android.location.Location location = new android.location.Location("location_provider_other");
                    // AMap reports GCJ-02; the converted array holds longitude at index 0 and
                    // latitude at index 1.
                    double[] lngLat = CoordinateTranformer.transformFromGCJToWGS(aMapLocation.getLongitude(), aMapLocation.getLatitude());
                    location.setLatitude(lngLat[1]);
                    location.setLongitude(lngLat[0]);

                    TraceInfo ti = new TraceInfo(location);
                    // The time is recorded before the listener is called and feeds the
                    // high-accuracy gate below.
                    lastGpsUpdateTime = Calendar.getInstance().getTimeInMillis();
                    ti.setSatelliteNumber(satelliteNumber);
                    ti.setProvider("gps");
                    ti.setCityName(aMapLocation.getCity());
                    ti.setDistrict(aMapLocation.getDistrict());
                    ti.setTime(Calendar.getInstance().getTimeInMillis());
                    ti.setAddress(aMapLocation.getAddress());
					lastLocation = ti;
					ABLogUtil.i("tiGps"+ti.toString());
					listener.onLocationChanged(ti);
				}
			}
		};

        aMapListenerHigh = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                ABLogUtil.i("aMapLocationHigh"+aMapLocation.toStr());
                // An error code other than 0 calls startNetLocate, which does nothing while
                // netLocateEnable is set.
                if(aMapLocation.getErrorCode() != 0){
                    startNetLocate();
                }
                // Example: with satelliteNumber 0, the last GPS fix 600000 ms ago and no network
                // fix yet, the fix is forwarded and lastNetUpdateTime becomes now. The next fix,
                // 20000 ms later, fails the 500000 ms test, so at most one such fix passes per
                // 500000 ms.
                if (listener != null && satelliteNumber == 0
                        && (lastGpsUpdateTime == null || (Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > LOC_WAIT_MAXTIME))
                        && (lastNetUpdateTime == null || (Calendar.getInstance().getTimeInMillis() - lastNetUpdateTime > LOC_WAIT_MAXTIME))
						&& aMapLocation.getLongitude() > 0
                        && aMapLocation.getLatitude() > 0) {
                    android.location.Location location = new android.location.Location("location_provider_other");
                    double[] lngLat = CoordinateTranformer.transformFromGCJToWGS(aMapLocation.getLongitude(), aMapLocation.getLatitude());
                    location.setLatitude(lngLat[1]);
                    location.setLongitude(lngLat[0]);

                    TraceInfo ti = new TraceInfo(location);
                    lastNetUpdateTime = Calendar.getInstance().getTimeInMillis();
                    ti.setProvider("network");
                    ti.setTime(Calendar.getInstance().getTimeInMillis());
                    ti.setSatelliteNumber(satelliteNumber);
                    ti.setCityName(aMapLocation.getCity());
                    ti.setDistrict(aMapLocation.getDistrict());
                    ti.setAddress(aMapLocation.getAddress());
                    lastLocation = ti;
                    ABLogUtil.i("tiHigh"+ti.toString());
                    listener.onLocationChanged(ti);
                }

            }
        };
	}

	/**
	 * 根据卫星状态事件更新参与定位的卫星数量
	 * @param event
	 * @param gpsStatus
	 */
	private void updateGpsStatus(int event, GpsStatus gpsStatus) {

		// getGpsStatus can yield null; then the count is left unchanged.
		if (null == gpsStatus) {
			return;
		}

		// Once GPS stops no satellite is used in a fix; other events, such as started, leave
		// satelliteNumber unchanged.
		if (event == GpsStatus.GPS_EVENT_STOPPED) {
			satelliteNumber = 0;
		}
		// Example: 12 satellites reported, 7 of them used in the fix with SNR above 0, gives
		// satelliteNumber 7.
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
				|| event == GpsStatus.GPS_EVENT_FIRST_FIX) {
			// 获取卫星的最大数量
			int maxSatellites = gpsStatus.getMaxSatellites();

			gpsStatus.getSatellites();
			// 获取搜索卫星
			Iterator<GpsSatellite> iterator = gpsStatus.getSatellites()
					.iterator();

			// 清空卫星状态列表
			this.numSatelliteList.clear();

			int count = 0;

			// The count also caps the loop, which ends once more than maxSatellites have been
			// accepted.
			while (iterator.hasNext() && count <= maxSatellites) {
				GpsSatellite gpsSatellite = (GpsSatellite) iterator.next();
				if (gpsSatellite.usedInFix() &&  gpsSatellite.getSnr() > 0) {
					this.numSatelliteList.add(gpsSatellite);
					count++;
				}
			}


			satelliteNumber = this.numSatelliteList.size();

		}

	}

	@Override
	public void startTrace() {
		ABLogUtil.i("startTrace");
		// Without a listener nothing is started, since fixes would have nowhere to go.
		if (listener == null)
			return;

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// A manager built before the permission was granted, or stopped since, makes its clients
		// here.
		if (mLocationClientGps == null) {
			initEvent();
			initLocationGps();
		}
		if (mLocationClientHigh == null) {
			initLocationHigh();
		}
		lm.addGpsStatusListener(gpsStatusListener);

		// 启动gps
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		ABLogUtil.i("locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)"+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		ABLogUtil.i("SysUtils.isGPSEnable(context)"+SysUtils.isGPSEnable(context));
		// GPS starts only when the system provider and SysUtils.isGPSEnable both report enabled.
		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& SysUtils.isGPSEnable(context)) {

			startGpsLocate();
		}

		// 启动网络
		ABLogUtil.i("locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)"+locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		ABLogUtil.i("  SysUtils.isConntected(context)"+SysUtils.isConntected(context));
		// The high-accuracy client starts only when SysUtils.isConntected reports a connection.
		if (SysUtils.isConntected(context)) {

			startNetLocate();
		}

	}

	/**
	 * These start and stop methods lock on this, so calls from listeners, the handler and callers
	 * change each flag one at a time.
	 */
	private synchronized void startGpsLocate() {
		ABLogUtil.i("startGpsLocate");

		if (gpsLocateEnable) {
			return;
		}

		// 启动定位
		mLocationClientGps.startLocation();
		gpsLocateEnable = true;
	}

	private synchronized void stopGpsLocate() {
		ABLogUtil.i("stopGpsLocate");


		// Stopping does not check the flag, so it is also done when the client was never started.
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

		if (netLocateEnable) {
			return;
		}

		mLocationClientHigh.startLocation();
		netLocateEnable = true;
	}

	@Override
	public void stopTrace() {

		// The high-accuracy client is released, and startTrace makes a new one; the GPS client and
		// the status listener are only stopped.
		if (mLocationClientHigh != null) {
			mLocationClientHigh.stopLocation();
			mLocationClientHigh.unRegisterLocationListener(aMapListenerHigh);
			mLocationClientHigh.onDestroy();
		}
		mLocationClientHigh = null;
		netLocateEnable = false;
		// gpsLocateEnable ends false, so the next startGpsLocate starts the kept GPS client again.
		if (mLocationClientGps != null) {
			stopGpsLocate();
			lm.removeGpsStatusListener(gpsStatusListener);
		}

	}

	@Override
	public synchronized void verifyLocateEnabled(boolean verifyGpsTime, boolean verifyNetTime) {
		ABLogUtil.i("verifyLocateEnabled");

		// 启动gps
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS follows the provider setting: enabled and not running starts it, disabled and
		// running stops it.
		if (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!gpsLocateEnable) {//未监听GPS定位,直接启动
                ABLogUtil.i("startGpsLocate---1");
                startGpsLocate();
            } else if (verifyGpsTime//监听定位
                    && (lastGpsUpdateTime != null)//有上次的GPS数据
                    && (Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > GPS_LIMITTIME)) {//时间有问题
                ABLogUtil.i("startGpsLocate---2");
                startGpsLocate();
            }
        } else if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
                && gpsLocateEnable) {
            ABLogUtil.i("stopGpsLocate");
            stopGpsLocate();
        }

		// There is no stop branch for the network client; losing the connection leaves it running.
		if (SysUtils.isConntected(context)) {
            if (!netLocateEnable) {
                ABLogUtil.i("startNetLocate---1");
                startNetLocate();
            } else if (verifyNetTime && (lastNetUpdateTime != null)
                    && (Calendar.getInstance().getTimeInMillis() - lastNetUpdateTime > LOC_WAIT_MAXTIME)) {
                ABLogUtil.i("startNetLocate---2");
                startNetLocate();
            }
        }


	}

	@Override
	public void log() {

		ABLogUtil.i("listener:"+(listener!=null));
		ABLogUtil.i("gpsLocateEnable:"+gpsLocateEnable);
		ABLogUtil.i("netLocateEnable:"+netLocateEnable);
		Calendar calendar = Calendar.getInstance();
		if(lastGpsUpdateTime != null) {

			calendar.setTimeInMillis(lastGpsUpdateTime);
			ABLogUtil.i("lastGpsUpdateTime:" + calendar.getTime());
		}

		if(lastNetUpdateTime != null) {
			calendar.setTimeInMillis(lastNetUpdateTime);
			ABLogUtil.i("lastNetUpdateTime:" + calendar.getTime());
		}


	}
}
