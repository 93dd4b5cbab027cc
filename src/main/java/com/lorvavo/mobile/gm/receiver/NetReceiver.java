/*
 * On each broadcast, checks a stored login flag and network connectivity, then launches two
 * background threads that upload pending track data and pending event data, and starts the
 * upload-completion service.
 */
package com.lorvavo.mobile.gm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.UploadTaskCompleteIntentService;
import com.lorvavo.mobile.gm.util.SyncEventUtil;
import com.lorvavo.mobile.gm.util.SyncTrackUtil;
import com.lorvavo.mobile.gm.util.SysUtils;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;

public class NetReceiver extends BroadcastReceiver {

	private TrackService trackService;
	private EventService eventService;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The flag defaults to 1 when absent, so uploads run only after 0 has been stored.
		if (AppPrefs.getSharedInt(context, "user_login", 1) == 0) {
			if (SysUtils.isConntected(context)) {
		 
				LogService.log("轨迹上传4");

				upLoadFile(new SyncTrackUtil(context));
				upLoadEvent(new SyncEventUtil(context));

				LogService.log("轨迹上传4");

				// Started right after the threads are launched, not after they finish, so it can
				// run while uploads are still in progress.
				context.startService(new Intent(context, UploadTaskCompleteIntentService.class));
			}
		}

	}

	private void upLoadEvent(final SyncEventUtil syncEventUtil) {
		asyncExecute(new AsyncExecutor() {
			@Override
			public void execute() {
				syncEventUtil.upLoadFile();
			}
		});
	}

	private void upLoadFile(final SyncTrackUtil mSyncTrackUtil) {
		asyncExecute(new AsyncExecutor() {
			@Override
			public void execute() {
				mSyncTrackUtil.upLoadFile();
			}
		});

	}

	/**
	 * Each call starts a new thread that nothing waits for, so onReceive returns before the upload
	 * work completes.
	 */
	public void asyncExecute(final AsyncExecutor contract) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				contract.execute();
			}
		});
		thread.start();
	}
}
