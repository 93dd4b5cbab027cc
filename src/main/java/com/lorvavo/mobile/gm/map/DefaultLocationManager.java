/*
 * Merges three position sources into one stream of TraceInfo for a single TraceListener: Android
 * GPS updates, Android network updates, and an AMap high-accuracy client whose points are
 * converted from GCJ to WGS. GPS fixes with positive coordinates are forwarded as they arrive,
 * while network and AMap fixes pass only while no satellite is counted and the other sources have
 * been quiet for a set time. startTrace needs a listener set first. It starts a background tick
 * thread that every 2 seconds may resend the last location and posts a message to the handler,
 * which calls verifyLocateEnabled to start or stop providers as they are switched on or off.
 * stopTrace tears down the AMap client, the tick thread and the Android listeners.
 */
package com.lorvavo.mobile.gm.map;

import android.content.Context;
import android.content.pm.PackageManager;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 获取GPS定位信息
 */
public class DefaultLocationManager implements TraceLocationManager {
	/**
	 * 300000 ms, compared with all three last-update times together and only while satelliteNumber
	 * is 0.
	 */
	private static final int LOC_RECEIVE_TIME = 1000 * 60 * 5; // 超过该时间未收到任何定位，推送最后位置
	/**
	 * 500000 ms (about 8.3 minutes); the AMap callback needs both GPS and network to be older than
	 * this, and a forced network restart in verifyLocateEnabled uses the same limit.
	 */
	private static final int LOC_WAIT_MAXTIME = 500000;//网络定位及高德定位的等待时间
	/**
	 * 300000 ms; network fixes are dropped unless both GPS and AMap updates are older than this,
	 * and a forced GPS restart uses it as well.
	 */
	private static final int GPS_LIMITTIME = 1000 * 60 * 5; //GPS定位超时时间
	private static final long MAX_OUTLIMITTIME=300*1000;
	/**
	 * Set by updateGpsStatus and reset to 0 by produceLastLocation and onProviderDisabled; any
	 * value above zero blocks network and AMap fixes and stops the tick thread from resending.
	 */
	private int satelliteNumber;//卫星个数
	private Context context;
	private LocationManager lm;//管理定位的对象
	/**
	 * Cleared and refilled on every satellite event, so its size is the count for the latest event
	 * only.
	 */
	private List<GpsSatellite> numSatelliteList = new ArrayList();
	private TraceListener listener;//定位监听接口
	private GpsStatus.Listener gpsStatusListener; //卫星状态监听
	private LocationListener gpsLocationListener;//GPS位置监听
	private LocationListener netLocationListener;//网络定位的位置监听
	/**
	 * These three stay null until their source delivers a fix, and every check below treats null
	 * as older than any limit.
	 */
	private Long lastGpsUpdateTime;//最近Gps定位时间
	private Long lastNetUpdateTime;//最后一次网络定位时间
	private Long lastOtherUpdateTime;//最后高德定位时间

	/**
	 * Last point sent to the listener by any source; produceLastLocation resends this same object.
	 */
	private TraceInfo lastLocation;//最后位置的信息
	private AMapLocationClient mLocationClientHigh = null;
	private AMapLocationClient mLocationClientGps = null;

	public AMapLocationClientOption mLocationOptionHigh = null;
	public AMapLocationClientOption mLocationOptionGps = null;
	/**
	 * Built with the no-argument Handler in the constructor, so it runs on the constructing
	 * thread's Looper; this is how tick-thread messages get back to that thread.
	 */
	private Handler handler;
	/**
	 * One instance is used for every AMap client, so it can be unregistered with the same
	 * reference it was registered with.
	 */
	private AMapListener aMapListener=new AMapListener() ;
	/**
	 * True while that source's updates are requested; the start methods call stop first when it is
	 * set, so a restart does not register twice.
	 */
	private boolean netLocateEnable = false;//网络定位使能
	private boolean gpsLocateEnable = false;

