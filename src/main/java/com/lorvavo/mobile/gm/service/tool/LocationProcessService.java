/*
 * Runs a long-lived Android service that takes positions from the GaoDe location client, converts
 * them to WGS coordinates and passes them to the UI, feeding each one into a TraceLocateService
 * track while recording is on. Clients drive it with start intents or through a Messenger, and
 * both paths end in handleIntent, which acts on bundle keys such as tracerecording, restore,
 * endrecord, addtask and takephoto. Results leave through transfer, which uses the registered
 * reply Messenger and otherwise falls back to a package-scoped broadcast. Two Timers check
 * lastLocation each minute against nearby sign-in points and a four-corner electronic fence. A
 * repeating alarm restarts location every minute, and TimerUpdateUser posts the user's position to
 * the server; the recording flag is kept in shared preferences so a restart can resume the open
 * track from the database.
 */
package com.lorvavo.mobile.gm.service.tool;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.bus.MsgTransfer;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.core.DefaultExecutorImpl;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.LocalSignInTask;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.SignInTask;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.geo.DirectionListener;
import com.lorvavo.mobile.gm.geo.DirectionManager;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.map.event.TraceListenerGao;
import com.lorvavo.mobile.gm.message.utils.GaoDeLocationLocation;
import com.lorvavo.mobile.gm.message.utils.LocationUtils;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.receiver.ServiceGuarder;
import com.lorvavo.mobile.gm.service.NoticeSupport;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.SysUtils;
import com.lorvavo.mobile.gm.vo.TrackResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself to DirectionManager and TraceLocateService as the notice, transfer and direction
 * callback, so their output arrives in traceNotify, transfer and onDirectionChange.
 */
public class LocationProcessService extends NotiService implements NoticeSupport, MsgTransfer, DirectionListener {
	/**
	 * Null means the direction listener is stopped; CheckReceiver tests exactly this.
	 */
	private DirectionManager directionManager;

	/**
	 * Partial wake lock held between startGuardThread and stopGrardThread, that is, while a track
	 * is being recorded.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Created lazily by getLocationService and set back to null after release, so the next request
	 * builds a new instance.
	 */
	private TraceLocateService trackService;

	/**
	 * While true, handleLocation hands each valid position to the track service.
	 */
	private boolean recording;

	private static final int NOTIFY_TRACK_ID = 4387;
	private Notification notification;
	private BroadcastReceiver receiver;
	/**
	 * Time in ms of the last traceNotify; decides whether the next update calls startForeground
	 * again or only notify.
	 */
	private Long lastNotifyTime;
	/**
	 * Latest converted position, null until the first non-zero one; the timer tasks and
	 * TimerUpdateUser read it from their own threads.
	 */
	private LocationInfo lastLocation;
	private Timer mTimer;
	private Timer mEFenceTimer;
	private TimerUpdateUser cycUpUser;
	/**
	 * Epoch seconds of the last TimerUpdateUser run; alarmReceiver compares against it.
	 */
	private int time;

	/**
	 * Holds "arrive_sign_in_node" after an arrival so that the leave broadcast goes out only once
	 * per departure.
	 */
	private String currentState = "stop_sign_in_node";
	private String eFenceState = "stop_eFence";

	private GaoDeLocationLocation gaoDeLocation;

	/**
	 * Set up only in onCreate after the permission check; a non-null alarmPi tells onDestroy that
	 * alarmReceiver was registered.
	 */
	private Intent alarmIntent = null;
	private PendingIntent alarmPi = null;
	private AlarmManager alarm = null;

	/**
	 * The explicit action plus this app's package make the start, stop and bind intents resolve
	 * only inside this app.
	 */
	public static void startProcessService(Context context, Intent intent) {
		intent.setAction("com.lorvavo.mobile.gm.service.tool.LocationProcessService");
		intent.setPackage(context.getApplicationInfo().packageName);
		context.startService(intent);
	}

	public static void stopProcessService(Context context, Intent intent) {
		intent.setAction("com.lorvavo.mobile.gm.service.tool.LocationProcessService");
		intent.setPackage(context.getApplicationInfo().packageName);
		context.stopService(intent);
	}

