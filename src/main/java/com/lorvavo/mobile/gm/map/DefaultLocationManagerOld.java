/*
 * Tracks the device position from three sources (Android GPS, Android network location and an AMap
 * client) and forwards fixes as TraceInfo objects to a single TraceListener. GPS fixes are
 * forwarded whenever their coordinates are positive. Network and AMap fixes are forwarded only
 * while no satellites are counted and the other sources have been quiet for several minutes, and
 * each forwarded fix becomes lastLocation. startTrace needs setTraceListener to have run first; it
 * starts a tickTimer thread that every 2 s may re-emit lastLocation and posts a message that makes
 * the handler call verifyLocateEnabled, which starts, restarts or stops each source by provider
 * state. stopTrace unregisters the sources and stops the timer.
 */
package com.lorvavo.mobile.gm.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Android 默认定位事件,包括 Gps&网络定位
 * 
 */
public class DefaultLocationManagerOld implements TraceLocationManager {
	private Context context;
	private LocationManager lm;
	private Handler handler;
	/**
	 * 定位事件
	 */
	private TraceListener listener;
	/**
	 * 上次GPS定位时间
	 */
	private Long lastGpsUpdateTime;
	/**
	 * 上次网络定位时间
	 */
	private Long lastNetUpdateTime;
	/**
	 * 上次高德定位时间
	 */
	private Long lastOtherUpdateTime;
	/**
	 * 卫星数(有该数值才表示GPS启用)
	 */
	private int satelliteNumber;
	private GpsStatus.Listener gpsStatusListener;
	private LocationListener gpsLocationListener;
	private LocationListener netLocationListener;
	/**
	 * Polling thread created by initTimer; it is null before startTrace and after stopTrace, and
	 * the handler ignores verify messages while it is null.
	 */
	private tickTimer timer;
	/**
	 * These limits are in milliseconds, compared against Calendar time differences: GPS_LIMITTIME
	 * and LOC_RECEIVE_TIME are 5 minutes, LOC_WAIT_MAXTIME is 500 s (about 8.3 minutes).
	 */
	private static final int GPS_LIMITTIME = 5 * 60 * 1000;
	private static final int LOC_WAIT_MAXTIME = 500000;
	private static final int LOC_RECEIVE_TIME = 300000;
	private static final long MAX_OUTLIMITTIME = 5 * 60 * 1000;
	/**
	 * Created by startNetLocate and destroyed and set to null by stopNetLocate and stopTrace.
	 */
	private AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;
	/**
	 * One listener instance is reused for every AMap client, so unregistering always targets the
	 * same object.
	 */
	private AMapListener aMapListener = new AMapListener();
	/** 上次定位信息 **/
	private TraceInfo lastLocation;
	/**
	 * 网络定位网络
	 */
	private boolean netLocateEnable = false;
	/**
	 * GPS定位网络
	 */
	private boolean gpsLocateEnable = false;
	/**
	 * GPS打开 卫星数
	 */
	private List<GpsSatellite> numSatelliteList = new ArrayList<GpsSatellite>();

