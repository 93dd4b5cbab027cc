package com.lorvavo.mobile.gm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.tool.LocationProcessService;

/**
 * 看门狗: receives the alarm that ServiceGuarder arms while a patrol is being recorded. If the
 * recording service has died it is restored from the database, otherwise it gets a liveness check;
 * then the next check is armed. Once recording stops (the flag is no longer "true") the chain ends;
 * LocationProcessService also cancels the alarm itself when it stops.
 */
public class WatchDogReceiver extends BroadcastReceiver {

	/**
	 * Same period as LocationProcessService.startGuardThread.
	 */
	private static final int WATCHDOG_PERIOD = 1000 * 10;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the watchdog action is handled; any other broadcast reaching this receiver is
		// ignored.
		if (intent == null || !Constants.ACTION_WATCHDOG_OF_SERVICE.equals(intent.getAction())) {
			return;
		}
		String recording = AppPrefs.getSharedString(context, Constants.MARKFLAG_TRACRECORDING, "false");
		// Returning here without rearming is what ends the alarm chain once recording has stopped.
		if (!"true".equals(recording)) {
			return;
		}
		try {
			if (!ServiceGuarder.isServiceRunning(context, LocationProcessService.class.getName())) {
				// 服务已被杀死，从数据库恢复轨迹记录
				LogService.log("watchdog: restore LocationProcessService");
				LocationProcessService.restoreProcessService(context);
			} else {
				// A start carrying the verify key only checks that the service is alive.
				Intent verify = new Intent(context, LocationProcessService.class);
				verify.putExtra(Constants.INTENTKEY_VERIFYTRACELOCATE, "true");
				LocationProcessService.startProcessService(context, verify);
			}
		} catch (Exception e) {
			// A background start may be refused by the system; the next alarm tries again.
			LogService.log(e);
		}
		// Rearmed even after a refused or failed start, so a single failure does not end the
		// watchdog.
		ServiceGuarder.setServiceWatchdogTimer(context, WATCHDOG_PERIOD);
	}
}
