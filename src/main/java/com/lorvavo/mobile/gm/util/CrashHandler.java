package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.lorvavo.mobile.gm.service.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 全局未捕获异常处理
 *
 * Installed once from RouteApp.onCreate. A crash on any thread is written, with the app version,
 * device and stack trace, to files/crash/crash-<time>.log under the app's private files
 * directory, and is then handed to the handler that was installed before (the system one, which
 * ends the process). Bugly, initialised after this, installs its own handler in front and chains
 * to this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	public static final String CRASH_DIRECTORY = "crash";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Calling it again only updates the context; the handler is never chained to itself.
	 */
	public synchronized void initCrash(Context context) {
		// The application context is kept because this singleton outlives any activity it may be
		// handed.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second call would record this handler as its own previous one, and
		// a crash would recurse.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Guarded by Throwable so that a failure while writing the report still lets the crash
		// reach the previous handler.
		try {
			File file = saveCrashInfo(thread, ex);
			Log.e(TAG, "crash saved to " + file, ex);
		} catch (Throwable t) {
			Log.e(TAG, "crash not saved", t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			// With no previous handler the process is ended here. Returning would leave a dead
			// thread in a live process.
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * Writes one file per crash and returns it.
	 */
	private File saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		File dir = new File(context.getFilesDir(), CRASH_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name has second resolution, so two crashes in the same second write the same file
		// and the later one replaces the earlier.
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + ".log");

		StringBuilder sb = new StringBuilder();
		sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append('\n');
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("app: ").append(context.getPackageName()).append(' ')
					.append(info.versionName).append(" (").append(info.versionCode).append(")\n");
		} catch (Exception e) {
			// Without package info, the report still names the package.
			sb.append("app: ").append(context.getPackageName()).append('\n');
		}
		sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE)
				.append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("thread: ").append(thread == null ? "?" : thread.getName()).append('\n');
		sb.append(LogService.eToString(ex));

		FileOutputStream out = new FileOutputStream(file);
		try {
			// Written as UTF-8 so the report reads the same whatever the device's default charset
			// is.
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return file;
	}
}
