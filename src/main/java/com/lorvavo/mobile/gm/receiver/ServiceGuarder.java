/*
 * Manages a one-shot watchdog alarm that broadcasts to WatchDogReceiver, and checks whether a
 * service class or a process name is currently listed by the ActivityManager. The set and cancel
 * methods build identical intents with request code 0, so cancelTimer obtains a PendingIntent
 * matching the scheduled one and removes that alarm.
 */
package com.lorvavo.mobile.gm.receiver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ServiceGuarder {
	/**
	 * 程序运行状态监听定时器设置
	 * 
	 * @param millis
	 */
	public static void setServiceWatchdogTimer(Context mContext, int millis) {
		Intent intent = new Intent();
		intent.setAction("com.lorvavo.action.watchdog.service");
		intent.setClass(mContext, WatchDogReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Wall-clock trigger: with millis 60000 the alarm fires about one minute from now, waking
		// the device if it is asleep.
		long triggerAtTime = System.currentTimeMillis() + millis;
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Setting again with the matching PendingIntent replaces the earlier alarm rather than
		// adding a second one.
		am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
	}

	/**
	 * 取消定时器
	 */
	public static void cancelTimer(Context mContext) {
		Intent intent = new Intent();
		intent.setAction("com.lorvavo.action.watchdog.service");
		intent.setClass(mContext, WatchDogReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are examined, so a match beyond them is reported as
		// not running.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
			}
		}
		return isRunning;
	}

	public static boolean isProcessRunning(Context mContext, String processName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> serviceList = activityManager
				.getRunningAppProcesses();
		// The loop does not stop at the first match; the result is true if any listed process has
		// exactly this name.
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).processName.equals(processName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}
}
