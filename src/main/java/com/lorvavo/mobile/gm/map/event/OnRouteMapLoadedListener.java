/*
 * Argument-free callback, so any state it needs comes from the implementer.
 */
package com.lorvavo.mobile.gm.map.event;

/**
 * 地图加载结束事件监听
 */
public interface OnRouteMapLoadedListener {
	void onMapLoaded();
}
