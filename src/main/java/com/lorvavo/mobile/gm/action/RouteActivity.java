/*
 * Shows one task's route on a map. onCreate reads the Task from the intent extras, sets the header
 * title and registers map and button listeners. Once the map reports it has loaded, the map is
 * zoomed and the route's polylines and node markers are drawn, using the task and nodes fields set
 * in onCreate. A keyword search box, limited to letters and Chinese characters, searches the
 * current city and centres the map on the first result.
 */
package com.lorvavo.mobile.gm.action;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.geo.SearchResult;
import com.lorvavo.mobile.gm.map.MapGeoInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.event.OnRouteMapChangeListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.map.event.SearchReciveListener;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 线路显示页面
 * 
 */
public class RouteActivity extends MapActivityArcGis {
	/**
	 * Route nodes of the current task; drawMarker places one marker for each of them.
	 */
	private Collection<RouteNode> nodes;
	private Task task;
	private RouteService routeService;
	private LocationInfo locationInfo;
	/**
	 * Zoom level applied once when the map finishes loading.
	 */
	private static float MAP_ZOOM=19;
	@Override
	protected View getMapView() {
		return this.findViewById(R.id.mapView);
	}
	@Override
	protected int getLayOut() {
		return R.layout.route;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener reads task and nodes, so route drawing is deferred until the map signals it
		// has loaded.
		this.map.setOnRouteMapLoaded(new OnRouteMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				traceLocate();
				map.zoom(MAP_ZOOM);
				initRoute();
			}
		});
		
		Bundle bundle = getIntent().getExtras(); // 参数的获取
		// The Task must be passed under the key "task". If the intent has no extras, bundle is
		// null and this line throws.
		task = (Task) bundle.get("task");
		nodes = task.getRoute().getRouteNodes();
		this.init();
		initMapListener();
		initEventListener();
	}
	
	/**
	 * 初始化地图控件的监听器
	 */
	public void initMapListener(){
		
		this.map.setOnMapChangeListener(new OnRouteMapChangeListener(){
			@Override
			public void onMapChange(MapGeoInfo geo) {				
			}		
		});
		
		this.map.setSearchReciveListener(new SearchReciveListener() {
			
			@Override
			public void onSearchFinish(List<SearchResult> list) {
				// Only the first result is used: the map centres on its point and its name is
				// shown. An empty list shows a not-found prompt.
				if (list.size()>0){
					SearchResult sr = list.get(0);
					map.centerTo(sr.point);
					prompt("已定位到"+list.get(0).name);	
				}else{
					prompt("没有找到符合条件的地点");	
				}					
			}
		});
	}
	
	/**
	 * 初始化页面
	 */
	public void init(){		
		this.findViewById(R.id.toolbar).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.headTitle)).setText(task.getName());		
	}
	
	/**
	 * 线路显示
	 */
	public void initRoute() {	
		drawLine();		
		drawMarker();
	}
	
	/**
	 * 绘制线路
	 */
	public void drawLine(){
		try {			
			// The route line is a JSON array of segments. Each segment is an array whose first two
			// objects carry lng and lat values, which are cast straight to Double.
			JSONArray linesArray=new JSONArray(task.getRoute().getLine());
			List<MapPoint> lineList=new ArrayList<MapPoint>();				
			for (int i = 0; i < linesArray.length(); i++){
				JSONArray ja=linesArray.getJSONArray(i);
 				// The map is centred on the start point of the first segment, before any polyline
 				// is drawn.
 				if(i==0)
					map.centerTo(new MapPoint((Double)ja.getJSONObject(0).get("lng"),(Double)ja.getJSONObject(0).get("lat")));
				if(lineList.size()==0){
					lineList.add(new MapPoint((Double)ja.getJSONObject(0).get("lng"),(Double)ja.getJSONObject(0).get("lat")));
					lineList.add(new MapPoint((Double)ja.getJSONObject(1).get("lng"),(Double)ja.getJSONObject(1).get("lat")));
				}			
				else if(lineList.get(lineList.size()-1).lng.doubleValue()==(Double)ja.getJSONObject(0).get("lng")&&lineList.get(lineList.size()-1).lat.doubleValue()==(Double)ja.getJSONObject(0).get("lat")){
					lineList.add(new MapPoint((Double)ja.getJSONObject(1).get("lng"),(Double)ja.getJSONObject(1).get("lat")));			
				}else{
					// A gap was found, so the finished polyline is drawn and a new one is started
					// from this segment's two points.
					map.drawPolyline(Constants.TRACK_LINE_COLOR, (byte) Constants.TRACK_LINE_WIDTH, lineList, false);
					lineList.clear();
					lineList.add(new MapPoint((Double)ja.getJSONObject(0).get("lng"),(Double)ja.getJSONObject(0).get("lat")));				
					lineList.add(new MapPoint((Double)ja.getJSONObject(1).get("lng"),(Double)ja.getJSONObject(1).get("lat")));
				}										
			}	
			// Draws the last open polyline. If the line array is empty, this is called with an
			// empty list.
			map.drawPolyline(Constants.TRACK_LINE_COLOR, (byte) Constants.TRACK_LINE_WIDTH, lineList, false);
		} catch (JSONException e) {			
			// On a parse error the stack trace is printed, and any polylines already drawn stay on
			// the map.
			e.printStackTrace();
		}
	}
	
	/**
	 * 绘制线路节点标记
	 */
	public void drawMarker(){
		for(RouteNode routeNode:nodes){
			// Each marker is keyed by the node id and labelled with the node name, using a fixed
			// pixel offset of (0,15).
			this.map.createMarker(new MapPoint(routeNode.getLng(),routeNode.getLat()), routeNode.getId().toString(), R.drawable.icon_marker,routeNode.getName(),new Point(0,15), false,null,null,false);
			
		}
	}

	/**
	 * 事件监听器初始化
	 */
	public void initEventListener(){
		((ImgBtn)this.findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener(){
			@Override
			public void onClick(View view) {
				RouteActivity.this.finish();				
			}			
		});
		
		((ImgBtn)this.findViewById(R.id.btn_lm)).setOnBtnClickListener(new OnBtnClickListener(){
			@Override
			public void onClick(View view) {
				// The locate button does nothing until a location is available.
				if (locationInfo != null) {
					RouteActivity.this.map.centerTo(locationInfo.getPoint());
				}
			}
		});		
		
		((ImageView)this.findViewById(R.id.btn_show)).
		setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The show and hide buttons swap visibility, so only one of btn_show and
				// searchFrame is visible at a time.
				findViewById(R.id.searchFrame).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.frameshowani));
				findViewById(R.id.searchFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_show).setVisibility(View.GONE);
			}	
		});
		
		((ImageView)this.findViewById(R.id.btn_hide)).
		setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.searchFrame).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.framehideani));
				findViewById(R.id.searchFrame).setVisibility(View.GONE);
				findViewById(R.id.btn_show).setVisibility(View.VISIBLE);
			}	
		});
		
		this.findViewById(R.id.btn_mapsearch)
		.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TextView txtKeywords = ((TextView)RouteActivity.this.findViewById(R.id.txt_keywords));
				Pattern p = Pattern.compile("^[a-zA-Z\u4e00-\u9fa5]+$"); 	    
				if (StringUtils.isNotBlank(txtKeywords.getText().toString())){				
					try{							
						boolean tag = p.matcher(txtKeywords.getText().toString()).find();  
						if (tag){
							// The search is restricted to the map's current city, with 1 passed as
							// the last argument.
							RouteActivity.this.map.citySearch(
									txtKeywords.getText().toString(),RouteActivity.this.map.getCurrentCity(), 1);
						}else{
							prompt("搜索关键字只能包含中文和字母");
						}
					}catch(Exception e){
						e.printStackTrace();
						prompt("无法定位当前所在城市");
					}

				}				
			}			
		});
	}

	private void traceLocate(){
	}
	
}
