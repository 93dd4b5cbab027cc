/*
 * Plans and starts walking navigation between two points passed in the launching intent. onCreate
 * binds the navigation view and registers this activity as its listener; once the engine reports
 * it is ready the route is requested, and a successful calculation starts guidance and shows a
 * toast.
 */
package com.lorvavo.mobile.gm.message.activity;

import android.content.Intent;
import android.os.Bundle;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.message.utils.SToast;

public class WalkRouteCalculateActivity extends BaseNaviActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amap_navi);
		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);
	}
	
	@Override
	public void onInitNaviSuccess() {
		super.onInitNaviSuccess();
		Intent intent = getIntent();
		// Any missing extra falls back to 0.0, so an absent coordinate becomes latitude or
		// longitude zero.
		double startLat = intent.getDoubleExtra("startLat", 0.0);
		double startLng = intent.getDoubleExtra("startLng", 0.0);
		double endLat = intent.getDoubleExtra("endLat", 0.0);
		double endLng = intent.getDoubleExtra("endLng", 0.0);
		mAMapNavi.calculateWalkRoute(new NaviLatLng(startLat, startLng), new NaviLatLng(endLat, endLng));
	}
	/**
	 * 路径规划成功
	 */
	@Override
	public void onCalculateRouteSuccess(int[] routeIds) {
		super.onCalculateRouteSuccess(routeIds);
		mAMapNavi.startNavi(1);
		SToast.show( this, "开始导航");
	}
}
