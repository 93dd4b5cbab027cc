/*
 * Holds the Android context and the three listeners that route map implementations register
 * through the RouteMap setters, leaving map-specific work to subclasses. Lifecycle calls reach the
 * direction manager only when one is set: onPause and onDestroy both call its pause, and onResume
 * calls its resume.
 */
package com.lorvavo.mobile.gm.map;

import android.content.Context;
import android.view.View;

import com.lorvavo.mobile.gm.geo.DirectionManager;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.event.OnRouteMapChangeListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.map.event.SearchReciveListener;

/**
 * 路线地图的抽象基类
 */
public abstract class AbstractRouteMap<M, V extends View>
		implements RouteMap<M, V> {
	/**
	 * Protected so subclasses can build views and services from it; assigned once, in the
	 * constructor.
	 */
	protected Context context;
	private DirectionManager directionManager;
	private LocationInfo location;
	private String cityName;
	/**
	 * Each setter below simply replaces the stored listener, so only the most recently set one of
	 * each kind is kept.
	 */
	protected OnRouteMapChangeListener changeListener;
	protected SearchReciveListener searchReciveListener; //搜索数据结果监听
	protected OnRouteMapLoadedListener maploadedListener; //地图加载结束事件监听

	public AbstractRouteMap(Context context) {
		this.context = context;
	}

	@Override
	public void setSearchReciveListener(SearchReciveListener searchReciveListener) {
		this.searchReciveListener = searchReciveListener;
	}

	@Override
	public void setOnRouteMapLoaded(OnRouteMapLoadedListener maploadedListener) {
		this.maploadedListener = maploadedListener;
	}

	@Override
	public void setOnMapChangeListener(OnRouteMapChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public void onPause() {
		// The null check makes each lifecycle call a no-op until a direction manager is assigned.
		if(directionManager != null){
			directionManager.pause();
		}
	}

	@Override
	public void onResume() {
		if(directionManager != null){
			directionManager.resume();
		}
	}

	@Override
	public void onDestroy() {
		if(directionManager != null){
			directionManager.pause();
		}
	}

	@Override
	public String getCurrentCity() {
		return cityName;
	}
}
