/*
 * Lets the user pick a part of a picture and returns that part as a new JPEG file. onCreate reads
 * the options from the intent, decodes the picture at a reduced size and builds the screen.
 * CropView keeps the frame in view coordinates while the user drags it. save asks CropView for the
 * frame in picture pixels, cuts out and optionally scales that part, and writes it out. The
 * decoded bitmap is shared by the activity and CropView and is recycled by the activity in
 * onDestroy; bitmaps derived from it are recycled once written.
 */
package com.lorvavo.mobile.gm.util.crop_pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.EnvirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪
 *
 * Shows the picture at the extra "image-path" with a crop frame the user moves (drag inside it)
 * and resizes (drag a corner). The frame keeps the proportion aspectX:aspectY when both are
 * given. "保存" cuts the framed part out, scales it to outputX x outputY when "scale" is true,
 * writes it as a JPEG in the app's temp folder and finishes with RESULT_OK and that file's path
 * in "image-path"; "取消" or the back key finish with RESULT_CANCELED and no data.
 */
public class CropImage extends Activity {

	/**
	 * Extra key used both for the input picture and for the path of the written crop in the result
	 * intent.
	 */
	private static final String IMAGE_PATH = "image-path";

	/** Longest side the picture is decoded at, to keep memory use bounded. */
	private static final int MAX_DECODE_SIDE = 2048;

