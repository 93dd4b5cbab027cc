package com.lorvavo.mobile.gm;

import android.os.Bundle;

import com.esri.android.map.MapView;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.action.MapActivityArcGis;
import com.lorvavo.mobile.gm.map.MapFactory;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A map screen for tests of the map tools whose own screen is not in the code: a BaseActivity showing
 * a MapView with the app's map on it, made as MapActivityArcGis makes it (MapFactory, type "normal",
 * zoom 16). It keeps the texts it is asked to render as map labels.
 */
public class MapHostActivity extends BaseActivity {
	public MapView mapView;
	public RouteMap<ArcGisMap, MapView> map;
	public final List<String> labels = new ArrayList<>();

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(this);
		setContentView(mapView);
		map = MapFactory.getMap(savedInstanceState, 4, "normal", MapActivityArcGis.DEFAULT_MAPZOOM, this, mapView);
	}

	@Override
	public PictureMarkerSymbol makeTextPictureSymbol(int ft, String text, int color) {
		labels.add(text);
		return super.makeTextPictureSymbol(ft, text, color);
	}
}
