package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 本应用数据清理管理器
 */
public class DataCleanManager {

	private DataCleanManager() {
	}

	/**
	 * The versionCode of this installed package, or 0 when the package info cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ABLogUtil.e("getVersionCode: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 清除本应用所有数据库(/data/data/<包名>/databases)
	 *
	 * Every database of the app is deleted together with its journal files, so each open helper
	 * creates its tables again on its next open.
	 */
	public static void cleanDatabases(Context context) {
		// Returns names, not paths; deleteDatabase resolves each name in the app's databases
		// directory.
		String[] names = context.databaseList();
		// A null list is treated like an empty one: nothing is deleted.
		if (names == null) {
			return;
		}
		for (String name : names) {
			// databaseList also lists the -journal / -wal / -shm files, which deleteDatabase
			// removes together with their database.
			if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
				continue;
			}
			// False when the file could not be removed or was already gone; the result is only
			// logged.
			boolean deleted = context.deleteDatabase(name);
			ABLogUtil.i("cleanDatabases " + name + " " + deleted);
		}
	}
}
