package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.os.Environment;

import com.lorvavo.mobile.gm.RouteApp;

import java.io.File;

/**
 * 应用存储目录
 *
 * The app keeps its files in one folder "route" on the shared external storage, the same folder
 * as the log file (Constants.SD_LOG = "/route/log.txt"). When external storage is not mounted the
 * folder is made under the app's private files directory instead.
 */
public class EnvirUtils {

	public static final String APP_DIRECTORY = "route";

	private EnvirUtils() {
	}

	/**
	 * The app folder's path joined with sub, with no trailing "/": getAppDirectory("apk") gives
	 * ".../route/apk", so callers add "/" before a file name. sub may also name a file
	 * ("data.json"). Directories are not created here; callers make them when they write.
	 */
	public static String getAppDirectory(String sub) {
		File root = getAppRoot();
		if (sub == null || sub.length() == 0) {
			return root.getPath();
		}
		// "/apk" and "apk" give the same path.
		if (sub.startsWith("/")) {
			sub = sub.substring(1);
		}
		return new File(root, sub).getPath();
	}

	private static File getAppRoot() {
		// External storage is used whenever it is mounted, so files move to private storage only
		// while it is not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY);
		}
		Context context = RouteApp.getContext();
		if (context != null) {
			return new File(context.getFilesDir(), APP_DIRECTORY);
		}
		// Without an app context the external path is returned even though it is not mounted.
		return new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY);
	}
}
