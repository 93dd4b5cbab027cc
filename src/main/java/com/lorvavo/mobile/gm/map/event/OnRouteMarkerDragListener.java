package com.lorvavo.mobile.gm.map.event;

/**
 * Marker 拖动监听
 * Only handed to RouteMap.setOnMarkerDragListener; no map reports drags, so it declares no
 * callback.
 */
public interface OnRouteMarkerDragListener {

}