	public static void bindProcessService(Context context, ServiceConnection conn, Intent intent) {
		intent.setAction("com.lorvavo.mobile.gm.service.tool.LocationProcessService");
		intent.setPackage(context.getApplicationInfo().packageName);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Starts the service only when the persisted recording flag is "true"; initlocate restarts
	 * location and restore makes handleIntent reload the open track from the database.
	 */
	public static void restoreProcessService(Context context){
		if(context==null){
			context=RouteApp.getInstance();
		}
		// Compared literally with "true"; endrecord writes a different string, so any other value
		// counts as not recording.
		String recordingStatus=AppPrefs.getSharedString(context,"com.lorvavo.mobile.gmg.tracerecording","false");
		if(recordingStatus.equals("true")){
			Intent intent=new Intent(context,LocationProcessService.class);
			intent.putExtra("initlocate","true");
			intent.putExtra("restore","true");
			intent.putExtra("restorebackground",new Boolean(true));
			startProcessService(context,intent);
		}
	}

	public static void unbindProcessService(Context context, ServiceConnection conn) {
		context.unbindService(conn);
	}

	@Override
	public void onCreate() {
		// Runs before a manager exists here, so it does nothing on a fresh create.
		stopListener();
		startSyncUser();
		try {
			directionManager = new DirectionManager(this, this);
			directionManager.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without fine-location permission it opens GPS settings and returns, leaving
		// gaoDeLocation, the alarm and alarmReceiver unset; the later null checks on gaoDeLocation
		// and alarmPi rely on this.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			LocationUtils.openGpsSettings();
			return;
		}
		gaoDeLocation = new GaoDeLocationLocation(this, new TraceListenerGao() {
			@Override
			public void onLocationChanged(AMapLocation traceInfo) {
				try {
					LogUtils.i("traceInfo" + traceInfo.toStr());

					// A position at exactly 0,0 is dropped, so lastLocation keeps its previous
					// value.
					if (traceInfo.getLatitude() == 0 && traceInfo.getLongitude() == 0) {
						return;
					}
					// The client reports GCJ-02 coordinates; they are converted to WGS before
					// being stored or sent.
					MapPoint mapPoint = new MapPoint(CoordinateTranformer.transformFromGCJToWGS(traceInfo.getLongitude(), traceInfo.getLatitude()), 2);
					lastLocation = new LocationInfo(mapPoint, traceInfo.getBearing());
					lastLocation.setTime(traceInfo.getTime());
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(traceInfo.getTime());
					lastLocation.setSpeed(traceInfo.getSpeed());
					lastLocation.setSatelliteNumber(traceInfo.getSatellites());
					lastLocation.setProvider(traceInfo.getProvider());
					lastLocation.setAltitude(traceInfo.getAltitude());
					lastLocation.setCityName(traceInfo.getCity());
					lastLocation.setDistrict(traceInfo.getDistrict());
					lastLocation.setAddress(traceInfo.getAddress());
					// Forwarded both to the UI and, while recording, to the track service.
					handleLocation(lastLocation);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e(e);
				}
			}
		});
		gaoDeLocation.startLocation();

		alarmIntent = new Intent();
		alarmIntent.setAction("intentLocation");
		// Broadcast PendingIntent on the implicit action intentLocation, matched by the receiver
		// registered just below.
		alarmPi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("intentLocation");
		registerReceiver(alarmReceiver, filter);
		if(alarm!=null) {
			long interval = 60 * 1000;
			// First tick 2000 ms after now on the elapsed-realtime clock, then every 60000 ms,
			// waking the device; each tick restarts location in alarmReceiver.
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2000L + SystemClock.elapsedRealtime(), interval, alarmPi);
		}
	}

	/**
	 * Synchronized so concurrent callers share one TraceLocateService, created with this service
	 * as context and both callbacks.
	 */
	public synchronized TraceLocateService getLocationService(int serviceType) {
		if(trackService==null) {
			trackService=new TraceLocateService(this,this,this);
		}
		return trackService;
	}