	/**
	 * Decoded picture shared with cropView; crops are cut from it, and it is freed only in
	 * onDestroy.
	 */
	private Bitmap bitmap;
	private CropView cropView;
	/**
	 * A crop is scaled only when scale is true and both outputX and outputY are above zero;
	 * otherwise it keeps its own pixel size.
	 */
	private boolean scale;
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		scale = intent.getBooleanExtra("scale", false);
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		// Zero or a negative value on either side turns the proportion off, so the frame can take
		// any shape.
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);

		// A missing file or an undecodable picture ends the activity at once with RESULT_CANCELED,
		// before any view is built.
		bitmap = decode(path);
		if (bitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		cropView = new CropView(this, bitmap, aspectX, aspectY);
		// Height 0 with weight 1 gives the crop view all the height the button bar leaves.
		root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		Button cancel = new Button(this);
		cancel.setText("取消");
		Button save = new Button(this);
		save.setText("保存");
		bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		Rect crop = cropView.getCropRect();
		// A crop with no width or height is refused, and the activity stays open.
		if (crop.width() <= 0 || crop.height() <= 0) {
			Toast.makeText(this, "请选择裁剪区域", Toast.LENGTH_SHORT).show();
			return;
		}
		// Bitmap.createBitmap may hand back the source itself when the rectangle covers the whole
		// picture, which is why the recycling below compares against bitmap before freeing
		// anything.
		Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		if (scale && outputX > 0 && outputY > 0) {
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
			// The intermediate crop is freed only when it is a separate object from both the
			// scaled result and the decoded picture; recycling the picture here would break the
			// view that still draws it.
			if (scaled != cropped && cropped != bitmap) {
				cropped.recycle();
			}
			cropped = scaled;
		}
		File dir = new File(EnvirUtils.getAppDirectory(Constants.SD_TEMPDIRECTORY));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The current time in milliseconds keeps the names of successive crops apart.
		File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			// JPEG at quality 95; any transparency in the crop is lost, since JPEG has no alpha.
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
		} catch (IOException e) {
			LogService.log(e);
			Toast.makeText(this, "保存裁剪图片失败", Toast.LENGTH_SHORT).show();
			// On a write error the activity stays open so the user can try again; the finally
			// block still closes the stream and frees the crop before this return takes effect.
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
			// Runs on success and failure alike, so the crop is freed before the result is sent;
			// only the file path goes back to the caller.
			if (cropped != bitmap) {
				cropped.recycle();
			}
		}
		Intent data = new Intent();
		data.putExtra(IMAGE_PATH, out.getPath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bitmap is still null when decoding failed in onCreate, hence the check.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Reads only the picture size first, then doubles the sample size until both sides fit within
	 * MAX_DECODE_SIDE. For a 5000 x 3000 picture the loop tries 1 (5000 is too wide), then 2 (2500
	 * is still too wide), and stops at 4, so the picture decodes at about 1250 x 750. Returns null
	 * for a null or missing path.
	 */
	private static Bitmap decode(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// If the bounds pass cannot read the file, outWidth and outHeight are -1, the loop ends at
		// once, and the second decode returns null.
		while (options.outWidth / sample > MAX_DECODE_SIDE || options.outHeight / sample > MAX_DECODE_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picture fitted into the view with the crop frame over it; everything outside the frame
	 * is dimmed. The frame is kept in view coordinates and mapped back to the picture on save.
	 */
	private static class CropView extends View {

		/**
		 * Smallest frame side and the reach of a corner handle, in dp; both are multiplied by
		 * density where they are used.
		 */
		private static final float MIN_SIDE_DP = 48;
		private static final float HANDLE_DP = 24;

		private final Bitmap bitmap;
		/**
		 * Width divided by height of the frame, or 0 when no proportion is set.
		 */
		private final float aspect;
		/**
		 * Where the fitted picture lies in the view; it is set in onSizeChanged and stays empty
		 * until then.
		 */
		private final RectF imageRect = new RectF();
		/**
		 * Crop frame in view coordinates; move and resize keep it inside imageRect.
		 */
		private final RectF frame = new RectF();
		private final Paint dim = new Paint();
		private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final float density;

		/**
		 * Touch modes name what the current drag changes; hit chooses one on ACTION_DOWN.
		 */
		private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4, RIGHT_BOTTOM = 5;
		private int mode = NONE;
		/**
		 * Previous touch point: move uses the step from it, while resize uses only the absolute
		 * point.
		 */
		private float lastX;
		private float lastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
			super(context);
			this.bitmap = bitmap;
			this.aspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
			density = context.getResources().getDisplayMetrics().density;
			dim.setColor(0x99000000);
			border.setColor(Color.WHITE);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(2 * density);
		}

		/**
		 * Fits the picture inside the view, keeping its proportion, and centres it; then it puts a
		 * centred frame over it. For a 1080 x 1500 view and a 1250 x 750 picture, s = min(0.864,
		 * 2) = 0.864, so the picture fills 1080 x 648 at top 426. With aspect 1, the 864 x 518.4
		 * starting frame narrows to 518.4 x 518.4. Every size change resets the frame.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float s = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			float iw = bitmap.getWidth() * s;
			float ih = bitmap.getHeight() * s;
			imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);

			// Largest frame of the wanted proportion at 80% of the picture, centred.
			float fw = imageRect.width() * 0.8f;
			float fh = imageRect.height() * 0.8f;
			if (aspect > 0) {
				if (fw / fh > aspect) {
					fw = fh * aspect;
				} else {
					fh = fw / aspect;
				}
			}
			frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
					imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The picture is drawn first, then four dim bands above, below, left and right of the
			// frame, so only the frame stays bright; the bands stop at imageRect, leaving the area
			// around the picture untouched.
			canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, dim);
			canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, dim);
			canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, dim);
			canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, dim);
			canvas.drawRect(frame, border);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mode = hit(x, y);
				lastX = x;
				lastY = y;
				// Returning false when the touch misses both the frame and its corners passes the
				// gesture on, and this view gets none of its later events.
				return mode != NONE;
			case MotionEvent.ACTION_MOVE:
				if (mode == MOVE) {
					// move works on the step since the last event, so lastX and lastY must be
					// updated after every move event.
					move(x - lastX, y - lastY);
				} else if (mode != NONE) {
					resize(x, y);
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		/**
		 * Corners are tested before the inside, so a touch near a corner resizes even though it
		 * also lies inside the frame. A corner zone reaches HANDLE_DP on both sides of each edge,
		 * so it also catches touches just outside the frame.
		 */
		private int hit(float x, float y) {
			float h = HANDLE_DP * density;
			boolean left = Math.abs(x - frame.left) < h;
			boolean right = Math.abs(x - frame.right) < h;
			boolean top = Math.abs(y - frame.top) < h;
			boolean bottom = Math.abs(y - frame.bottom) < h;
			if (left && top) {
				return LEFT_TOP;
			} else if (right && top) {
				return RIGHT_TOP;
			} else if (left && bottom) {
				return LEFT_BOTTOM;
			} else if (right && bottom) {
				return RIGHT_BOTTOM;
			} else if (frame.contains(x, y)) {
				return MOVE;
			}
			return NONE;
		}

		private void move(float dx, float dy) {
			// Clamps the step so the frame cannot leave the picture: with frame.left at 40 and
			// imageRect.left at 0, a step of -100 becomes -40.
			dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
			dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
			frame.offset(dx, dy);
		}

		/**
		 * Moves the dragged corner to (x, y) while the opposite corner stays put, keeping the
		 * proportion, a minimum size and the frame inside the picture.
		 */
		private void resize(float x, float y) {
			// The corner opposite the dragged one stays fixed. dirX and dirY are -1 when the
			// dragged corner lies left of or above that corner, so (x - fixedX) * dirX is the
			// wanted width in either direction.
			float fixedX = mode == LEFT_TOP || mode == LEFT_BOTTOM ? frame.right : frame.left;
			float fixedY = mode == LEFT_TOP || mode == RIGHT_TOP ? frame.bottom : frame.top;
			float dirX = mode == LEFT_TOP || mode == LEFT_BOTTOM ? -1 : 1;
			float dirY = mode == LEFT_TOP || mode == RIGHT_TOP ? -1 : 1;
			// maxW and maxH are the room between the fixed corner and the picture edge in the drag
			// direction.
			float maxW = dirX < 0 ? fixedX - imageRect.left : imageRect.right - fixedX;
			float maxH = dirY < 0 ? fixedY - imageRect.top : imageRect.bottom - fixedY;
			float min = MIN_SIDE_DP * density;

			float w = Math.max(min, Math.min((x - fixedX) * dirX, maxW));
			float h = Math.max(min, Math.min((y - fixedY) * dirY, maxH));
			// With a proportion set, the longer side is shortened to match, and then both sides
			// are cut back to the room available; for aspect 1 and a drag giving w 300 and h 200,
			// w becomes 200.
			if (aspect > 0) {
				if (w / h > aspect) {
					w = h * aspect;
				} else {
					h = w / aspect;
				}
				if (w > maxW) {
					w = maxW;
					h = w / aspect;
				}
				if (h > maxH) {
					h = maxH;
					w = h * aspect;
				}
			}
			// These caps keep the frame inside the picture even when the minimum side is larger
			// than the room left, and in that case the frame ends up smaller than the minimum.
			w = Math.min(w, maxW);
			h = Math.min(h, maxH);
			float left = dirX < 0 ? fixedX - w : fixedX;
			float top = dirY < 0 ? fixedY - h : fixedY;
			frame.set(left, top, left + w, top + h);
		}

		/**
		 * The frame in picture pixels, clipped to the picture.
		 */
		Rect getCropRect() {
			if (imageRect.width() <= 0) {
				// Not laid out yet: the largest centred part of the wanted proportion.
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				if (aspect > 0) {
					if ((float) w / h > aspect) {
						w = Math.round(h * aspect);
					} else {
						h = Math.round(w / aspect);
					}
				}
				// Centres the part: a 1250 x 750 picture with aspect 1 gives w 750, left (1250 -
				// 750) / 2 = 250 and top 0.
				int left = (bitmap.getWidth() - w) / 2;
				int top = (bitmap.getHeight() - h) / 2;
				return new Rect(left, top, left + w, top + h);
			}
			// One scale serves both axes because onSizeChanged kept the picture's proportion;
			// rounding may push an edge just past the picture, and the clipping below absorbs
			// that.
			float s = bitmap.getWidth() / imageRect.width();
			int left = Math.round((frame.left - imageRect.left) * s);
			int top = Math.round((frame.top - imageRect.top) * s);
			int right = Math.round((frame.right - imageRect.left) * s);
			int bottom = Math.round((frame.bottom - imageRect.top) * s);
			Rect r = new Rect(Math.max(0, left), Math.max(0, top),
					Math.min(bitmap.getWidth(), right), Math.min(bitmap.getHeight(), bottom));
			return r;
		}
	}
}
