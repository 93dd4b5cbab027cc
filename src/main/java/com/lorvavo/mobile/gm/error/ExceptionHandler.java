package com.lorvavo.mobile.gm.error;

import android.app.Activity;
import android.util.Log;

import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.service.LogService;

import java.lang.ref.WeakReference;

/**
 * 界面未捕获异常处理
 *
 * Installed by the main screen. An uncaught exception is appended to the app log file
 * (LogService, <external storage>/route/log.txt) with the name of the screen it was installed
 * from, the open screens are finished, and the exception goes on to the handler that was in place
 * before (CrashHandler and the system handler after it), which ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "ExceptionHandler";

	private static ExceptionHandler instance;

	/**
	 * Held weakly so the handler, which lives as long as the process, does not keep a finished
	 * screen in memory. It may read null afterwards.
	 */
	private WeakReference<Activity> activityRef;
	private Thread.UncaughtExceptionHandler previousHandler;

	private ExceptionHandler() {
	}

	public static synchronized ExceptionHandler getInstance() {
		if (instance == null) {
			instance = new ExceptionHandler();
		}
		return instance;
	}

	/**
	 * Calling it again (the screen recreated) only switches the screen; the handler is never
	 * chained to itself.
	 */
	public synchronized void init(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			// Remembered before the replacement so the crash still reaches the earlier handler. It
			// is null when none was installed.
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Activity activity = activityRef != null ? activityRef.get() : null;
		String where = activity != null ? activity.getClass().getSimpleName() : "-";
		// Each step is guarded on its own, so a failure while logging or finishing screens never
		// keeps the exception from reaching previousHandler.
		try {
			LogService.log("uncaught exception in " + where + " on thread "
					+ (thread != null ? thread.getName() : "?") + "\n" + LogService.eToString(ex));
		} catch (Throwable t) {
			// the log file cannot be written (for example no external storage)
			Log.e(TAG, "log not written", t);
		}
		try {
			AppContext.destroy();
		} catch (Throwable t) {
			Log.e(TAG, "finish failed", t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			// With no earlier handler, the process is ended here so it does not keep running after
			// the crash.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