	/**
	 * Exceptions from release are logged and swallowed.
	 */
	public void releaseLocationService(){
		try {
			if(trackService!=null){
				trackService.release();
				trackService=null;
			}
		} catch (Exception ex) {
			LogUtils.e(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Only the first call while not recording resumes the track, and resume is skipped if the
	 * track service is already recording.
	 */
	private synchronized void restoreRecording(final Track track,boolean background) {
		if(!recording) {
			recording = true;
			if (!getLocationService(1).isRecording()) {
				getLocationService(1).resume(track, this);
			}
		}
	}
	/**
	 * Returns START_STICKY, so after a kill the system restarts the service with a null intent,
	 * which is mapped to START_FLAG_REDELIVERY and so triggers the restore path.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (gaoDeLocation != null) {
			gaoDeLocation.startLocation();
		}
		try {

			// The network and provider receiver is registered once per service instance.
			if(receiver == null) {
				receiver = new CheckReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.location.GPS_ENABLED_CHANGE");
				filter.addAction("android.location.PROVIDERS_CHANGED");
				filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				filter.addAction("android.net.wifi.STATE_CHANGE");
				registerReceiver(receiver, filter);

			}
			if (mTimer == null) {
				//签到点检测开启
				startCheckSignInNode();
			}

			// startCheckEFence returns without a timer when no user is logged in, so this check
			// retries on the next start.
			if (mEFenceTimer == null) {
				//电子围栏检测开启
				startCheckEFence();
			}

			String action=null;
			Bundle bundle=null;
			if(intent!=null){
				action=intent.getAction();
				bundle=intent.getExtras();
			}
			handleIntent(action,bundle,intent==null?Service.START_FLAG_REDELIVERY:flags);
		} catch (Exception ex) {
			LogUtils.e(ex);
		}

		return Service.START_STICKY;
	}

	/**
	 * Nulling the field lets CheckReceiver and later code see the listener as stopped.
	 */
	private void stopListener() {
		try {
			if(directionManager!=null) {
				directionManager.pause();
				directionManager=null;
			}
		} catch (Exception ex) {
			LogUtils.e(ex);
		}
	}

	private void stopTraceLocManager() {
		if (gaoDeLocation != null) {
			gaoDeLocation.stopLocation();
		}
	}

	private synchronized void startListener() {
		try {
			LogUtils.i("第一层定位");
			stopListener();
			startSyncUser();
			directionManager = new DirectionManager(this, this);
			directionManager.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtils.e(ex);
		}
	}

	/**
	 * Reuses one executor, ending it before starting it again.
	 */
	private void startSyncUser() {
		if(cycUpUser == null) {
			cycUpUser = new TimerUpdateUser();
		} else {
			cycUpUser.end();
		}
		cycUpUser.start();
	}

	/**
	 * Only restarts location and builds the track service; resuming the track is left to
	 * restoreRecording.
	 */
	private void restoreEnv() {
		if (gaoDeLocation != null) {
			gaoDeLocation.startLocation();
		}
		if(trackService==null) {
			trackService=new TraceLocateService(this,this,this);
		}
	}

	/**
	 * Synchronized because it runs from onStartCommand, the Messenger handler and CheckReceiver.
	 * The restart restore runs first, then at most one of start-recording or
	 * restore-from-database, then any of initlocate, endrecord, addtask and takephoto in that
	 * order.
	 */
	private synchronized void  handleIntent(final String action,final Bundle bundle,int flag) {
		String fMsg = null;
		if(bundle != null) {
			fMsg = bundle.getString("log");
		}
		boolean restoreRecord=false;
		//此处用根据系统闪退前的flag来判断
		if(isRestartService(flag)){
			restoreEnv();
			restoreRecord=true;
		}
		// A verify request returns here, after any restart restore has already run.
		if(action!=null && bundle!=null && bundle.containsKey("com.lorvavo.action.tracelocate.verify")){
			return ;
		}
		//开始记录轨迹
		if(action!=null && bundle!=null && bundle.getString("tracerecording")!=null){
			recording=true;
			startGuardThread();
			AppPrefs.putSharedString(this,"com.lorvavo.mobile.gmg.tracerecording","true");
			if(bundle.getSerializable("task")!=null){
				getLocationService(7).recordTrack((MapPoint)bundle.getSerializable("mappoint"),bundle.getInt("tracktype"),(Task)bundle.getSerializable("task"),this);
			}else{
				getLocationService(7).recordTrack((MapPoint)bundle.getSerializable("mappoint"),bundle.getInt("tracktype"),null,this);
			}
		}else if((restoreRecord&&AppPrefs.getSharedString(this,"com.lorvavo.mobile.gmg.tracerecording","false").equals("true"))||
				(action != null && bundle!=null && bundle.getString("restore")!=null && getLocationService(10).isRecording()==false)){
			//根据数据库直接恢复记录
			Track track  = getLocationService(2).findRecordingTrack();
			// Reached on a restart whose persisted flag is "true", or on a restore extra while the
			// track service is not recording; with no open track in the database nothing is
			// restored.
			if(track!=null) {
				startGuardThread();
				// A sticky restart comes with a null bundle and restores the track too.
				boolean restoreBackground=bundle!=null&&bundle.getBoolean("restorebackground",false);
				restoreRecording(track,restoreBackground);
			}
		}
		//系统相关
		if(bundle!=null
				&& bundle.getString("initlocate")!=null && gaoDeLocation != null){
			gaoDeLocation.startLocation();
		}
		//跟踪记录结束
		if(bundle!=null
				&& bundle.getString("endrecord")!=null){
			// Ending clears the flag, persists a non-"true" value, drops the wake lock and guard
			// timer, ends the track with the optional end name and location, then releases the
			// track service and the notification.
			recording=false;
			AppPrefs.putSharedString(this,"com.lorvavo.mobile.gmg.tracerecording","fales");
			stopGrardThread();
			if(bundle.containsKey("endname")) {
				getLocationService(3).endRecord(bundle.getString("endname"), (LocationInfo)bundle.getSerializable("endlocationinfo"));
			} else {
				getLocationService(3).endRecord(null, null);
			}

			releaseLocationService();
			clearNotify();
		}
		//添加任务点
		if(bundle!=null && bundle.getString("addtask")!=null){
			getLocationService(4).addTask((Task)bundle.getSerializable("task"));
		}

		//当前任务的拍照事件
		if(bundle!=null && bundle.getSerializable("takephoto")!=null){
			// mediatype defaults to 1; the reply carries it under both mediatype and mediaType
			// along with the stored path and the isNew flag.
			TrackResult result=getLocationService(5).trackPhoto((MapPoint)bundle.getSerializable("takephoto"),bundle.getString("imgpath"),bundle.getInt("mediatype",1));
			if(result!=null) {
				Intent rs = new Intent();
				rs.setAction("com.lorvavo.mobile.gmcq.broadast.trackphoto");
				rs.putExtra("mediatype",bundle.getInt("mediatype",1));
				rs.putExtra("mediaPath",result.getMediaPath());
				rs.putExtra("isNew",result.isNew());
				rs.putExtra("mediaType",bundle.getInt("mediatype",1));
				transfer(rs);
			}
		}


	}

	/**
	 * Only a valid point during recording is passed to the track service, whose result rides along
	 * in the same broadcast; every other position is sent without trackinfo.
	 */
	private void handleLocation(LocationInfo location){
		try {
			if(recording && location.getPoint() != null && location.getPoint().isValid()) {
				send(location,getLocationService(6).handle(location));
			} else {
				send(location, null);
			}
		}catch (Exception e){
			LogUtils.e(e);
		}
	}

	private void send(LocationInfo location, TrackInfo trackInfo) {
		Intent rs = new Intent();
		rs.setAction("com.lorvavo.mobile.gmcq.broadast.location");
		rs.putExtra("location", location);
		if(trackInfo != null) {
			rs.putExtra("trackinfo", trackInfo);
		}
		transfer(rs);
	}


	/**
	 * Sensor direction changes are forwarded as directX and directY on the direction action.
	 */
	@Override
	public void onDirectionChange(float directX, float directY) {
		Intent rs = new Intent();
		rs.setAction("com.lorvavo.mobile.gmcq.broadast.direction");
		rs.putExtra("directX", directX);
		rs.putExtra("directY", directY);
		transfer(rs);
	}

	@Override
	public void onDestroy() {
		// Location is stopped while the clients are still there, then the clients are destroyed
		// before the timers and receivers are torn down.
		stopTraceLocManager();
		if (gaoDeLocation != null) {
			gaoDeLocation.destroyLocation();
		}
		super.onDestroy();
		// Between them stopCheckSignInNode and stopCheckEFence cancel both Timers.
		stopCheckSignInNode();
		stopCheckEFence();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// alarmReceiver is unregistered only when onCreate got far enough to register it.
		if (alarmPi != null) {
			if (alarm != null) {
				alarm.cancel(alarmPi);
			}
			unregisterReceiver(alarmReceiver);
		}
		if(trackService!=null){
			trackService.release();
			trackService=null;
		}
		LogUtils.e("onDestroy");
		stopListener();
		// Clears the client so no further messages target a Messenger whose service is gone.
		reply=null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// All clients share one Messenger whose Handler runs on the thread that built the service,
		// the main thread.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called, and a new client must re-register with
		// MSG_WHAT_IPCCONNECTOR.
		reply=null;
		return false;
	}


	/**
	 * The first call builds the notification and puts both the service and the location client in
	 * the foreground; later calls rebuild it and refresh the foreground state when more than 60000
	 * ms passed since the last call, otherwise just notify. Example: last at 100000 ms, call at
	 * 130000 gives 30000, so notify; call at 170001 gives 70001, so startForeground.
	 */
	public  void  traceNotify(String title,String content) {
		Intent intent = new Intent(this, HomeActivity.class);

		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		//第一次调用 notification为空，新建Notification，并设置相关属性值
		if (notification == null) {
			//第一个参数是通知图标
			//第二个参数是通知的文字内容
			//第三个参数是通知产生的时间
			notification = new Notification(R.drawable.logox1,
					this.getString(R.string.notifi_title),
					System.currentTimeMillis());
			// The builder result replaces the notification made by the constructor just above.
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(R.drawable.logox1);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(this.getString(R.string.notifi_title));
			builder.setContentIntent(contentIntent);
			notification = builder.build();

			// 常驻通知：FLAG_ONGOING_EVENT | FLAG_NO_CLEAR | FLAG_FOREGROUND_SERVICE
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.flags = notification.flags | 0x20;
			notification.flags = notification.flags | 0x40;

			startForeground(NOTIFY_TRACK_ID,notification);
            gaoDeLocation.startForeground(NOTIFY_TRACK_ID,notification);
		} else {
			// 更新通知信息
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(R.drawable.logox1);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(this.getString(R.string.notifi_title));
			builder.setContentIntent(contentIntent);
			notification = builder.build();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (lastNotifyTime!=null && Calendar.getInstance().getTimeInMillis() -lastNotifyTime > 1000 * 60) {
				startForeground(NOTIFY_TRACK_ID,notification);
                gaoDeLocation.startForeground(NOTIFY_TRACK_ID,notification);
			} else {
				notificationManager.notify(NOTIFY_TRACK_ID, notification);
			}
		}
		// Updated on every path, so the 60 s window counts from the latest update.
		lastNotifyTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Resetting notification to null makes the next traceNotify take the first-call path and enter
	 * the foreground again; cancelAll removes all of this app's notifications.
	 */
	public void clearNotify() {
		stopForeground(true);
		gaoDeLocation.stopForeground();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		nm.cancel(NOTIFY_TRACK_ID);
		notification = null;
	}

	@Override
	public void notice(String title, String content) {
		traceNotify(title,content);
	}

	/**
	 * Client Messenger for outgoing results; while null, transfer falls back to broadcasts.
	 */
	private Messenger reply;

	/** Messenger for communicating with the service. */
	private final Messenger mMessenger = new Messenger(new Handler() {
		// IPCCONNECTOR always replaces the reply target; IPCMSGTRANSFER sets it only if none
		// exists, then runs the message bundle through handleIntent with the action taken from
		// INTENTACTION and flag -1.
		@Override
		public void handleMessage(Message msg) {
			// 接收reply以notify ui
			if(msg.what==Constants.MSG_WHAT_IPCCONNECTOR){
				reply = msg.replyTo;
			}else if(msg.what == Constants.MSG_WHAT_IPCMSGTRANSFER) {
				if (reply==null) {
					reply = msg.replyTo;
				}
				handleIntent(msg.getData().getString("INTENTACTION"),msg.getData(),-1);
			}
		}
	});


	@Override
	public void transfer(Intent rs) {
		rs.setPackage(getPackageName());
		if(reply != null){
			//获取消息对象，Message.what主要是用来区分消息类型的
			Message msg = Message.obtain(null, Constants.MSG_WHAT_IPCMSGTRANSFER);
			//将Intent中数据全部放入到Bundle对象中传递
			msg.setData(rs.getExtras());
			//把Intent中action字段值放入到Bundle对象中传递
			msg.getData().putString("INTENTACTION",rs.getAction());
			try {
				//使用replyTo字段将消息发送出去
				reply.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendBroadcast(rs);
			}
		}else{
			sendBroadcast(rs);
		}
	}

	/**
	 * A new wake lock is made only when none is held; the 10 s guard timer is set again on every
	 * call.
	 */
	private void startGuardThread() {
		if(wakeLock==null||!wakeLock.isHeld()) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LocationProcessService.class.getName());
			wakeLock.acquire();
		}
		ServiceGuarder.setServiceWatchdogTimer(this, 1000 * 10);
	}

	private void stopGrardThread() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock=null;
		}
		ServiceGuarder.cancelTimer(this);
	}

