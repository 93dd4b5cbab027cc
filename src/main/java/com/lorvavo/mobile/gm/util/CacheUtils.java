package com.lorvavo.mobile.gm.util;

import java.io.File;

/**
 * 缓存清理
 */
public class CacheUtils {

	private CacheUtils() {
	}

	/**
	 * Deletes a file, or a directory with everything below it, the directory itself included.
	 * A missing or null file is ignored; entries that cannot be deleted are left in place and the
	 * rest is still removed.
	 */
	public static void DeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children are deleted first because delete() cannot remove a directory that is not empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error; the directory is then left for delete() to
			// fail on.
			if (children != null) {
				for (File child : children) {
					DeleteFile(child);
				}
			}
		}
		file.delete();
	}
}
