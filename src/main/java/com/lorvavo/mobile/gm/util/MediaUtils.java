/*
 * Static helpers for local media: mapping a content Uri to its file path, taking one frame of a
 * video and scaling it, reading a file's duration with MediaMetadataRetriever, and playing a raw
 * sound once with a completion callback. The class has no fields, so each method stands alone.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorvavo.mobile.gm.service.LogService;

import java.io.File;

public class MediaUtils {
	/**
	 * Reads the DATA column of the first row only, because the loop breaks after one pass. Returns
	 * null when the Uri is null or the query returns no rows.
	 */
	public static String getMediaPath(Context context, Uri uri) {
		if (uri != null) {
			String ret = null;
			Cursor cursor = context.getContentResolver().query(uri, null, null,
					null, null);
			while (cursor.moveToNext()) {
				ret = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DATA));
				break;
			}

			cursor.close();
			return ret;

		} else {
			return null;
		}

	}

	/**
	 * Returns null for an empty path, a missing file, or when no frame could be read. Otherwise
	 * the frame is stretched with filtering to exactly width by height, so the aspect ratio is not
	 * kept.
	 */
	public static Bitmap createVideoThumbnail(String filePath, int width,
			int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(filePath))
			return null;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		try {
			retriever.setDataSource(filePath);
			// A negative time lets the retriever return any frame it treats as representative.
			bitmap = retriever.getFrameAtTime(-1);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {

			}
		}
		if (bitmap == null)
			return null;
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return bitmap;
	}

	/**
	 * Returns the duration of the media file in milliseconds, or 0 if it cannot be read.
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Integer getVoiceDuration(Context context, String url) {
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		int duration = 0;
		try {
			retr.setDataSource(url);
			String time = retr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A missing duration key leaves 0. A non-numeric value throws NumberFormatException,
			// which the IllegalArgumentException branch catches and logs, so the result is still
			// 0.
			if (null != time)
				duration = Integer.parseInt(time);
		} catch (IllegalArgumentException ex) {
			LogService.log(ex);
			ex.printStackTrace();
		} catch (Exception ex) {
			LogService.log(ex);
		} finally {
			try {
				retr.release();
			} catch (Exception ex) {
				LogService.log(ex);
			}
		}

		return duration;
	}
	
	/**
	 * Plays the given raw resource a single time.
	 * @param context
	 * @param resid
	 */
	public static void playOnce(Context context, int resid,final DlgCallback callback) {
		MediaPlayer mPlayer;
		mPlayer = MediaPlayer.create(context, resid);
		mPlayer.setLooping(false);  
		
		mPlayer.start();  

		// release the player once playback has finished
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is released before the callback runs, and the callback always
				// receives the text "completion".
				mPlayer.release();
				if (null != callback) {
					callback.callback("completion");
				}
			}
		});
    }
}
