/*
 * Abstract activity base that builds a map around the subclass's map view through MapFactory. The
 * map type comes from the "route_maptype" preference, defaulting to "normal". It wires a panel
 * that toggles between the normal and satellite types, and zoom buttons that step one level at a
 * time and are enabled or disabled according to the map's zoom limits. Pause, resume and destroy
 * are forwarded to the map, and the map view state is saved under "com.lorvavo.MapState".
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.MapView;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.MapFactory;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.ImgTxtBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

/**
 * 
 * 具有地图功能的基类窗体
 * 
 */
public abstract class MapActivityArcGis extends ParentActivity {

	/**
	 * 创建地图
	 */
	protected RouteMap<ArcGisMap, MapView> map = null;

	/**
	 * 缩小按钮和放大按钮
	 */
	private ImgBtn inButton;
	private ImgBtn outButton;

	public static String mapState;
	/**
	 * The initial zoom level handed to MapFactory.
	 */
	public static final float DEFAULT_MAPZOOM = 16;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLocation();
		// getMapView is called right after super.onCreate, so the subclass's view must already be
		// available at that point.
		map = MapFactory.getMap(savedInstanceState, 4, AppPrefs.getSharedString(this, "route_maptype", "normal"), DEFAULT_MAPZOOM, this, getMapView());
		// Runs after map is assigned, because setEnable and every listener read map.
		initEvent();
		Bundle bundle = new Bundle();
		bundle.putString("com.lorvavo.MapState", map.getMapView().retainState());

	}

	protected abstract View getMapView();
	/**
	 * onSaveInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The same key that MapFragmentArcGis reads when restoring state.
		outState.putString("com.lorvavo.MapState", map.getMapView().retainState());
	}

	private void initEvent() {
		final ImageView maptype = (ImageView) findViewById(R.id.map_type);
		final LinearLayout typeLayout = (LinearLayout) findViewById(R.id.type_layout);
		maptype.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow image follows the panel state. A panel that is neither GONE nor
				// VISIBLE matches neither branch, so a tap changes nothing.
				if (typeLayout.getVisibility() == View.GONE) {
					maptype.setImageResource(R.drawable.maptypedown);
					typeLayout.setVisibility(View.VISIBLE);

				} else if (typeLayout.getVisibility() == View.VISIBLE) {
					maptype.setImageResource(R.drawable.maptype);
					typeLayout.setVisibility(View.GONE);
				}
			}
		});
		final ImgTxtBtn normal = (ImgTxtBtn) findViewById(R.id.type_normal);
		normal.switchShow();
		normal.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View view) {

				// Marks this button and restores the satellite button, so only one of the two
				// looks selected.
				map.setMapType("normal");

				((ImgTxtBtn) view).switchShow();
				((ImgTxtBtn) findViewById(R.id.type_datellite)).restoreShow();
			}
		});

		final ImgTxtBtn satellite = (ImgTxtBtn) findViewById(R.id.type_datellite);
		satellite.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View view) {
				map.setMapType("satellite");
				map.setMapType("satellite");

				((ImgTxtBtn) view).switchShow();
				((ImgTxtBtn) findViewById(R.id.type_normal)).restoreShow();
			}
		});

		inButton = (ImgBtn) findViewById(R.id.btn_zoom_in);
		outButton = (ImgBtn) findViewById(R.id.btn_zoom_out);

		setEnable(inButton, outButton);
		inButton.setOnBtnClickListener(new OnBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At or above the maximum, the current zoom is re-applied instead of being
				// exceeded. For example, with a maximum of 19, a zoom of 19 stays at 19 and a zoom
				// of 17 becomes 18.
				float scale = map.getMaxZoomLevel();
				float mapScale = map.getZoom();
				if (mapScale >= scale) {
					map.zoom(mapScale);
				} else
					map.zoom(mapScale + 1);
				setEnable(inButton, outButton);
			}
		});
		outButton.setOnBtnClickListener(new OnBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mirrors the zoom-in check against the minimum. For example, with a minimum of 3,
				// a zoom of 3 stays at 3 and a zoom of 5 becomes 4.
				float scale = map.getMinZoomLevel();
				float mapScale = map.getZoom();
				if (mapScale <= scale) {
					map.zoom(mapScale);
				} else
					map.zoom(mapScale - 1);
				setEnable(inButton, outButton);
			}
		});
	}

	/**
	 * 设置地图的缩小和放大的情况
	 */
	public void setEnable(ImgBtn inButton, ImgBtn outButton) {
		// Each button is disabled at its limit. For example, with limits 3 to 19 and a current
		// zoom of 3, zoom-out is disabled and zoom-in is enabled.
		float scale = map.getMaxZoomLevel();
		float scale1 = map.getMinZoomLevel();
		float mapScale = map.getZoom();
		if (mapScale >= scale) {
			inButton.setEnabled(false);
		} else {
			inButton.setEnabled(true);
		}
		if (mapScale <= scale1) {
			outButton.setEnabled(false);
		} else {
			outButton.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// map stays null if onCreate never reached MapFactory, so each lifecycle forward checks
		// for it first.
		if (map != null)
			map.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (map != null)
			map.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (map != null)
			map.onPause();
	}

	public RouteMap getMap() {
		return this.map;
	}

	/**
	 * 初始化定位功能
	 */
	private void initLocation() {

	}
}
