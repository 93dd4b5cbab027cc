package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;

/**
 * 图片缩放、旋转、圆角
 *
 * Every method returns a new Bitmap and leaves the one passed in as it is; a null bitmap gives
 * null back.
 */
public class ImgUtils {

	/**
	 * A thumbnail no larger than size x size pixels, keeping the picture's proportions (the longer
	 * side becomes size). Used for the gallery tiles.
	 */
	public static Bitmap imageZoomByWH(Bitmap bitmap, int size) {
		if (bitmap == null || size <= 0) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// E.g. 4000x3000 with size 200 gives scale 0.05 and a 200x150 thumbnail.
		float scale = (float) size / Math.max(width, height);
		// Math.max(1, ...) keeps a very thin picture from getting a side of 0, which
		// createScaledBitmap rejects.
		int w = Math.max(1, Math.round(width * scale));
		int h = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * The picture turned clockwise by degree degrees.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int degree) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Any angle other than a multiple of 90 makes the result larger than the input to hold the
		// turned corners. At 90 or 270 width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Shrinks the picture until its JPEG (quality 100) is about maxSize KB: when it is larger, both
	 * sides are divided by the square root of the size ratio, since the byte count follows the
	 * area. A picture already within maxSize comes back as an unchanged copy.
	 */
	public static Bitmap imageZoom(Bitmap bitmap, int maxSize) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		double kb = baos.size() / 1024.0;
		// A maxSize of 0 or less means no limit. A copy is returned here too, so the caller can
		// recycle input and result independently.
		if (maxSize <= 0 || kb <= maxSize) {
			return bitmap.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);
		}
		// E.g. 800 KB against a 200 KB limit gives ratio 2, so 4000x3000 becomes 2000x1500. The
		// result is only close to the limit, because JPEG size does not follow area exactly.
		double ratio = Math.sqrt(kb / maxSize);
		int w = Math.max(1, (int) (bitmap.getWidth() / ratio));
		int h = Math.max(1, (int) (bitmap.getHeight() / ratio));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * The picture stretched to width x height dp (pixels at the screen's density), as the button
	 * icons are sized in the layouts.
	 */
	public static Bitmap zoomImage(Context context, Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		int w = Math.max(1, OtherUtils.dip2px(context, width));
		int h = Math.max(1, OtherUtils.dip2px(context, height));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * The picture sized to width x height dp as zoomImage does, then made round (see
	 * makeRoundCorner(Bitmap)).
	 */
	public static Bitmap makeRoundCorner(Context context, Bitmap bitmap, int width, int height) {
		return makeRoundCorner(zoomImage(context, bitmap, width, height));
	}

	/**
	 * The centre square of the picture with its corners rounded off to a circle, on a transparent
	 * background (for head images).
	 */
	public static Bitmap makeRoundCorner(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;

		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifting the shader by -left, -top lines the picture's centre square up with the
		// output's origin.
		matrix.setTranslate(-left, -top);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		float radius = side / 2f;
		// A corner radius of half the side turns the rounded rectangle into a full circle; pixels
		// outside it stay transparent.
		canvas.drawRoundRect(new RectF(0, 0, side, side), radius, radius, paint);
		return output;
	}
}
