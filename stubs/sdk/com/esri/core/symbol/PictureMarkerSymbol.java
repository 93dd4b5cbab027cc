// Stand-in for the ArcGIS Android SDK 10.x (not served here): a marker drawn from a picture.
package com.esri.core.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol extends MarkerSymbol {
	private final Drawable drawable;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
		if (drawable != null) size = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	public PictureMarkerSymbol(Context context, Drawable drawable) {
		this(drawable);
	}

	public PictureMarkerSymbol(Bitmap bitmap) {
		this(bitmap == null ? null : new BitmapDrawable(null, bitmap));
	}

	public Drawable getDrawable() { return drawable; }

	public float getWidth() { return drawable == null ? 0 : drawable.getIntrinsicWidth(); }

	public float getHeight() { return drawable == null ? 0 : drawable.getIntrinsicHeight(); }
}