	/**
	 * On any GPS, provider, Wi-Fi or connectivity change, runs handleIntent only while the
	 * direction listener is stopped; flag 2 is not a restart flag, so no restore happens.
	 */
	class CheckReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (directionManager == null) {
				handleIntent(null,null,2);
			}
			intent.getAction();
		}

	}

	/**
	 * Each alarm tick restarts location, and the sync executor is restarted if it has not run for
	 * over 120 s. Example: time 1000, now 1130 gives 130, so startSyncUser runs.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("intentLocation")) {
				gaoDeLocation.startLocation();
			}
			int nowTime = (int) (System.currentTimeMillis() / 1000);
			if (nowTime - time > 120) {
				startSyncUser();
			}
		}
	};


	/**
	 * Only START_FLAG_REDELIVERY counts as a restart; onStartCommand also passes it for the null
	 * intent of a sticky restart. Messenger requests pass -1 and network broadcasts pass 2, so
	 * neither of them restores the environment.
	 */
	private boolean isRestartService(int flag) {
		if(flag != 0) {
			if(flag == Service.START_FLAG_REDELIVERY) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Runs execute every 60000 ms once started.
	 */
	public class TimerUpdateUser extends DefaultExecutorImpl {
		public TimerUpdateUser() {
			super();
			setLoopInterval(1000 * 60);
		}

		@Override
		public void execute(Object... params) {
			time = (int) (System.currentTimeMillis() / 1000);
			LogUtils.i("TimerUpdateUser");
			// Status defaults to 1; only 0 posts the position, any other value clears user_marker.
			int login_status =AppPrefs.getSharedInt(LocationProcessService.this,"user_login",1);
			if(login_status ==0) {
				// Needs a known position, a logged-in user and a network connection, otherwise the
				// run posts nothing.
				if (lastLocation != null && AppContext.getLoginUser() != null && SysUtils.isConntected(LocationProcessService.this)) {
					try {
						org.json.JSONObject jsonObject =new org.json.JSONObject();
						jsonObject.put("userId",String.valueOf(AppContext.getLoginUser().getId()));
						jsonObject.put("unit_code",AppContext.getLoginUser().getUnitCode());
						jsonObject.put("lng",lastLocation.getPoint().lng);
						jsonObject.put("lat",lastLocation.getPoint().lat);
						jsonObject.put("location",String.valueOf(lastLocation.getAddress()));
						// carId comes from the transportationType preference, default 0.
						jsonObject.put("carId",String.valueOf(AppPrefs.getSharedInt(LocationProcessService.this, "transportationType",0)));
						List<Param> params1 = new ArrayList<Param>();
						params1.add(new Param("jsonStr",jsonObject.toString()));
						LogUtils.i("reciveRealLoc:jsonObject.toString()------"+jsonObject.toString());
						// Sent relative to RouteApp.url_prefix; the reply and any error are only
						// logged.
						AsyncWebClient.getInstance().stringRequest(RouteApp.url_prefix, "/api/protal/user/reciveRealLoc", params1, new StringReqCallback() {
							@Override
							public void onSuccess(String result) {
								LogUtils.i("reciveRealLoc:" + result);
							}

							@Override
							public void onError(Throwable ex) {
								LogUtils.e("reciveRealLoc:" + ex);
							}
						});
					} catch (Exception e) {
						LogUtils.e(e);
					}
				}
			}else{
				AppPrefs.putSharedString(LocationProcessService.this, "user_marker", null);
			}
		}
	}

	/**
	 * 启动定时，检测是否到到达签到点
	 */
	private void startCheckSignInNode() {
		// First run after 5000 ms, then every 60000 ms on the Timer's own thread.
		mTimer = new Timer();
		TimerTask signInNodeTask = new TimerTask() {
			@Override
			public void run() {
				DatabaseHelper help = new DatabaseHelper(LocationProcessService.this);
				try {
					Dao<SignInTask,Integer> mSignInTaskDao= help.getDao(SignInTask.class);
					Dao<LocalSignInTask,Integer> mSiHandleDao = help.getDao(LocalSignInTask.class);
					if(mSignInTaskDao==null){
						return;
					}
					List<SignInTask> taskList=mSignInTaskDao.queryForAll();
					if(taskList == null){
						return;
					}
					LoginUser loginUser = AppContext.getLoginUser();
					if(loginUser == null){
						return;
					}
					//判断签到任务是否是今天签到
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					for(SignInTask signInTask : taskList){
						// A local record for this user and task whose signInTime contains today's
						// yyyy-MM-dd means it was already signed in today, so the task is skipped.
						LocalSignInTask sHandle = mSiHandleDao.queryBuilder().where().eq("uId",loginUser.getId())
								.and().eq("taskId",signInTask.getId())
								.and().like("signInTime", "%"+sdf.format(new Date())+"%").queryForFirst();
						if(sHandle!=null){
							continue;
						}
						if(lastLocation==null){
							continue;
						}
						//接近1km判断为接近签到点
						if(GeoUtils.distance(
								ArcGisMap.gpsMapPointFromGCJ(Double.valueOf(signInTask.getLng()),Double.valueOf(signInTask.getLat())),
								lastLocation.getPoint())<1000){
							// Task coordinates are converted from GCJ first; within 1000 m an
							// arrive broadcast carries the task and the loop stops, so at most one
							// arrival goes out per run. Example: 800 m sends arrive, a later run
							// at 1200 m sends leave once, a further run at 1200 m sends nothing.
							Intent intent = new Intent("arrive_sign_in_node");
							intent.putExtra("signInTask",signInTask);
							sendBroadcast(intent);
							currentState = "arrive_sign_in_node";
							break;
						}else{
							if(currentState.equals("arrive_sign_in_node")){
								Intent intent = new Intent("leave_sign_in_node");
								sendBroadcast(intent);
								currentState = "leave_sign_in_node";
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		};
		//5 秒开始，1分执行一次定时任务
		mTimer.schedule(signInNodeTask, 5000, 1*60*1000);
	}

	/**
	 * Cancels mEFenceTimer, then broadcasts stop_sign_in_node and resets the arrival state.
	 */
	private void stopCheckSignInNode(){
		if(mEFenceTimer!=null) {
			mEFenceTimer.cancel();
			mEFenceTimer = null;
		}
		sendBroadcast(new Intent("stop_sign_in_node"));
		currentState = "stop_sign_in_node";
	}

	/**
	 * 电子围栏检测
	 */
	private void startCheckEFence() {
		// Needs a logged-in user captured once; the task reuses that user for every report.
		final LoginUser user;
		try {
			user = AppContext.getLoginUser();
			if(user==null){
				return;
			}
		} catch(NullPointerException ne) {
			return;
		}
		mEFenceTimer = new Timer();
		TimerTask eFenceTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// The fence is read from the eFence preference on every run, so a new fence
					// applies at the next minute.
					JSONObject jsonObject = JSON.parseObject(AppPrefs.getSharedString(LocationProcessService.this, "eFence", ""));
					if (jsonObject != null) {
						List<MapPoint> eleFenceList = new ArrayList<>();
						eleFenceList.add(ArcGisMap.gpsMapPointFromGCJ(Double.valueOf(jsonObject.getString("lng1")),
								Double.valueOf(jsonObject.getString("lat1"))));
						eleFenceList.add(ArcGisMap.gpsMapPointFromGCJ(Double.valueOf(jsonObject.getString("lng2")),
								Double.valueOf(jsonObject.getString("lat2"))));
						eleFenceList.add(ArcGisMap.gpsMapPointFromGCJ(Double.valueOf(jsonObject.getString("lng3")),
								Double.valueOf(jsonObject.getString("lat3"))));
						eleFenceList.add(ArcGisMap.gpsMapPointFromGCJ(Double.valueOf(jsonObject.getString("lng4")),
								Double.valueOf(jsonObject.getString("lat4"))));
						// Outside the four-corner polygon the fence id is reported, again every
						// minute while outside; a null lastLocation or a missing corner value ends
						// the run through the caught NullPointerException.
						if(!ArcGisMap.rayCasting(eleFenceList, lastLocation.getPoint())) {
							// 上传服务器
							outEFence(user,jsonObject.getInteger("id"));
						}
					}
				} catch(NullPointerException ne) {

				}
			}
		};
		//10 秒开始，1分执行一次定时任务
		mEFenceTimer.schedule(eFenceTask, 10000, 60* 1000);
	}

	/**
	 *停止电子围栏检测
	 * */
	private void stopCheckEFence(){
		// Cancels mTimer before broadcasting stop_eFence.
		if(mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
		sendBroadcast(new Intent("stop_eFence"));
		eFenceState = "stop_eFence";
	}

	/**
	 * Posts the user, position, unit, department, fence id and time in whole seconds, e.g. 5000123
	 * ms becomes 5000.
	 */
	private void outEFence(LoginUser user,final int fenceId) {
		AsyncWebClient webClient = AsyncWebClient.getInstance();
		Map<String, String> params = new LinkedHashMap<>();
		com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
		jsonObject.put("uid", user.getId());
		jsonObject.put("lng", lastLocation.getPoint().lng);
		jsonObject.put("lat", lastLocation.getPoint().lat);
		jsonObject.put("address", lastLocation.getAddress());
		// 单位代码
		jsonObject.put("unit_code", user.getUnitCode());
		// 部门ID
		jsonObject.put("dept_id", user.getDeptId());
		// 时间(秒)
		jsonObject.put("time", (Calendar.getInstance().getTimeInMillis())/1000);
		jsonObject.put("fence_id",fenceId);
		params.put("jsonStr", jsonObject.toJSONString());
		webClient.post("/api/fence/outFence", params, new VolleyCallBack() {
			@Override
			public void onSuccess(String result) {
				JSONObject jsonObject = JSON.parseObject(result);
				if (jsonObject != null) {
					// A code equal to JSON_RESULT_OK shows the out-of-range warning; other codes
					// show the server msg, and network errors are ignored.
					if (jsonObject.getInteger("code").intValue() == Constants.JSON_RESULT_OK) {
						SToast.show(LocationProcessService.this,"您已逾越正常工作位置范围，请及时返回工作位置！");
					} else {
						SToast.show(LocationProcessService.this,jsonObject.getString("msg"));
					}
				}
			}
			@Override
			public void onError(VolleyError ex) {
			}
		});
	}
}
