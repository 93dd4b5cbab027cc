/*
 * Single-method callback through which a map hands back a screenshot bitmap.
 */
package com.lorvavo.mobile.gm.map.event;

import android.graphics.Bitmap;

/**
 * 地图截屏监听
 */
public interface OnMapScreenShotListener {
	void onMapScreenShot(Bitmap bitmap);
}
