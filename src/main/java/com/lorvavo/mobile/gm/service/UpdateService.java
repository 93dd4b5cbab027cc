/*
 * Checks a server for a newer app version, downloads the update APK with notifications, and builds
 * an install intent. It is used in two ways. Constructed with a Context and Handler, checkUpdate
 * sends MSG_WHAT_UPDATEAPP with the server's result object, or MSG_WHAT_NOTUPDATE, to that
 * Handler; it tries a plain request first and an HTTPS request if that errors. Started as a
 * service with an "appinstallurl" extra, it posts a 0% notification and a background thread saves
 * the file as inc.apk in the app's "apk" directory. Download callbacks post to downloadHandler,
 * which updates one shared notification; reaching the full size broadcasts BROADCAST_NAME, cancels
 * the notification and stops the service.
 */
package com.lorvavo.mobile.gm.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.DownloadListener;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.WebClient;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.util.SysUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service implements DownloadListener{

	//版本更新的广播名称
	public final static String BROADCAST_NAME = "com.lorvavo.mobile.gm.appupdate";
	
	/**
	 * Pattern "#" prints the percentage without decimals, rounding half-even by default, so 42.7
	 * becomes "43".
	 */
	private final DecimalFormat df = new DecimalFormat("#");
	
	/**
	 * Receives update-check results; only the two-argument constructor sets it, so getAppVersion's
	 * callbacks rely on that constructor.
	 */
	private Handler handler = null;
	
	//下载文件的通知
	private NotificationManager nm = null;
	private Notification notification = null;
	/**
	 * Every notification uses this one id, so each notify replaces the previous progress or error
	 * text and cancelAll removes whichever is showing.
	 */
	private Integer notificationId = 0x4123;
	
	//下载文件的消息
	private Handler downloadHandler = null;
	
	/**
	 * Only the two-argument constructor sets this; the version check reads the package name and
	 * version code through it rather than through the service itself.
	 */
	private Context context;

	/**
	 * The platform creates a started service through this no-argument constructor, so context and
	 * handler stay null in that mode.
	 */
	public UpdateService() {
		
	}
	
	public UpdateService(Context context,Handler handler) {
		ABLogUtil.i("UpdateService");
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate(){
		// The check runs only if either connectivity test passes; otherwise the handler gets no
		// message at all.
		if(SysUtils.isWIFIEnabled(this.context) || SysUtils.isConntected(this.context)){
			ABLogUtil.i("getAppVersion");
			getAppVersion();
		}
		
	}

	@Override
	public void onCreate() {
		
		//下载文件的Handler
		downloadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MSG_WHAT_DOWNLOADERROR:
					Notification.Builder failureMsg = new Notification.Builder(UpdateService.this);
					failureMsg.setContentTitle(getString(R.string.app_name) + "下载进度");
					failureMsg.setContentText(msg.obj.toString());
					failureMsg.setSmallIcon(R.mipmap.ic_launcher);
					Notification notification = failureMsg.build();
					// Auto-cancel lets the user dismiss the message by tapping it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					nm.notify(notificationId, notification);
					break;
				// msg.obj carries the text built in processChange, e.g. "已下载25%".
				case Constants.MSG_WHAT_DOWNLOADPROCESS:
					Notification.Builder progressMsg = new Notification.Builder(UpdateService.this);
					progressMsg.setContentTitle(getString(R.string.app_name) + "下载进度");
					progressMsg.setContentText(msg.obj.toString());
					progressMsg.setSmallIcon(R.mipmap.ic_launcher);
					Notification notification1 = progressMsg.build();
					notification1.flags |= Notification.FLAG_AUTO_CANCEL;
					nm.notify(notificationId,notification1);
					break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// nm is assigned here rather than in onCreate; downloadHandler and cancelAll use it, and
		// both run only after a download has been started below.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A null intent carries no URL, so this start is stopped and START_NOT_STICKY asks the
		// system not to recreate the service for it.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		
		//添加通知消息
		Notification.Builder startCommand = new Notification.Builder(this);
		startCommand.setContentTitle(getString(R.string.app_name) + "下载进度");
		startCommand.setContentText("0%");
		startCommand.setSmallIcon(android.R.drawable.stat_sys_download);
		startCommand.setWhen(System.currentTimeMillis());
		startCommand.setTicker(getString(R.string.app_name) + "更新");
		notification = startCommand.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(notificationId, notification);
		
		// A missing extra gives null, which is passed on to the downloader.
		String appInstallUrl = intent.getStringExtra("appinstallurl");
		downloadApp(appInstallUrl);
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void downloadApp(final String url){
		new Thread(){
			public void run() {
				try {
					WebClient client = new WebClient();
					// Progress and failures arrive through this service's DownloadListener
					// methods.
					client.downloadFile(url, EnvirUtils.getAppDirectory("apk") + "/inc.apk", UpdateService.this);
				} catch (Exception e) {
					// Only exceptions thrown by downloadFile itself land here; errors reported
					// through failure() take that path instead.
					Message msg = downloadHandler.obtainMessage(Constants.MSG_WHAT_DOWNLOADERROR,"下载更新文件失败");
					downloadHandler.sendMessage(msg);
				}
			};
		}.start();
		
	}

	/**
	 * 安装文件
	 */
	public void installApk(File updateFile,Context context) {
		// Catching Throwable means any failure, including a context that is not an Activity, is
		// only printed and no install starts.
		try
		{
			Intent intent1 = new Intent("android.intent.action.VIEW");
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction("android.intent.action.VIEW");
			Uri data;
			// 判断版本大于等于7.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// The cast requires context to be an Activity; otherwise the ClassCastException is
				// caught below.
				data = FileProvider.getUriForFile(context, ((Activity) context).getApplicationInfo().packageName + ".download.fileprovider", updateFile);
				// 给目标文件临时授权
				intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				LogUtils.e("AutoUpdate", "7.0data="+data);
			} else {
				data = Uri.fromFile(updateFile);
				LogUtils.e("AutoUpdate", "111data="+data);
			}

			// This MIME type routes the intent to the package installer.
			intent1.setDataAndType(data, "application/vnd.android.package-archive");
			// FLAG_ACTIVITY_NEW_TASK, set above, is what allows a non-Activity context to start
			// it.
			context.startActivity(intent1);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * 从服务器获取APP版本号
	 */
	private void getAppVersion(){
		AsyncWebClient asw = AsyncWebClient.getInstance();
		// The server receives this code to compare with its latest release; it is 0 if the package
		// lookup failed.
		int appCode = getAppVersionCode(this.context);
		List<Param> params = new ArrayList<Param>();
		params.add(new Param("name", context.getPackageName()));
		params.add(new Param("versionCode",String.valueOf(appCode)));
		asw.stringRequest("/api/protal/app/checkAppVersion", params, new StringReqCallback(){

			@Override
			public void onSuccess(final String res) {
				JSONObject result;
				try {
					result = new JSONObject(res);
					int code = result.getInt("code");
					// Only JSON_RESULT_OK carries a "result" object, forwarded as msg.obj; any
					// other code means no update. Malformed JSON is only logged, and then the
					// handler gets no message.
					if(code == Constants.JSON_RESULT_OK){
						JSONObject json = result.getJSONObject("result");
						Message msg = new Message();
						msg.what = Constants.MSG_WHAT_UPDATEAPP;
						msg.obj = json;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = Constants.MSG_WHAT_NOTUPDATE;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					LogService.log(e);
				}
			}

			@Override
			public void onError(Throwable e) {
				Log.e("vd","111");
				// A failed plain request is retried once over HTTPS; if that also fails, the error
				// is only logged and the handler hears nothing.
				getAppVersionHttps();
				LogService.log(e);
			}
			
		});
	}

	/**
	 * Https
	 */
	private void getAppVersionHttps(){
		AsyncWebClient asw = AsyncWebClient.getInstance();
		int appCode = getAppVersionCode(this.context);
		List<Param> params = new ArrayList<>();
		params.add(new Param("name", context.getPackageName()));
		params.add(new Param("versionCode",String.valueOf(appCode)));
		// Uses the same parameters and result handling as getAppVersion, but goes through
		// stringRequestHttps and has no further fallback.
		asw.stringRequestHttps("/api/protal/app/checkAppVersion", params, new StringReqCallback(){

			@Override
			public void onSuccess(final String res) {
				Log.e("vd",res);
				JSONObject result;
				try {
					result = new JSONObject(res);
					int code = result.getInt("code");
					if(code == Constants.JSON_RESULT_OK){
						JSONObject json = result.getJSONObject("result");
						Message msg = new Message();
						msg.what = Constants.MSG_WHAT_UPDATEAPP;
						msg.obj = json;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = Constants.MSG_WHAT_NOTUPDATE;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					LogService.log(e);
				}
			}

			@Override
			public void onError(Throwable e) {
				LogService.log(e);
			}

		});
	}
	
	/**
	 * 获取APP应用的版本号
	 */
	public static String getAppVersionName(Context context) {
		// Stays "0" if the package lookup fails.
		String appVersionName = "0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ABLogUtil.e("getAppVersion");
		}
		ABLogUtil.d("该应用的版本号: " + appVersionName);
		return appVersionName;
	}
	
	/**
	 * Reads versionCode from this app's own PackageInfo; returns 0 if the lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		int appVersionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ABLogUtil.e("getAppVersion");
		}
		ABLogUtil.d("该应用的版本号: " + appVersionCode);
		return appVersionCode;
	}

	@Override
	public void processChange(long totalBytes, long downloadedBytes) {
		// Example: 512 of 2048 bytes gives 512 / 2048 * 100 = 25, shown as "已下载25%".
		Message msg = downloadHandler.obtainMessage(Constants.MSG_WHAT_DOWNLOADPROCESS,"已下载" + df.format((double) downloadedBytes / totalBytes * 100) + "%");
		downloadHandler.sendMessage(msg);
		// Completion is judged here from the byte counts; processFinish does nothing. At the total
		// it broadcasts BROADCAST_NAME, then removes the notification and stops the service.
		if(downloadedBytes >= totalBytes) {
			Intent it = new Intent(BROADCAST_NAME);
			sendBroadcast(it);
			cancelAll();
		}
	}

	@Override
	public void processFinish(JSONObject result) {
	}

	@Override
	public void failure(Throwable e) {
		// Posts the same failure text as downloadApp's catch block, then stops the service.
		Message msg = downloadHandler.obtainMessage(Constants.MSG_WHAT_DOWNLOADERROR,"下载更新文件失败");
		downloadHandler.sendMessage(msg);
		
		cancelAll();
	}
	
	/**
	 * 取消通知、停止服务
	 */
	private void cancelAll(){
		nm.cancel(notificationId);
		// stopSelf() without a start id stops the service whatever start requests are still
		// pending.
		this.stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