	public DefaultLocationManagerOld(Context context) {
		this.context = context;
		lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// new Handler() binds to the Looper of the thread running this constructor, so
		// timer-triggered checks run on that thread rather than the timer thread; a thread without
		// a Looper makes it throw.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MSG_WHAT_VERIFYLOCATE:
					// With both flags false, only provider on/off changes and a missing or stalled
					// timer are acted on; restarts for stale fixes need isGps or isNet.
					if (timer != null)
						verifyLocateEnabled(false, false);
					break;
				}
			};
		};
		// The listener objects are built once and reused by every start and stop call, so
		// removeUpdates and removeGpsStatusListener match what was registered.
		initEvent();
		initLocation();
	}

	/**
	 * 设置定位事件
	 */
	@Override
	public void setTraceListener(TraceListener traceListener) {
		this.listener = traceListener;
	}

	/*
	 * GPS事件句柄 网络事件句柄
	 */
	private void initEvent() {
		// GPS状态事件
		gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				try {
					// 获取当前状态
					GpsStatus gpsStatus = lm.getGpsStatus(null); // 取当前状态
					updateGpsStatus(event, gpsStatus);
				} catch (Throwable e) {
					LogService.log(e);
				}
			}
		};
		// GPS位置更新事件
		gpsLocationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {
				// Losing the GPS provider clears the satellite count, which reopens the network
				// and AMap paths and the timer fallback, and emits a fix with zero coordinates.
				satelliteNumber = 0;
				TraceInfo traceInfo = new TraceInfo(new Location(provider));
				traceInfo.setSatelliteNumber(satelliteNumber);
				lastLocation = traceInfo;
				ABLogUtil.i("onLocationChanged--2");
				listener.onLocationChanged(traceInfo);
			}

			@Override
			public void onLocationChanged(Location location) {
				if (listener != null) {
					try {
						// Both coordinates must be positive, so (0,0) fixes and any southern or
						// western position are not forwarded.
						if (location.getLatitude() > 0
								&& location.getLongitude() > 0) {
							TraceInfo traceInfo = new TraceInfo(location);
							// This timestamp holds back network fixes for LOC_RECEIVE_TIME and
							// AMap fixes for LOC_WAIT_MAXTIME.
							lastGpsUpdateTime = Calendar.getInstance()
									.getTimeInMillis();
							traceInfo.setSatelliteNumber(satelliteNumber);
							traceInfo.setProvider(LocationManager.GPS_PROVIDER);//Gps
							// Reverse geocoding runs synchronously in this callback; the list
							// holds admin area then sub-admin area, or is empty.
							List<String> mar = getCity(location);
							if (mar != null && mar.size() > 0) {
								traceInfo.setCityName(mar.get(0));
								traceInfo.setDistrict(mar.get(1));
							}
							lastLocation = traceInfo;
							listener.onLocationChanged(traceInfo);
						}
					} catch (Throwable e) {
						LogService.log(e);
					}
				}
			}
		};
		// 非GPS位置更新事件
		netLocationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				// Passes only with no satellites in use and no GPS or AMap fix within 5 minutes;
				// e.g. a GPS fix 4 minutes ago (240000 ms, not above 300000) blocks this fix.
				if (listener != null && satelliteNumber == 0
						&& (lastGpsUpdateTime == null || Calendar
								.getInstance().getTimeInMillis()
								- lastGpsUpdateTime > LOC_RECEIVE_TIME)
						&& (lastOtherUpdateTime == null || Calendar
								.getInstance().getTimeInMillis()
								- lastOtherUpdateTime > LOC_RECEIVE_TIME)) {
					if (location.getLatitude() > 0
							&& location.getLongitude() > 0) {
						TraceInfo traceInfo = new TraceInfo(location);
						lastNetUpdateTime = Calendar.getInstance()
								.getTimeInMillis();
						traceInfo.setProvider(LocationManager.NETWORK_PROVIDER);
						List<String> mar = getCity(location);
						if (null != mar && mar.size() > 0) {
							traceInfo.setCityName(mar.get(0));
							traceInfo.setDistrict(mar.get(1));
						}
						// Unlike the GPS path, the time is overwritten with the current clock and
						// no satellite count is set.
						traceInfo.setTime(Calendar.getInstance().getTimeInMillis());
						lastLocation = traceInfo;
						listener.onLocationChanged(traceInfo);
					}
				}
			}
		};
	}

	private void updateGpsStatus(int event, GpsStatus status) {
		if (status != null && (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
				|| event == GpsStatus.GPS_EVENT_FIRST_FIX)) {
			// Accepts satellites that are used in the fix and have a positive signal-to-noise
			// ratio; scanning ends when the iterator runs out or count passes maxSatellites.
			int maxSatellites = status.getMaxSatellites();
			Iterator<GpsSatellite> it = status.getSatellites().iterator();
			// The list is rebuilt per qualifying event, so satelliteNumber reflects only the
			// latest snapshot; other event types leave it untouched.
			numSatelliteList.clear();
			int count = 0;
			while (it.hasNext() && count <= maxSatellites) {
				GpsSatellite s = it.next();
				if (s.usedInFix() && s.getSnr() > 0) {
					numSatelliteList.add(s);
					count++;
				}
			}
			satelliteNumber = numSatelliteList.size();
		}
	}

	/**
	 * 地址解析
	 */
	@SuppressWarnings("deprecation")
	public List<String> getCity(Location location) {
		Geocoder gc = new Geocoder(context);
		List<String> mar = new ArrayList<String>();
		try {
			// Up to two addresses are requested but only the first is read; an IOException is
			// printed and leaves the list empty, and either entry may be null when the address
			// lacks that field.
			List<Address> alist = gc.getFromLocation(location
					.getLatitude(), location.getLongitude(), 2);
			if (alist != null && alist.size() > 0) {
				Address add = alist.get(0);
				String areaName = add.getAdminArea();
				String sub = add.getSubAdminArea();
				mar.add(areaName);
				mar.add(sub);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mar;
	}

	/**
	 * 开始倒计时...
	 */
	@Override
	public void startTrace() {
		// Without a listener nothing starts, so setTraceListener must be called first.
		if (listener != null) {
			initTimer();

			lm.addGpsStatusListener(gpsStatusListener);
			// A local LocationManager shadows the field for the two provider checks below.
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// A source starts here only if its provider is enabled and the matching SysUtils check
			// passes; otherwise verifyLocateEnabled may start it on a later tick.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& SysUtils.isGPSEnable(context)) {
				startGpsLocate();
			}
			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& SysUtils.isConntected(context)) {
				startNetLocate();
			}
		}
	}

	private synchronized void initTimer() {
		// The previous polling thread is told to stop before a new one is started.
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		timer = new tickTimer();
		timer.start();
	}

	/**
	 * 开启GPS定位
	 */
	private synchronized void startGpsLocate() {
		// Restarting unregisters first; updates are requested with a 500 ms minimum interval and a
		// 2 m minimum distance.
		if (gpsLocateEnable)
			stopGpsLocate();

		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 2,
				gpsLocationListener);
		lm.addGpsStatusListener(gpsStatusListener);
		gpsLocateEnable = true;
	}

	/**
	 * 停用GPS定位
	 */
	private synchronized void stopGpsLocate() {
		lm.removeUpdates(gpsLocationListener);
		lm.removeGpsStatusListener(gpsStatusListener);
		gpsLocateEnable = false;
	}

	private synchronized void stopNetLocate() {
		// The AMap client is destroyed outright, so the next startNetLocate builds a new one.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.unRegisterLocationListener(aMapListener);
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
		lm.removeUpdates(netLocationListener);
		netLocateEnable = false;
	}

	private synchronized void startNetLocate() {
		if (netLocateEnable)
			stopNetLocate();
		/**
		 * 网络定位
		 */
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
				netLocationListener);
		/**
		 * 高德定位
		 */
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(context);
		} else {
			mLocationClient.stopLocation();
			mLocationClient.unRegisterLocationListener(aMapListener);
		}
		mLocationClient.setLocationListener(aMapListener);
		mLocationOption = new AMapLocationClientOption();
		// High-accuracy mode, with a fresh option object on every start.
		mLocationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
		netLocateEnable = true;
	}

	/**
	 * 停止定位,不再关心任何定位事件(这里的定位将有别于用户手动打开GPS的定位)
	 */
	@Override
	public void stopTrace() {
		// gpsLocateEnable and netLocateEnable keep their values here, so a later startGpsLocate or
		// startNetLocate runs its stop step first.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.unRegisterLocationListener(aMapListener);
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		lm.removeGpsStatusListener(gpsStatusListener);
		lm.removeUpdates(gpsLocationListener);
		lm.removeUpdates(netLocationListener);
	}

	/**
	 * 检查定位设备是否可用,不可用将重新启用定位
	 * 
	 * @param isGps
	 * @param isNet
	 */
	@Override
	public synchronized void verifyLocateEnabled(boolean isGps,
			boolean isNet) {
		// The timer is replaced when it is missing or its loop has not run for over 10 s.
		if (timer == null || timer.isOvertime())
			initTimer();// 启用倒计时
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (!gpsLocateEnable) {
				startGpsLocate();
			} else {
				// With isGps, a GPS source silent for over 5 minutes is re-registered; e.g. a last
				// fix 6 minutes ago gives 360000 > 300000.
				if (isGps && lastGpsUpdateTime != null
						&& Calendar.getInstance().getTimeInMillis()
								- lastGpsUpdateTime > GPS_LIMITTIME)
					startGpsLocate();
			}
		} else {
			if (gpsLocateEnable && !manager.isProviderEnabled("gps"))
				stopGpsLocate();
		}

		// The network side also needs the SysUtils.isConntected check; losing either condition
		// stops it.
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& SysUtils.isConntected(context)) {
			if (!netLocateEnable)
				startNetLocate();
			else {
				// The staleness threshold here is LOC_WAIT_MAXTIME, 500000 ms, not the 5 minutes
				// used for GPS.
				if (isNet && lastNetUpdateTime != null
						&& Calendar.getInstance().getTimeInMillis()
								- lastNetUpdateTime > LOC_WAIT_MAXTIME)
					startNetLocate();

			}
		} else {
			if (netLocateEnable
					&& (!manager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !SysUtils
							.isConntected(context))) {
				stopNetLocate();
			}
		}
	}

	/**
	 * 定位日志
	 */
	@Override
	public void log() {
		// Logs the state flags and, for each source that has produced a fix, its last fix time.
		LogService.log("listener:" + (listener != null));
		LogService.log("gpsLocateEnable:" + gpsLocateEnable);
		LogService.log("netLocateEnable:" + netLocateEnable);

		Calendar calendar = Calendar.getInstance();
		if (lastGpsUpdateTime != null) {
			calendar.setTimeInMillis(lastGpsUpdateTime);
			LogService.log("lastGpsUpdateTime:" + calendar.getTime());
		}
		if (lastNetUpdateTime != null) {
			calendar.setTimeInMillis(lastNetUpdateTime);
			LogService.log("lastNetUpdateTime:" + calendar.getTime());
		}
		if (lastOtherUpdateTime != null) {
			calendar.setTimeInMillis(lastOtherUpdateTime);
			LogService.log("lastOtherUpdateTime:" + calendar.getTime());
		}
	}

	/**
	 * 倒计时,用于定时检查定位情况
	 * 
	 */
	class tickTimer implements Runnable {
		private Thread thread;
		private Long lastRunTime;
		/**
		 * The loop checks signal at the top of each iteration, so stop takes effect after the
		 * current pass.
		 */
		private boolean signal = false;

		public void start() {
			stop();
			signal = true;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * True when the loop has not stamped lastRunTime for over 10 s; false before its first
		 * pass.
		 */
		public boolean isOvertime() {
			if (lastRunTime != null
					&& Calendar.getInstance().getTimeInMillis() - lastRunTime > 10000L) {
				return true;
			}
			return false;
		}

		public void stop() {
			if (thread != null) {
				signal = false;
				// The interrupt only cuts the 2 s sleep short, and that catch clears the interrupt
				// flag; the loop ends because signal is false.
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			while (signal && !Thread.currentThread().isInterrupted()) {
				try {
					// The fallback fires only with no satellites and no fix from any of the three
					// sources for over 5 minutes; since it updates no timestamp, it repeats every
					// 2 s tick until a fresh fix arrives.
					if (listener != null
							&& satelliteNumber == 0
							&& (lastGpsUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastGpsUpdateTime > LOC_RECEIVE_TIME)
							&& (lastNetUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastNetUpdateTime > LOC_RECEIVE_TIME)
							&& (lastOtherUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastOtherUpdateTime > LOC_RECEIVE_TIME)) {
						try {
							produceLastLocation();
						} catch (Exception e) {
						}
					}
					// Stamped before posting; isOvertime reads this value.
					lastRunTime = Calendar.getInstance().getTimeInMillis();
					// verifyLocateEnabled then runs on the handler's thread, not on this one.
					handler.sendEmptyMessage(Constants.MSG_WHAT_VERIFYLOCATE);
				} catch (Exception e) {
					LogService.log(e);
					e.printStackTrace();
				} finally {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取上次位置信息作为取得卫星成功的定位信息
	 */
	public void produceLastLocation() {
		// Forces the satellite count to 0 and retags and re-sends the same lastLocation object;
		// with no earlier fix a TraceInfo built from four zeros is sent.
		satelliteNumber = 0;
		if (lastLocation == null) {
			lastLocation = new TraceInfo(0, 0, 0, 0);
		} else {
			lastLocation.setSatelliteNumber(satelliteNumber);
		}
		lastLocation.setProvider("location_provider_last");
		if (listener != null) {
			ABLogUtil.i("onLocationChanged--1");
			listener.onLocationChanged(lastLocation);
		}

	}

	private void initLocation() {
	}

	class AMapListener implements AMapLocationListener{
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// Passes only with no satellites and no GPS or Android network fix within
			// LOC_WAIT_MAXTIME; e.g. a network fix 2 minutes ago (120000 ms) blocks it.
			if (listener != null && satelliteNumber == 0
					&& (lastGpsUpdateTime == null || Calendar
							.getInstance().getTimeInMillis()
							- lastGpsUpdateTime > LOC_WAIT_MAXTIME)
					&& (lastNetUpdateTime == null || Calendar
							.getInstance().getTimeInMillis()
							- lastNetUpdateTime > LOC_WAIT_MAXTIME)) {
				if (amapLocation.getLongitude() > 0
						&& amapLocation.getLatitude() > 0) {
					Location lo=new Location("location_provider_other");
					// transformFromGCJToWGS takes longitude first and returns [lng, lat], hence
					// point[1] for latitude.
					double point[]=CoordinateTranformer.transformFromGCJToWGS(amapLocation.getLongitude(), amapLocation.getLatitude());
					lo.setLatitude(point[1]);
					lo.setLongitude(point[0]);
					TraceInfo traceInfo = new TraceInfo(lo);
					lastOtherUpdateTime = Calendar.getInstance()
							.getTimeInMillis();
					// City, district and address come from the AMap result, so this path makes no
					// Geocoder call.
					traceInfo.setCityName(amapLocation.getCity());
					traceInfo.setProvider("location_provider_other");
					traceInfo.setDistrict(amapLocation.getDistrict());
					traceInfo.setTime(Calendar.getInstance().getTimeInMillis());
					traceInfo.setAddress(amapLocation.getAddress());
					lastLocation = traceInfo;
					ABLogUtil.i("onLocationChanged--4"
							+ amapLocation.getAddress()
					);
					listener.onLocationChanged(traceInfo);
				}
			}
		}
	}
}
