package com.lorvavo.mobile.gm.map.event;

import com.lorvavo.mobile.gm.map.RouteMarker;

/**
 * Marker 点击监听
 */
public interface OnRouteMakerClickListener {
	/**
	 * @return true 表示点击已被处理
	 */
	boolean onMarkerClick(RouteMarker marker);
}
