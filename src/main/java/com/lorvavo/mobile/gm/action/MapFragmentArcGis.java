/*
 * Fragment counterpart of the ArcGIS map screen. It inflates activity_main2 and builds the map
 * with "satellite" as the default type. The map view state is restored from saved instance state
 * or, on first creation, from the fragment arguments, using the same key the activity saves under.
 * onPause and onResume pause and unpause both the MapView found by id and the map's own view,
 * logging the view's state after resuming.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.MapFactory;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.util.ABLogUtil;

public abstract class MapFragmentArcGis extends BaseFragment {

    /**
     * 创建地图
     */
    protected RouteMap<ArcGisMap, MapView> map = null;

    private String mMapState;
    protected View view;
    /**
     * The initial zoom level handed to MapFactory.
     */
    public static final float DEFAULT_MAPZOOM = 16;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_main2, container, false);
        initLocation();
        // view is assigned first, so the subclass's getMapView can resolve its map view from it
        // during this call.
        map = MapFactory.getMap(savedInstanceState, 4, AppPrefs.getSharedString(getActivity(), "route_maptype", "satellite"), DEFAULT_MAPZOOM, getActivity(), getMapView());

        if (savedInstanceState != null) {
            mMapState = savedInstanceState.getString("com.lorvavo.MapState",
                    null);
        } else {
            // On first creation, the fragment must have been given arguments; otherwise
            // getArguments returns null and this call throws.
            mMapState = getArguments().getString("com.lorvavo.MapState");
        }
        ABLogUtil.i("mMapState : " + mMapState);
        // Restore map state from Bundle
        if (!TextUtils.isEmpty(mMapState)) {
            map.getMapView().restoreState(mMapState);
        }
        ABLogUtil.i("done");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected abstract View getMapView();

    @Override
    public void onResume() {
        super.onResume();
        ABLogUtil.i("view.findViewById(R.id.mapView)==null = " + (view.findViewById(R.id.mapView) == null));
        MapView mapview = view.findViewById(R.id.mapView);
        // #resume a paused Map-View
        mapview.unpause();
        // Both the view found by id and the map's view are unpaused. The log line below records
        // whether they are the same object.
        map.getMapView().unpause();
        ABLogUtil.i("mapview==null :" + (mapview == null));
        ABLogUtil.i("mapview.getLayers() == null :" + (mapview.getLayers() == null));
        ABLogUtil.i("mapview.getLayers().length :" + mapview.getLayers().length);
        ABLogUtil.i("mapview.isLoaded :" + mapview.isLoaded());
        ABLogUtil.i("mapview.getScale() " + mapview.getScale());
        ABLogUtil.i("mapview.getCenter() " + mapview.getCenter());
        ABLogUtil.i("mapview==map.getMapView()" + (mapview == map.getMapView()));
        ABLogUtil.i("");
    }

    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapView mapview = view.findViewById(R.id.mapView);

        // Saved under the key read back in onCreateView.
        outState.putString("com.lorvavo.MapState", mapview.retainState());
        ABLogUtil.i("mapview.retainState() : " + mapview.retainState());
    }

    @Override
    public void onPause() {
        super.onPause();
        ABLogUtil.i("view.findViewById(R.id.mapView)==null = " + (view.findViewById(R.id.mapView) == null));
        // #pause a running Map-View
        ((MapView) view.findViewById(R.id.mapView)).pause();
        // Pauses the same two views that onResume unpauses.
        map.getMapView().pause();
        ABLogUtil.i("");
    }

    /**
     * 初始化定位功能
     */
    private void initLocation() {

    }
}
