/*
 * Queries MediaStore for external JPEG and PNG images and groups their paths into PhotoFloder
 * objects, keyed by the absolute path of each parent directory. An extra group under a fixed key
 * collects every photo and shares the same Photo instances as the folder groups. Rows arrive
 * newest first and are appended in that order, so every list is sorted newest first.
 */
package com.lorvavo.mobile.gm.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvavo.mobile.gm.domain.Photo;
import com.lorvavo.mobile.gm.domain.PhotoFloder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoUtils {

	public static Map<String, PhotoFloder> getPhotos(Context context) {
		// photos grouped by folder path, plus one group holding all photos
		Map<String, PhotoFloder> mGroupMap = new HashMap<String, PhotoFloder>();
		// The aggregate group is put into the map before the scan, so it exists even when no
		// images are found; the map then holds only this entry.
		PhotoFloder photoFloder = new PhotoFloder();
		photoFloder.setName("\u6240\u6709\u56fe\u7247");
		photoFloder.setDirPath("\u6240\u6709\u56fe\u7247");
		photoFloder.setPhotoList(new ArrayList<Photo>());
		mGroupMap.put("\u6240\u6709\u56fe\u7247", photoFloder);
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver = context.getContentResolver();
		// only jpeg and png images, newest first
		Cursor cursor = mContentResolver.query(mImageUri,
				null,
				"mime_type in(?, ?)",
						new String[] { "image/jpeg", "image/png" },
						"date_modified desc");

		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATA));

			// A path with no parent directory is skipped and appears in no group, not even the
			// aggregate.
			File parentFile = new File(path).getParentFile();
			if (parentFile == null)
				continue;
			String dirPath = parentFile.getAbsolutePath();
			PhotoFloder floder;
			List<Photo> photoList;
			// For a folder seen before, the Photo is appended to that folder's list and to the
			// aggregate list, and continue skips the creation branch.
			if (mGroupMap.containsKey(dirPath)) {
				Photo photo = new Photo(path);
				mGroupMap.get(dirPath).getPhotoList().add(photo);
				mGroupMap.get("\u6240\u6709\u56fe\u7247").getPhotoList().add(photo);
				continue;
			} else {
				floder = new PhotoFloder();
				photoList = new ArrayList<Photo>();
				Photo photo = new Photo(path);
				photoList.add(photo);
				floder.setPhotoList(photoList);
				floder.setDirPath(dirPath);
				// The folder name is the last path segment, so "/storage/emulated/0/DCIM/Camera"
				// gives "Camera".
				floder.setName(dirPath.substring(
						dirPath.lastIndexOf(File.separator) + 1,
						dirPath.length()));
				mGroupMap.put(dirPath, floder);
				mGroupMap.get("\u6240\u6709\u56fe\u7247").getPhotoList().add(photo);

			}
		}
		cursor.close();
		return mGroupMap;
	}
}
