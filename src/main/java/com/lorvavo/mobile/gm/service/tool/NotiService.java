package com.lorvavo.mobile.gm.service.tool;

import android.app.Service;

/**
 * 带常驻通知的后台服务
 *
 * Base of LocationProcessService: a plain android Service (so the subclass is a Context and can
 * start foreground, register receivers and send broadcasts) that shows its state in an ongoing
 * notification through startForeground. When the service is destroyed the ongoing notice is
 * taken down with it, so no stale "recording" notice stays behind.
 */
public abstract class NotiService extends Service {

	@Override
	public void onDestroy() {
		// Passing true removes the ongoing notification as well as leaving the foreground state.
		stopForeground(true);
		super.onDestroy();
	}
}
