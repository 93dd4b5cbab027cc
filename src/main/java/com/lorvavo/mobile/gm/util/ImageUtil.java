package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照、录像、水印
 *
 * Capture helpers of the forestry record screens (organisation, enterprise, peasant, patrol
 * confirmation). Their files live under one media root on the shared storage, "incar":
 * saveImage takes a folder below that root ("组织管理/<county>"), while takeVideo is handed the
 * folder with the root already in front ("incar/组织管理/<county>"). Either way a file ends up at
 * <storage>/incar/<folder>/<name>, and the upload key is its last two path segments.
 *
 * takePhoto and takeVideo answer the calling screen's onActivityResult with request codes 20 and
 * 40; a video's RESULT_OK carries its file path in the extra "path".
 */
public class ImageUtil {

	/**
	 * Request codes the calling screens compare in onActivityResult; changing one means changing
	 * every screen that checks it.
	 */
	private static final int REQUEST_PHOTO = 20;
	private static final int REQUEST_VIDEO = 40;
	private static final String MEDIA_ROOT = "incar";
	private static final String EXTRA_PATH = "path";

	private static final String EXTRA_DIR = "dir";
	private static final String EXTRA_NAME = "name";

	private ImageUtil() {
	}

	public static int dp2px(Context context, float dp) {
		return OtherUtils.dip2px(context, dp);
	}