	/**
	 * 构造初始化
	 * @param context
     */
	public DefaultLocationManager(Context context) {
		this.context = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		initLocationGps();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// MSG_WHAT_VERIFYLOCATE is the message the tick thread sends every pass; each one
				// triggers a provider check without forcing restarts.
				if (msg.what == Constants.MSG_WHAT_VERIFYLOCATE) {

					verifyLocateEnabled(false, false);// 检查GPS或者网络定位
				}
			}
		};
		// The listeners must exist before startTrace registers them.
		initEvent();
	}

	private void  initLocationGps(){
		//初始化GPS Client
		mLocationClientGps = new AMapLocationClient(context);
		//初始化定位参数
		mLocationOptionGps = new AMapLocationClientOption();
		//设置定位模式为仅设备模式
		mLocationOptionGps.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
		//设置定位间隔,单位毫秒
		mLocationOptionGps.setInterval(20000);
		//设置是否需要显示地址信息
		mLocationOptionGps.setNeedAddress(true);
		//设置是否单次定位
		mLocationOptionGps.setOnceLocation(false);
		//设置是否开启传感器
		mLocationOptionGps.setSensorEnable(true);
		//设置是否开启定位缓存机制
		mLocationOptionGps.setLocationCacheEnable(true);
		//给定位客户端对象设置定位参数
		mLocationClientGps.setLocationOption(mLocationOptionGps);
	}


	/**
	 * 设置定位监控接口
	 * @param listener
     */
	@Override
	public void setTraceListener(TraceListener listener) {
		this.listener = listener;
	}

	/**
	 * Resends the last known point, or a 0,0 point if none exists yet, with satellite count 0 and
	 * provider "location_provider_last" so the receiver can tell it from a fresh fix. Because
	 * lastLocation is changed in place, the object the listener received earlier is changed too.
	 */
	public void produceLastLocation() {
		satelliteNumber = 0;
		if (lastLocation == null)
			lastLocation = new TraceInfo(0, 0, 0.0F, satelliteNumber);//经纬度，数据
		else
			lastLocation.setSatelliteNumber(satelliteNumber);
		lastLocation.setProvider("location_provider_last");
		if (listener != null) {
			ABLogUtil.i("onLocationChanged--1");
			listener.onLocationChanged(lastLocation);
		}

	}

	/**
	 * Replaces any running tick thread; verifyLocateEnabled calls this when the current thread is
	 * overdue.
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
	 * 定时检测的计时器
	 *
	 */
	class tickTimer implements Runnable {
		/**
		 * Set by start, cleared by stop; together with the interrupt it ends the loop.
		 */
		private boolean signal;
		private Thread thread;
		/**
		 * Null until the first pass completes; isOvertime measures from it.
		 */
		private Long lastRunTime;

		public tickTimer() {
			signal = false;
		}

		public void start() {
			// Stopping first means a second start does not leave the old thread looping.
			stop();
			signal = true;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * With passes about 2 s apart, a gap over 10 s means no pass has completed for several
		 * cycles. Returns false before the first pass.
		 */
		public boolean isOvertime() {
			if (lastRunTime != null) {
				if (Calendar.getInstance().getTimeInMillis() - lastRunTime > 10000L) {
					return true;
				}
			}
			return false;
		}

		public void stop() {
			// Only acts once a thread exists; the interrupt also cuts short the 2 s sleep.
			if (thread != null) {
				signal = false;
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			// Thread.sleep clears the interrupt flag when it throws, so after an interrupted sleep
			// it is the signal flag that ends the loop.
			while (signal && !Thread.currentThread().isInterrupted()) {
				try {
					if (listener != null) {
						// All three sources must be null or silent for over 5 minutes. Example:
						// GPS 6 min ago, network never, AMap 4 min ago fails on AMap, and nothing
						// is resent.
						if (satelliteNumber == 0) {
							if ((lastGpsUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastGpsUpdateTime > LOC_RECEIVE_TIME)
									&& (lastNetUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastNetUpdateTime > LOC_RECEIVE_TIME)
									&& (lastOtherUpdateTime == null || Calendar
									.getInstance().getTimeInMillis()
									- lastOtherUpdateTime >LOC_RECEIVE_TIME)) {
								try {
									produceLastLocation();
								} catch (Exception ex) {
								}
							}
						}
					}
					// Recorded before posting, so the isOvertime check in verifyLocateEnabled sees
					// this pass as recent.
					lastRunTime = Calendar.getInstance()
							.getTimeInMillis();
					// Provider checks run on the handler's thread, not on this one.
					handler.sendEmptyMessage(Constants.MSG_WHAT_VERIFYLOCATE);
				} catch (Exception ex) {
					LogService.log(ex);
					ex.printStackTrace();
				} finally {
					try {
						// Sleeping in finally keeps the 2 s spacing even after an exception.
						Thread.sleep(2000);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
	}

	private tickTimer timer; //定时检测的计时器

	/**
	 * Builds the three Android listeners once; the start and stop methods register and remove
	 * these same instances.
	 */
	private void initEvent() {
		gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				try {
					if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					// Passing null makes getGpsStatus allocate a new GpsStatus on every event.
					GpsStatus gpsStatus = lm.getGpsStatus(null);

					updateGpsStatus(event, gpsStatus);
				} catch (Throwable ex) {
					LogService.log(ex);
				}
			}
		};

		gpsLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (listener != null) {
					try {
						// Fixes with a latitude or longitude of zero or below are dropped, so only
						// points north of the equator and east of Greenwich pass.
						if (location.getLatitude() > 0
								&& location.getLongitude() > 0) {
							TraceInfo info = new TraceInfo(location);
							// Each accepted GPS fix updates this time, which then holds back
							// network fixes for GPS_LIMITTIME and AMap fixes for LOC_WAIT_MAXTIME.
							lastGpsUpdateTime = Calendar.getInstance()
									.getTimeInMillis();
							info.setSatelliteNumber(satelliteNumber);
							info.setProvider(LocationManager.GPS_PROVIDER);
							// getCity returns either an empty list or exactly two entries (admin
							// area, then sub-admin area), so a non-empty list always has index 1.
							List<String> listCity = getCity(location);
							if (listCity != null && listCity.size() > 0) {
								info.setCityName(listCity.get(0));
								info.setDistrict(listCity.get(1));
							}
							lastLocation = info;
							listener.onLocationChanged(info);
						}
					} catch (Throwable ex) {
						LogService.log(ex);
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				// A disabled GPS provider clears the satellite count and sends an empty Location
				// for that provider, which reaches the listener with zero coordinates.
				satelliteNumber = 0;
				TraceInfo info = new TraceInfo(new Location(provider));
				info.setSatelliteNumber(satelliteNumber);
				lastLocation = info;
				ABLogUtil.i("onLocationChanged--2");
				listener.onLocationChanged(info);
			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status,
										Bundle extras) {

			}
		};

		netLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Example: with no satellites counted, a GPS fix 3 min ago blocks this; one 6 min
				// ago lets it through if AMap is also over 5 min old or never seen.
				if (listener != null && satelliteNumber == 0) {
					if (lastGpsUpdateTime == null
							|| Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > GPS_LIMITTIME) {
						if (lastOtherUpdateTime == null
								|| Calendar.getInstance().getTimeInMillis() - lastOtherUpdateTime > GPS_LIMITTIME) {
							if (location.getLatitude() > 0
									&& location.getLongitude() > 0) {
								TraceInfo info = new TraceInfo(location);
								lastNetUpdateTime = Calendar.getInstance().getTimeInMillis();
								info.setProvider(LocationManager.NETWORK_PROVIDER);
								List<String> listCity = getCity(location);
								if (listCity != null && listCity.size() > 0) {
									info.setCityName(listCity.get(0));
									info.setDistrict(listCity.get(1));
								}
								// The time is replaced with the arrival time rather than the fix's
								// own time.
								info.setTime(Calendar.getInstance().getTimeInMillis());
								lastLocation = info;
								listener.onLocationChanged(info);
							}
						}
					}
				}
			}

			@Override
			public void onProviderDisabled(String arg0) {

			}

			@Override
			public void onProviderEnabled(String arg0) {

			}

			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

			}
		};
	}



	/**
	 * Counts satellites that are used in the fix and have a positive signal-to-noise ratio, on
	 * satellite-status and first-fix events; STARTED and STOPPED events and a null status leave
	 * the count unchanged.
	 */
	private void updateGpsStatus(int event, GpsStatus status) {
		if (status == null || event == GpsStatus.GPS_EVENT_STARTED) {
			return;
		}

		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
			// 获取最大卫星个数
			int maxSatellites = status.getMaxSatellites();
			status.getSatellites();

			// 创建一个迭代器遍历所有卫星
			Iterator<GpsSatellite> iters = status.getSatellites().iterator();
			numSatelliteList.clear();
			int count = 0;
			// count grows only for accepted satellites, and the loop stops once more than
			// maxSatellites have been accepted.
			while (iters.hasNext() && count <= maxSatellites) {
				GpsSatellite gpsSatellite = iters.next();
				if (gpsSatellite.usedInFix() && gpsSatellite.getSnr() > 0) {
					numSatelliteList.add(gpsSatellite);

					count++;

				}
			}
			satelliteNumber = numSatelliteList.size();
		}

	}

	/**
	 * Reverse-geocodes with Android's Geocoder, a blocking network lookup. On an I/O error or an
	 * empty result the list is empty; otherwise it holds the first address's admin area and
	 * sub-admin area, either of which may be null.
	 */
	public List<String> getCity(Location location) {
		Geocoder gc = new Geocoder(context);
		List<Address> result;
		List<String> listCity = new ArrayList<String>();
		try {
			// Up to two results are requested, but only the first is read.
			result = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
			if (result != null && result.size() > 0) {
				Address add = result.get(0);
				listCity.add(add.getAdminArea());
				String city = add.getSubAdminArea();
				listCity.add(city);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return listCity;
	}

	/**
	 * 启动定位
	 */
	@Override
	public void startTrace() {
		// Nothing starts without a listener. The tick thread starts before the permission check,
		// so if fine-location permission is missing only the tick thread runs, and its
		// verifyLocateEnabled passes keep retrying the providers.
		if (listener != null) {
			initTimer();
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			lm.addGpsStatusListener(gpsStatusListener);
			LocationManager loc = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// GPS also needs SysUtils.isGPSEnable here and network needs a connection; later ticks
			// check GPS with the provider state only.
			if (loc.isProviderEnabled(LocationManager.GPS_PROVIDER) && SysUtils.isGPSEnable(context)) {

				startGpsLocate();
			}
			if (loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& SysUtils.isConntected(context)) {
				startNetLocate();
			}
		}
	}

	private synchronized void startGpsLocate() {
		if (gpsLocateEnable) {
			stopGpsLocate();
		}
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Requests GPS updates no more often than every 5000 ms and only after 2 m of movement.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 2, gpsLocationListener);
		lm.addGpsStatusListener(gpsStatusListener);
		gpsLocateEnable = true;
	}

	private synchronized void stopGpsLocate() {
		// Removes both the location updates and the satellite-status listener, so the satellite
		// count stops changing until GPS starts again.
		lm.removeUpdates(gpsLocationListener);
		lm.removeGpsStatusListener(gpsStatusListener);
		gpsLocateEnable = false;
	}

	private synchronized void stopNetLocate() {
		// The client is destroyed and set to null, so the next startNetLocate builds a new one.
		if (null != mLocationClientHigh) {
			mLocationClientHigh.stopLocation();
			mLocationClientHigh.unRegisterLocationListener(aMapListener);
			mLocationClientHigh.onDestroy();
		}
		mLocationClientHigh = null;
		lm.removeUpdates(netLocationListener);
		netLocateEnable = false;
	}

	private synchronized void startNetLocate() {
		if (netLocateEnable) {
			stopNetLocate();
		}
		// Either fine or coarse permission is enough for network updates.
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Android network updates at a 1000 ms minimum interval with no minimum distance; these
		// and the AMap client each feed the listener under their own gating.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,netLocationListener);
		//初始化AMapLocationClient高精度，这个使用高德定位
		if (null == mLocationClientHigh) {
			mLocationClientHigh = new AMapLocationClient(context);
		} else {
			mLocationClientHigh.stopLocation();
			mLocationClientHigh.unRegisterLocationListener(aMapListener);
		}
		//设置定位回调监听
		mLocationClientHigh.setLocationListener(aMapListener);
		//初始化AMapLocationClientOption对象
		mLocationOptionHigh = new AMapLocationClientOption();
		//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
		mLocationOptionHigh.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置是否gps优先
		mLocationOptionHigh.setGpsFirst(true);
		//设置网络请求超时时间
		mLocationOptionHigh.setHttpTimeOut(1000 * 30);
		//设置定位间隔,单位毫秒
		mLocationOptionHigh.setInterval(20000);
		//设置是否需要显示地址信息
		mLocationOptionHigh.setNeedAddress(true);
		//设置是否单次定位
		mLocationOptionHigh.setOnceLocation(false);
		//设置单次定位是否取最新结果
		mLocationOptionHigh.setOnceLocationLatest(false);
		//设置使用http协议
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
		//设置是否开启传感器
		mLocationOptionHigh.setSensorEnable(true);
		//设置是否开启Wifi扫描
		mLocationOptionHigh.setWifiScan(true);
		//设置是否开启定位缓存机制
		mLocationOptionHigh.setLocationCacheEnable(true);
		mLocationClientHigh.setLocationOption(mLocationOptionHigh);
		//启动
		mLocationClientHigh.startLocation();
		// Marks both the Android network updates and the AMap client as running; stopNetLocate
		// undoes both.
		netLocateEnable = true;
	}

	/**
	 * 停止定位
	 */
	@Override
	public void stopTrace() {
		// The enable flags are not cleared here, so a later startGpsLocate or startNetLocate first
		// runs its stop method before registering again.
		if (null != mLocationClientHigh) {
			mLocationClientHigh.stopLocation();
			mLocationClientHigh.unRegisterLocationListener(aMapListener);
			mLocationClientHigh.onDestroy();
		}
		mLocationClientHigh = null;
		// Stopping the tick thread also ends the handler messages that drive verifyLocateEnabled.
		if (timer != null) {
			timer.stop();
			timer = null;
		}

		lm.removeGpsStatusListener(gpsStatusListener);
		lm.removeUpdates(gpsLocationListener);
		lm.removeUpdates(netLocationListener);
	}

	@Override
	public synchronized void verifyLocateEnabled(boolean gpsForce,
			boolean netForce) {
		// A tick thread whose last pass is more than 10 s old is replaced.
		if (timer != null && timer.isOvertime()) {
			initTimer();
		}
		LocationManager loc = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS starts if the provider is on and not running. With gpsForce it also restarts when
		// the last GPS fix is over 5 minutes old, and a null time never forces. If the provider is
		// off, GPS stops. The tick thread passes false for both flags, so its calls only start or
		// stop.
		if (loc.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (gpsLocateEnable == false) {
				startGpsLocate();
			} else if (gpsForce
					&& lastGpsUpdateTime != null
					&& Calendar.getInstance().getTimeInMillis()
							- lastGpsUpdateTime > GPS_LIMITTIME) {
				startGpsLocate();
			}
		} else if (loc.isProviderEnabled(LocationManager.GPS_PROVIDER) == false
				&& gpsLocateEnable) {
			stopGpsLocate();
		}
		// Network needs both the provider and a connection. A forced restart waits
		// LOC_WAIT_MAXTIME (500000 ms) since the last Android network fix, and losing either
		// condition stops both network sources.
		if (loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& SysUtils.isConntected(context)) {
			if (netLocateEnable == false) {
				startNetLocate();
			} else if (netForce && lastNetUpdateTime != null
					&& Calendar.getInstance().getTimeInMillis()
							- lastNetUpdateTime > LOC_WAIT_MAXTIME) {
				startNetLocate();
			}
		} else if ((loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false || SysUtils
				.isConntected(context) == false) && netLocateEnable) {
			stopNetLocate();
		}
	}

	@Override
	public void log() {
		// Writes whether a listener is set, both enable flags and each non-null last-update time;
		// one Calendar is reused to format the times.
		LogService.log("listener:" + (listener != null));
		LogService.log("gpsLocateEnable:" + gpsLocateEnable);
		LogService.log("netLocateEnable:" + netLocateEnable);
		Calendar c = Calendar.getInstance();
		if (lastGpsUpdateTime != null) {
			c.setTimeInMillis(lastGpsUpdateTime);
			LogService.log("lastGpsUpdateTime:" + c.getTime());
		}
		if (lastNetUpdateTime != null) {
			c.setTimeInMillis(lastNetUpdateTime);
			LogService.log("lastNetUpdateTime:" + c.getTime());
		}
		if (lastOtherUpdateTime != null) {
			c.setTimeInMillis(lastOtherUpdateTime);
			LogService.log("lastOtherUpdateTime:" + c.getTime());
		}
	}

	/**
	 * 高德定位回调
	 */
	class AMapListener implements AMapLocationListener {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// AMap fixes pass only with no satellites counted and both GPS and network silent for
			// over 500000 ms; for example, a network fix 2 min ago blocks them. Accepted points
			// take city, district and address from AMap, so no Geocoder call is made.
			if (listener != null && satelliteNumber == 0) {
				if (lastGpsUpdateTime == null || Calendar.getInstance().getTimeInMillis() - lastGpsUpdateTime > LOC_WAIT_MAXTIME) {
					if (lastNetUpdateTime == null
							|| Calendar.getInstance().getTimeInMillis()
									- lastNetUpdateTime > LOC_WAIT_MAXTIME) {
						if (amapLocation.getLongitude() > 0
								&& amapLocation.getLatitude() > 0) {
							Location temp = new Location(
									"location_provider_other");
							// 校正位置，GCJ转WGS
							double[] nap = CoordinateTranformer
									.transformFromGCJToWGS(
											amapLocation.getLongitude(),
											amapLocation.getLatitude());
							// The transformer's result holds longitude at index 0 and latitude at
							// index 1.
							temp.setLatitude(nap[1]);
							temp.setLongitude(nap[0]);
							TraceInfo info = new TraceInfo(temp);
							lastOtherUpdateTime = Calendar.getInstance()
									.getTimeInMillis();
							info.setCityName(amapLocation.getCity());
							info.setProvider("location_provider_other");
							info.setDistrict(amapLocation.getDistrict());
							info.setTime(Calendar.getInstance()
									.getTimeInMillis());
							info.setAddress(amapLocation.getAddress());
							lastLocation = info;
							ABLogUtil.i("onLocationChanged--4"+amapLocation.getAddress());
							listener.onLocationChanged(info);

						}
					}
				}
			}
		}
	}
}
