package com.lorvavo.mobile.gm.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * The file path behind a uri handed back by a picker: a file:// uri gives its path; a
	 * content:// uri (media store, or a document of the external-storage, downloads or media
	 * providers) gives the "_data" column of its row. Returns null when the uri names no local
	 * file.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:DCIM/x.jpg"
				String[] split = docId.split(":");
				// Only the primary volume maps to a path; other volumes give null.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
				}
				return null;
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				// "raw:" ids carry the file path itself.
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				try {
					// Non-numeric download ids give null.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42"
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null || split.length < 2) {
					return null;
				}
				// split[1] is the row id in the media table.
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/**
	 * The "_data" column of the first matching row. Null when there is no row or column, or when
	 * the query fails.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return index < 0 ? null : cursor.getString(index);
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Deletes the file at path. Returns true when it was deleted; a blank path, a missing file or
	 * a directory returns false and deletes nothing.
	 */
	public static boolean deleteFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		// Surrounding spaces in the path are ignored.
		File file = new File(path.trim());
		return file.isFile() && file.delete();
	}
}