	/**
	 * Opens the camera for one photo, written to the app's temp image (the same file
	 * TakePhotoActivity uses); saveImage picks it up once the screen gets RESULT_OK for 20. An
	 * older temp image is deleted first, so a cancelled shot leaves nothing to pick up.
	 */
	public static void takePhoto(Activity activity) {
		File file = new File(ImgStoreService.getTempImgPath());
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}
		Uri imageUri;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".img.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			imageUri = Uri.fromFile(file);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		try {
			activity.startActivityForResult(intent, REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			LogService.log(e);
			Toast.makeText(activity, "没有可用的相机", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the photo just taken (the temp image) as <storage>/incar/<dir>/<fileName> with the
	 * watermark text drawn in its lower left corner (one line per "\n"; null or empty draws
	 * nothing), and returns the saved file's absolute path. The temp image is removed afterwards.
	 * Returns null when there is no photo to save or it cannot be written.
	 */
	public static String saveImage(Context context, String dir, String watermark, String fileName) {
		File temp = new File(ImgStoreService.getTempImgPath());
		// 1920 is passed as the bound for both sides, which also bounds the full-size copy
		// drawWatermark makes.
		Bitmap photo = ImgStoreService.readImage(temp.getPath(), 1920, 1920);
		if (photo == null) {
			LogService.log("saveImage: no photo at " + temp.getPath());
			return null;
		}
		Bitmap marked = drawWatermark(photo, watermark);

		// A null or blank dir gives the media root itself.
		File folder = new File(getMediaRoot(), trimSlashes(dir));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File out = new File(folder, fileName);
		OutputStream os = null;
		try {
			os = new FileOutputStream(out);
			marked.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.flush();
		} catch (IOException e) {
			LogService.log(e);
			return null;
		} finally {
			close(os);
			// drawWatermark hands back the same object when there is no text, so the copy is
			// recycled only when it is a separate bitmap. photo is recycled in every case, after
			// compress has finished with it.
			if (marked != photo) {
				marked.recycle();
			}
			photo.recycle();
		}
		// The temp image is deleted only after a successful write, so a failed save leaves the
		// photo in place for another try.
		temp.delete();
		return out.getAbsolutePath();
	}

	/**
	 * Opens the camera for one video through VideoCaptureActivity, which stores the clip as
	 * <storage>/<dir>/<name>.mp4 and answers request 40 with RESULT_OK and the path in "path".
	 */
	public static void takeVideo(Activity activity, String dir, String name) {
		Intent intent = new Intent(activity, VideoCaptureActivity.class);
		intent.putExtra(EXTRA_DIR, dir);
		intent.putExtra(EXTRA_NAME, name);
		activity.startActivityForResult(intent, REQUEST_VIDEO);
	}

	private static File getMediaRoot() {
		return new File(Environment.getExternalStorageDirectory(), MEDIA_ROOT);
	}

	/**
	 * Null gives ""; e.g. " /组织管理/x/ " gives "组织管理/x".
	 */
	private static String trimSlashes(String path) {
		if (path == null) {
			return "";
		}
		String p = path.trim();
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/**
	 * A mutable copy of the photo with the text drawn on it: white with a dark outline so it reads
	 * on any background, sized to the photo (1/30 of the shorter side).
	 */
	private static Bitmap drawWatermark(Bitmap photo, String watermark) {
		if (TextUtils.isEmpty(watermark)) {
			return photo;
		}
		// A decoded bitmap may be immutable, and a Canvas can only draw on a mutable one, so the
		// text goes on a copy.
		Bitmap copy = photo.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		// E.g. a 1920x1080 photo gets 36px text, an 18px margin and a 4.5px outline; the text is
		// never smaller than 12px.
		float textSize = Math.max(12f, Math.min(copy.getWidth(), copy.getHeight()) / 30f);
		float margin = textSize / 2;

		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setTextSize(textSize);
		stroke.setColor(Color.BLACK);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(textSize / 8);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setTextSize(textSize);
		fill.setColor(Color.WHITE);

		String[] lines = watermark.split("\n");
		float lineHeight = textSize * 1.3f;
		// The first baseline sits so that the last line's baseline is one margin above the bottom
		// edge. E.g. 3 lines of 36px text (line height 46.8) start at height - 18 - 93.6.
		float y = copy.getHeight() - margin - lineHeight * (lines.length - 1);
		for (String line : lines) {
			// The outline is drawn first so the white fill covers its inner half, leaving a dark
			// rim around each letter.
			canvas.drawText(line, margin, y, stroke);
			canvas.drawText(line, margin, y, fill);
			y += lineHeight;
		}
		return copy;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * 录像
	 *
	 * Hands the recording to the device's camera (ACTION_VIDEO_CAPTURE), copies the clip it gets
	 * back to <storage>/<dir>/<name>.mp4 and finishes with RESULT_OK and "path". A cancelled or
	 * failed recording finishes with RESULT_CANCELED. Registered in the manifest as
	 * .util.ImageUtil$VideoCaptureActivity.
	 */
	public static class VideoCaptureActivity extends Activity {

		private static final int REQUEST_CAPTURE = 1;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A non-null state means the activity was recreated after the camera had already been
			// started. Starting it again would open a second recorder; the first recording still
			// answers in onActivityResult.
			if (savedInstanceState != null) {
				return;
			}
			Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality 0 asks the camera app for its low-quality setting, which keeps the clip
			// small.
			capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			try {
				startActivityForResult(capture, REQUEST_CAPTURE);
			} catch (ActivityNotFoundException e) {
				LogService.log(e);
				Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode != REQUEST_CAPTURE) {
				return;
			}
			String path = null;
			// A camera app may answer RESULT_OK without a content Uri; that is treated like a
			// cancel.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				path = copyClip(data.getData());
			}
			if (path != null) {
				Intent result = new Intent();
				result.putExtra(EXTRA_PATH, path);
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}

		private String copyClip(Uri clip) {
			// Unlike saveImage, dir here is relative to the storage root itself, so callers put
			// "incar/" in front.
			String dir = trimSlashes(getIntent().getStringExtra(EXTRA_DIR));
			String name = getIntent().getStringExtra(EXTRA_NAME);
			if (TextUtils.isEmpty(name)) {
				name = String.valueOf(System.currentTimeMillis());
			}
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// ".mp4" is added only when missing, so "a" and "a.mp4" name the same file, which is
			// overwritten.
			File out = new File(folder, name.endsWith(".mp4") ? name : name + ".mp4");
			InputStream in = null;
			OutputStream os = null;
			try {
				in = getContentResolver().openInputStream(clip);
				if (in == null) {
					return null;
				}
				os = new FileOutputStream(out);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
				os.flush();
				return out.getAbsolutePath();
			} catch (IOException e) {
				LogService.log(e);
				// The partly written file is removed so a failed copy leaves no truncated clip
				// behind.
				out.delete();
				return null;
			} finally {
				close(in);
				close(os);
			}
		}
	}
}
