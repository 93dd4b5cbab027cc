/*
 * Wraps an ArcGIS MapView as a route map: four tiled basemap layers, shown one at a time by
 * switchMaps, sit under seven graphics layers for the location mark, markers, two kinds of
 * polylines, polygons and circles. Every caller coordinate (a MapPoint) reaches the view through
 * the static mercatorFromGCJ, which applies CoordinateTranformer.transformFromWGSToGCJ and then
 * projects from WKID 4326 into the view's spatial reference; mapPointFromMercator runs the
 * opposite steps for the cached center. Polylines are kept as point lists in map coordinates and
 * redrawn whole after each change by emptying their layer. The static mMapView is shared by every
 * instance and every static helper, so the constructor or setMapView must have set it first, and
 * the layer IDs the constructor saves are what setMapView and switchMaps later look layers up by.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.esri.core.tasks.tilecache.ExportTileCacheStatus;
import com.lorvavo.mobile.gm.geo.CalResult;
import com.lorvavo.mobile.gm.geo.CoordBridgeFactory;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.geo.CordBridge;
import com.lorvavo.mobile.gm.geo.SearchResult;
import com.lorvavo.mobile.gm.map.AbstractRouteMap;
import com.lorvavo.mobile.gm.map.MapGeoInfo;
import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.MyFileDownloadListener;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap.GoogleMapLayer;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;
import com.lorvavo.mobile.gm.map.event.OnMapScreenShotListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMakerClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMarkerDragListener;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type arguments make getMapObj return this object and getMapView return the MapView it draws
 * on.
 */
public class ArcGisMap extends AbstractRouteMap<ArcGisMap, MapView> {

	private Context context;

	protected static final String TAG = "EditGraphicElements";

	private static final String TAG_DIALOG_FRAGMENTS = "dialog";

	/**
	 * Codes for the three download and display types: downloadMap compares the types it is given
	 * against them, and switchMaps compares iSwitch % 3 against them. They differ from the layer
	 * type codes the constructor passes to GoogleMapLayer, where vector is 0 and image is 1.
	 */
	public final static int DOWN_MAP_TYPE_IMAGE = 0;// 影像
	public final static int DOWN_MAP_TYPE_VECTOR = 1;// 矢量
	public final static int DOWN_MAP_TYPE_TERRAIN = 2;// 地形

	/**
	 * Static, so a second instance or a call to setMapView replaces the view for every instance
	 * and for all the static projection helpers.
	 */
	private static MapView mMapView;
	/**
	 * Zoom level given to the constructor and applied there once through zoom, so it is a level,
	 * not a scale.
	 */
	private float initZoom;
	/**
	 * Converts a MapPoint to an ArcGIS Point; only centerTo uses it, to compare the requested
	 * point with the cached center.
	 */
	private CordBridge<Point> bridge = null;
	private Map<String, Polyline> links = null;

	/**
	 * Cached center and scale; initGeoInfo refreshes it after pans, pinches and map
	 * initialization, and getCenter reads it instead of asking the view.
	 */
	private MapGeoInfo geoInfo = null;

	/**
	 * Markers keyed by the id returned from getMarkerId; putting a second marker with the same key
	 * replaces the earlier entry. onSingleTap searches every value for a tap hit.
	 */
	protected Map<String, ArcGisMaker> markers;

	double scale = 10d;
	boolean isFirstScale = true;
	/**
	 * Basemap cycle counter for switchMaps; setMapType overwrites this starting value before the
	 * first switch.
	 */
	int iSwitch = 2;
	/**
	 * WGS 84 geographic coordinates, longitude and latitude in degrees; the projection helpers
	 * convert between it and the view's spatial reference.
	 */
	public static SpatialReference spatialReference4326 = SpatialReference
			.create(4326);

	/**
	 * Bundle key whose string the constructor passes to MapView.restoreState when it is not empty.
	 */
	public static final String KEY_MAP_STATE = "com.lorvavo.MapState";

	String mMapState;
	boolean mClosingTheApp = false;
	GoogleMapLayer googleLayerImage;
	GoogleMapLayer googleLayerVector;
	GoogleMapLayer googleLayerTerrain;
	GoogleMapLayer googleLayerAnnotation;

	private long[] mapIds;
	private long[] gLayers;
	private long[] gLayersNoMap;

	/**
	 * Basemap layer IDs, read once the layers are added; switchMaps and setMapView find the layers
	 * through them.
	 */
	private long idVector;
	private long idImage;
	private long idTerrain;
	private long idAnnotation;

	DialogFragment mDialogFragment;
	ArrayList<ArcGISFeatureLayer> mFeatureLayerList;
	Menu mOptionsMenu;
	FeatureTemplate mTemplate;
	ArcGISFeatureLayer mTemplateLayer;
	ArrayList<FeatureTemplate> mTemplateList;
	Point point;

	/**
	 * Builds the whole layer stack in a fixed order: basemaps at indexes 0 to 3, then the basemap
	 * choice, the gesture listeners, the seven graphics layers appended above, and last any saved
	 * map state. context must be an Activity, because it is cast to one for each GoogleMapLayer.
	 * defaultZoom is a level (see zoom), and defaultMapType is read as setMapType reads it.
	 */
	public ArcGisMap(Context context, Bundle savedInstanceState, View view,
			String defaultMapType, float defaultZoom) {
		super(context);
		// 获取桥梁对象
		bridge = CoordBridgeFactory.getCoordBridge(Point.class);
		// No saved state leaves mMapState null, so restoreState is skipped at the end.
		if (savedInstanceState == null) {
			mMapState = null;
		} else {
			mMapState = savedInstanceState.getString(KEY_MAP_STATE);
		}

		ABLogUtil.i("mMapState :　" + mMapState);
		// 初始化创建的Marker、link的容器
		markers = new HashMap<String, ArcGisMaker>();
		links = new HashMap<String, Polyline>();
		this.context = context;
		// 从接口中获取map对象
		mMapView = (MapView) view;

		// Registers the view with MapTools; every tile-cache callback here is empty, so export and
		// size-estimate results are not acted on by this class.
		MapTools.getInstanceMap(context, mMapView,
				new MapTools.MapToolListener() {

					@Override
					public void ExportTileCacheStatusCallBack(
							ExportTileCacheStatus result) {

					}

					@Override
					public void ExportTileCacheStatusErr(Throwable error) {

					}

					@Override
					public void estimateTileCacheSizeCallBack(Long result) {

					}

					@Override
					public void estimateTileCacheSizeErr(Throwable reason) {

					}

					@Override
					public void generateTileCacheCallBack(String result) {

					}

					@Override
					public void generateTileCacheErr(Throwable error) {

					}
				});

		// The center starts as a blank MapPoint; getCenter returns it until initGeoInfo first
		// replaces it after the map loads.
		if (geoInfo == null) {
			geoInfo = new MapGeoInfo();
		}
		geoInfo.setCenterPoint(new MapPoint());
		this.initZoom = defaultZoom;
		zoom(initZoom);

		// Keeps the device screen on while the map view is shown.
		mMapView.setKeepScreenOn(true);

		// 图层类型：0 矢量，1 影像，2 地形，3 注记
		if (googleLayerImage == null) {
			googleLayerImage = new GoogleMapLayer((Activity) context, 1);
		}

		if (googleLayerVector == null) {
			googleLayerVector = new GoogleMapLayer((Activity) context, 0);
		}
		if (googleLayerTerrain == null) {
			googleLayerTerrain = new GoogleMapLayer((Activity) context, 2);
		}
		if (googleLayerAnnotation == null) {
			googleLayerAnnotation = new GoogleMapLayer((Activity) context, 3);
		}

		// Explicit indexes keep the four basemaps at the bottom of the layer list; the graphics
		// layers added later without an index go after them.
		mMapView.addLayer(googleLayerVector, 0);
		mMapView.addLayer(googleLayerImage, 1);
		mMapView.addLayer(googleLayerTerrain, 2);
		mMapView.addLayer(googleLayerAnnotation, 3);

		// IDs are read after addLayer so they belong to the layers now in the view.
		idVector = googleLayerVector.getID();
		idImage = googleLayerImage.getID();
		idTerrain = googleLayerTerrain.getID();
		idAnnotation = googleLayerAnnotation.getID();

		// Must run after the four basemap IDs are captured above, because switchMaps finds the
		// layers by those IDs.
		setMapType(defaultMapType);

		// Lets the map pan continuously across the antimeridian.
		mMapView.enableWrapAround(true);

		// Moves and finger-ups both refresh geoInfo, so change listeners see the center during a
		// drag as well as at its end.
		mMapView.setOnPanListener(new OnPanListener() {

			@Override
			public void prePointerUp(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void prePointerMove(float fromx, float fromy, float tox,
					float toy) {

			}

			@Override
			public void postPointerUp(float fromx, float fromy, float tox,
					float toy) {
				initGeoInfo();

			}

			@Override
			public void postPointerMove(float fromx, float fromy, float tox,
					float toy) {
				initGeoInfo();

			}
		});

		// Pinch moves, downs and ups refresh geoInfo for the same reason; only the post callbacks
		// act.
		mMapView.setOnPinchListener(new OnPinchListener() {

			@Override
			public void prePointersUp(float obj, float obj1, float obj2,
					float obj3, double obj4) {

			}

			@Override
			public void prePointersMove(float obj, float obj1, float obj2,
					float obj3, double obj4) {

			}

			@Override
			public void prePointersDown(float obj, float obj1, float obj2,
					float obj3, double obj4) {

			}

			@Override
			public void postPointersUp(float obj, float obj1, float obj2,
					float obj3, double obj4) {
				initGeoInfo();

			}

			@Override
			public void postPointersMove(float obj, float obj1, float obj2,
					float obj3, double obj4) {
				initGeoInfo();

			}

			@Override
			public void postPointersDown(float obj, float obj1, float obj2,
					float obj3, double obj4) {
				initGeoInfo();

			}
		});

		// Caps zooming in at scale 1:2000; getMaxZoomLevel turns this into about level 18.17.
		mMapView.setMaxScale(2000);

		// 触摸事件的控制
		mMapView.setOnTouchListener(new MyTouchListener(context, mMapView));

		// On a fresh object each of these fields is still null, so all seven layers are created
		// here.
		if (gLayerLocation == null) {
			gLayerLocation = new GraphicsLayer();
		}

		if (gLayerPoints == null) {
			gLayerPoints = new GraphicsLayer();
		}

		if (gLayerPointsTrackTAsk == null) {
			gLayerPointsTrackTAsk = new GraphicsLayer();
		}

		if (gLayerPolyline == null) {
			gLayerPolyline = new GraphicsLayer();
		}
		if (gLayerPolylineTrackTask == null) {
			gLayerPolylineTrackTask = new GraphicsLayer();
		}
		if (gLayerPolygon == null) {
			gLayerPolygon = new GraphicsLayer();
		}
		if (drawCircleLayer == null) {
			drawCircleLayer = new GraphicsLayer();
		}

		// This order sets drawing order above the basemaps: lines first, then points, the location
		// mark, polygons and circles last, so later layers cover earlier ones.
		mMapView.addLayer(gLayerPolyline);
		mMapView.addLayer(gLayerPolylineTrackTask);
		mMapView.addLayer(gLayerPoints);
		mMapView.addLayer(gLayerPointsTrackTAsk);
		mMapView.addLayer(gLayerLocation);
		mMapView.addLayer(gLayerPolygon);
		mMapView.addLayer(drawCircleLayer);

		// Saved so setMapView can look the same layers up again in a view.
		idPolylineLayer = gLayerPolyline.getID();
		idPolylineLayerTrackTask = gLayerPolylineTrackTask.getID();
		idPointLayer = gLayerPoints.getID();
		idPointLayerTrackTask = gLayerPointsTrackTAsk.getID();
		idLocationLayer = gLayerLocation.getID();
		idPolygonLayer = gLayerPolygon.getID();
		idCircleLayer = drawCircleLayer.getID();

		if (pointsLine == null) {
			pointsLine = new ArrayList<Point>();
		}
		if (pointsLineTrackTask == null) {
			pointsLineTrackTask = new ArrayList<Point>();
		}
		// Restores the saved view state only after every layer has been added.
		if (!TextUtils.isEmpty(mMapState)) {
			mMapView.restoreState(mMapState);
		}

		// The view's single callout, used by showInfoWindow and hideInfoWindow.
		callout = mMapView.getCallout();
	}

	/**
	 * Projects the view's current center back to a MapPoint and, only when the map is loaded and
	 * the projection gave a point, stores it with the current scale and notifies changeListener.
	 * Before loading, or for an empty projection, geoInfo keeps its old values and no listener is
	 * called.
	 */
	public void initGeoInfo() {

		MapPoint mapPoint = mapPointFromMercator(mMapView.getCenter());
		if (mMapView.isLoaded() && mapPoint != null) {
			geoInfo.setCenterPoint(mapPoint);
			geoInfo.setScale(mMapView.getScale());
			if (this.changeListener != null) {
				this.changeListener.onMapChange(geoInfo);
			}
		}

	}

	@Override
	public void setOnMarkerClickListener(
			OnRouteMakerClickListener markerClickListener) {
		this.markerClickListener = markerClickListener;
	}

	/**
	 * Set by setOnMarkerClickListener; MyTouchListener.onSingleTap calls it for the marker nearest
	 * a tap.
	 */
	private OnRouteMakerClickListener markerClickListener;

	@Override
	public void setOnMarkerDragListener(
			OnRouteMarkerDragListener markerDragListener) {

	}

	/**
	 * Registers a status listener on the view, replacing any set before; on INITIALIZED it first
	 * calls maploadedListener and then fills geoInfo, so the first change notification follows the
	 * load notification.
	 */
	@Override
	public void setOnRouteMapLoaded(OnRouteMapLoadedListener mapLoadedListener) {
		super.setOnRouteMapLoaded(mapLoadedListener);
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {

			@Override
			public void onStatusChanged(Object source, STATUS status) {
				switch (status) {
				case INITIALIZED:
					maploadedListener.onMapLoaded();
					initGeoInfo();
					break;

				default:
					break;
				}

			}
		});

	}

	@Override
	public void setMapScreenShotListener(OnMapScreenShotListener shotListener) {

	}

	/**
	 * Returns a new list of the current markers; adding to or removing from it leaves the markers
	 * map unchanged.
	 */
	@Override
	public Collection<RouteMarker> getAllMarker() {
		Collection<RouteMarker> collection = new ArrayList<RouteMarker>();
		collection.addAll(markers.values());
		return collection;
	}

	@Override
	public void clearAllMarker() {
		// Removes the marker graphics from the point and location layers and empties the markers
		// map. Basemaps and other layers stay.
		gLayerPoints.removeAll();
		gLayerPointsTrackTAsk.removeAll();
		gLayerLocation.removeAll();
		markers.clear();
	}

	/**
	 * The view stored by showInfoWindow; only the first view shown is kept here.
	 */
	private View infoWindow;

	/**
	 * 定位点
	 * 
	 * @param position
	 * @return
	 */
	public java.util.List<Integer> markLocation(MapPoint position,
			Integer resourceId, android.graphics.Point offset) {
		// Clears gLayerLocation first, so only one location graphic exists at a time, then draws
		// the resource image at the projected position. offset is not applied. Returns a
		// one-element list with the new graphic's id.
		gLayerLocation.removeAll();
		PictureMarkerSymbol pmsLocation = new PictureMarkerSymbol(context,
				context.getResources().getDrawable(resourceId));
		Point location = mercatorFromGCJ(position);
		Graphic graphic = new Graphic(location, pmsLocation);

		java.util.List<Integer> ids = new ArrayList<Integer>();
		ids.add(gLayerLocation.addGraphic(graphic));
		return ids;

	}

	/**
	 * 定位点
	 * 
	 * @param position
	 * @return
	 */
	public java.util.List<Integer> markLocation(MapPoint position,
			Bitmap resource, android.graphics.Point offset) {
		// Same as the resource variant, but the image comes from the given Bitmap.
		java.util.List<Integer> ids = new ArrayList<Integer>();
		gLayerLocation.removeAll();
		PictureMarkerSymbol pmsLocation = new PictureMarkerSymbol(context,
				new BitmapDrawable(resource));
		Point location = mercatorFromGCJ(position);
		Graphic graphic = new Graphic(location, pmsLocation);

		ids.add(gLayerLocation.addGraphic(graphic));
		return ids;
	}

	/**
	 * 标记marker
	 */
	private java.util.List<Integer> markMarker(MapPoint markerPosition,
			Integer drawableId, String tip, android.graphics.Point offset,
			boolean markType) {
		// Draws a picture marker and, if tip is not empty, a size-30 black text at the same point;
		// markType true puts both on gLayerPoints, false on gLayerPointsTrackTAsk. offset is added
		// to the projected coordinates, so it is in map units, not pixels: offset (5, -3) moves
		// both graphics by +5 in x and -3 in y. Returned ids follow drawing order, picture then
		// text.
		java.util.List<Integer> ids = new ArrayList<Integer>();
		Resources aRes = context.getResources();
		Drawable aDrawable = aRes.getDrawable(drawableId);
		PictureMarkerSymbol pms = new PictureMarkerSymbol(context, aDrawable);
		Point markerMercator = mercatorFromGCJ(markerPosition);
		if (offset != null) {
			markerMercator = new Point(markerMercator.getX() + offset.x,
					markerMercator.getY() + offset.y);
		}
		Graphic graphic = new Graphic(markerMercator, pms);
		if (markType) {
			ids.add(gLayerPoints.addGraphic(graphic));
		} else {
			ids.add(gLayerPointsTrackTAsk.addGraphic(graphic));
		}

		if (!TextUtils.isEmpty(tip)) {
			TextSymbol ts = new TextSymbol(30, tip, Color.BLACK);

			Graphic tipGraphic = new Graphic(markerMercator, ts);
			if (markType) {
				ids.add(gLayerPoints.addGraphic(tipGraphic));
			} else {
				ids.add(gLayerPointsTrackTAsk.addGraphic(tipGraphic));
			}
		}
		return ids;
	}

	/**
	 * 标记marker
	 */
	private java.util.List<Integer> markMarker(MapPoint markerPosition,
			Bitmap drawable, String tip, android.graphics.Point offset,
			boolean markType) {
		// Bitmap variant of the above, with the same layer choice, offset rule and id order.
		java.util.List<Integer> ids = new ArrayList<Integer>();
		PictureMarkerSymbol pms = new PictureMarkerSymbol(context,
				new BitmapDrawable(drawable));
		Point markerMercator = mercatorFromGCJ(markerPosition);
		if (offset != null) {
			markerMercator = new Point(markerMercator.getX() + offset.x,
					markerMercator.getY() + offset.y);
		}
		Graphic graphic = new Graphic(markerMercator, pms);
		if (markType) {
			ids.add(gLayerPoints.addGraphic(graphic));
		} else {
			ids.add(gLayerPointsTrackTAsk.addGraphic(graphic));
		}

		if (!TextUtils.isEmpty(tip)) {
			TextSymbol ts = new TextSymbol(30, tip, Color.BLACK);

			Graphic tipGraphic = new Graphic(markerMercator, ts);
			if (markType) {
				ids.add(gLayerPoints.addGraphic(tipGraphic));
			} else {
				ids.add(gLayerPointsTrackTAsk.addGraphic(tipGraphic));
			}
		}
		return ids;
	}

	// 直接连接线的方法
	private int lineTrackColor;
	/**
	 * Stored line colors, so drawLine and addPolyline can redraw: lineTrackColor serves the true
	 * kind (pointsLine), lineTaskColor the false kind (pointsLineTrackTask).
	 */
	private int lineTaskColor;

	/**
	 * One width shared by both kinds; whichever line was set last decides it for both redraws.
	 */
	private int lineWidth;

	/**
	 * 开始画线
	 * 
	 * @param colorId
	 * @param width
	 * @param markerposition
	 * @param mMarker
	 */
	public List<Integer> startDrawLine(int colorId, int width,
			MapPoint markerposition, MapPoint mMarker, boolean colorType) {
		// Appends both endpoints to the chosen list unless it already contains an equal Point,
		// then draws the whole list as one polyline. The path is built only with more than two
		// points; with two the graphic holds an empty polyline. Example: a first call with A and B
		// leaves [A, B] and draws nothing visible; a second call with C and D gives [A, B, C, D]
		// and draws A-B-C-D. colorType true uses pointsLine and gLayerPolyline, false the
		// track-task list and layer.
		List<Integer> ids = new ArrayList<Integer>();
		if (colorType) {
			this.lineTrackColor = colorId;
		} else {
			this.lineTaskColor = colorId;
		}
		this.lineWidth = width;
		if (colorType) {
			// Each endpoint is projected twice, once for the check and once for the add.
			if (!pointsLine.contains(mercatorFromGCJ(markerposition))) {
				pointsLine.add(mercatorFromGCJ(markerposition));
			}
			if (!pointsLine.contains(mercatorFromGCJ(mMarker))) {
				pointsLine.add(mercatorFromGCJ(mMarker));
			}
			Polyline polyline = new Polyline();
			if (pointsLine != null && pointsLine.size() > 2) {
				polyline.startPath((pointsLine).get(0).getX(), (pointsLine)
						.get(0).getY());
				for (int i = 1; i < pointsLine.size(); i++) {
					polyline.lineTo((float) pointsLine.get(i).getX(),
							(float) pointsLine.get(i).getY());
				}
			}
			Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
					colorId, width));
			ids.add(gLayerPolyline.addGraphic(graphic));

		} else {
			if (!pointsLineTrackTask.contains(mercatorFromGCJ(markerposition))) {
				pointsLineTrackTask.add(mercatorFromGCJ(markerposition));
			}
			if (!pointsLineTrackTask.contains(mercatorFromGCJ(mMarker))) {
				pointsLineTrackTask.add(mercatorFromGCJ(mMarker));
			}
			Polyline polyline = new Polyline();
			if (pointsLineTrackTask != null && pointsLineTrackTask.size() > 2) {
				polyline.startPath((pointsLineTrackTask).get(0).getX(),
						(pointsLineTrackTask).get(0).getY());
				for (int i = 1; i < pointsLineTrackTask.size(); i++) {
					polyline.lineTo((float) pointsLineTrackTask.get(i).getX(),
							(float) pointsLineTrackTask.get(i).getY());
				}
			}
			Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
					colorId, width));
			ids.add(gLayerPolylineTrackTask.addGraphic(graphic));
		}

		return ids;

	}

	/**
	 * 画线
	 * 
	 * @param colorType
	 */
	public java.util.List<Integer> drawLine(boolean colorType) {
		// Empties the chosen layer and redraws its list as one polyline with the stored color and
		// width. Unlike startDrawLine, two points are enough here. Returns the new graphic's id,
		// or an empty list when fewer than two points exist.
		java.util.List<Integer> ids = new ArrayList<Integer>();
		if (colorType) {
			gLayerPolyline.removeAll();
			if (pointsLine != null && pointsLine.size() >= 2) {
				Polyline polyline = new Polyline();

				polyline.startPath((pointsLine).get(0).getX(), (pointsLine)
						.get(0).getY());
				for (int i = 1; i < pointsLine.size(); i++) {
					polyline.lineTo((float) pointsLine.get(i).getX(),
							(float) pointsLine.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						lineTrackColor, lineWidth));
				ids.add(gLayerPolyline.addGraphic(graphic));
			}

		} else {
			gLayerPolylineTrackTask.removeAll();
			if (pointsLineTrackTask != null && pointsLineTrackTask.size() >= 2) {
				Polyline polyline = new Polyline();
				polyline.startPath((pointsLineTrackTask).get(0).getX(),
						(pointsLineTrackTask).get(0).getY());
				for (int i = 1; i < pointsLineTrackTask.size(); i++) {

					polyline.lineTo((float) pointsLineTrackTask.get(i).getX(),
							(float) pointsLineTrackTask.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						lineTaskColor, lineWidth));
				ids.add(gLayerPolylineTrackTask.addGraphic(graphic));
			}

		}

		return ids;

	}

	/**
	 * 删除线
	 * 
	 * @param clear
	 * @param colorType
	 */
	@Override
	public void clearLine(boolean clear, boolean colorType) {
		// Does nothing unless clear is true; then empties the chosen point list and its layer, so
		// the next line starts fresh.
		if (clear) {
			if (colorType) {
				pointsLine.clear();
				gLayerPolyline.removeAll();
			} else {
				pointsLineTrackTask.clear();
				gLayerPolylineTrackTask.removeAll();
			}
		}
	}

	/**
	 * A null position puts the marker at the view's center, converted back through
	 * mapPointFromMercator. With islocation the single location graphic is replaced (tip and
	 * offset are not drawn) and its graphic, symbol and id are handed to GraphicsLayerMarker;
	 * otherwise it draws as markMarker does. Either way the marker's drawn ids go into ids, which
	 * removeMarker reads, and the marker is stored under getMarkerId.
	 */
	@Override
	public RouteMarker createMarker(MapPoint position, String id,
			Integer drawableResId, String tip, android.graphics.Point offset,
			boolean islocation, Integer serial, Integer serialColor,
			boolean markerType) {
		if (position == null) {
			position = mapPointFromMercator(mMapView.getCenter());
		}
		GraphicsLayerMarker layerMarker = new GraphicsLayerMarker(context,
				position, drawableResId, tip, offset, islocation, serial,
				serialColor);
		ArcGisMaker dMarker = new ArcGisMaker(this, id, position, tip,
				layerMarker);
		if (islocation) {
			PictureMarkerSymbol pmsLocation = null;

			gLayerLocation.removeAll();
			Resources aRes = context.getResources();
			Drawable aDrawable = aRes.getDrawable(drawableResId);
			// 画位置
			pmsLocation = new PictureMarkerSymbol(context, aDrawable);

			Point location = mercatorFromGCJ(position);

			Graphic mLocationGraphic = new Graphic(location, pmsLocation);

			java.util.List<Integer> ids = new ArrayList<Integer>();
			ids.add(gLayerLocation.addGraphic(mLocationGraphic));
			dMarker.ids = ids;
			// the marker turns (rotate) the position graphic drawn on the map
			layerMarker.setGraphicsLayer(gLayerLocation);
			layerMarker.setPicId(ids.get(0));
			layerMarker.setPicSymbol(pmsLocation);
			layerMarker.setGraphicPic(mLocationGraphic);

		} else {
			java.util.List<Integer> ids = new ArrayList<Integer>();
			Resources aRes = context.getResources();
			Drawable aDrawable = aRes.getDrawable(drawableResId);
			PictureMarkerSymbol pms = new PictureMarkerSymbol(context, aDrawable);
			Point markerMercator = mercatorFromGCJ(position);
			if (offset != null) {
				markerMercator = new Point(
						markerMercator.getX() + offset.x, markerMercator.getY()
								+ offset.y);
			}
			Graphic graphic = new Graphic(markerMercator, pms);
			if (markerType) {
				ids.add(gLayerPoints.addGraphic(graphic));
			} else {
				ids.add(gLayerPointsTrackTAsk.addGraphic(graphic));
			}

			if (!TextUtils.isEmpty(tip)) {
				TextSymbol ts = new TextSymbol(30, tip, Color.BLACK);

				Graphic tipGraphic = new Graphic(markerMercator, ts);
				if (markerType) {
					ids.add(gLayerPoints.addGraphic(tipGraphic));
				} else {
					ids.add(gLayerPointsTrackTAsk.addGraphic(tipGraphic));
				}
			}
			dMarker.ids = ids;
		}
		markers.put(dMarker.getMarkerId(), dMarker);
		return dMarker;

	}

	/**
	 * Bitmap variant: stores the marker before drawing, then fills its ids through markLocation or
	 * markMarker, so here the location graphic is not handed to GraphicsLayerMarker.
	 */
	@Override
	public RouteMarker createMarker(MapPoint position, String id,
			Bitmap drawableResId, String tip, android.graphics.Point offset,
			boolean islocation, Integer serial, Integer serialColor,
			boolean markerType) {
		if (position == null) {
			position = mapPointFromMercator(mMapView.getCenter());
		}
		GraphicsLayerMarker layerMarker = new GraphicsLayerMarker(context,
				position, drawableResId, tip, offset, islocation, serial,
				serialColor);
		ArcGisMaker dMarker = new ArcGisMaker(this, id, position, tip,
				layerMarker);

		markers.put(dMarker.getMarkerId(), dMarker);
		if (islocation) {
			dMarker.ids = markLocation(position, drawableResId, offset);
		} else {
			dMarker.ids = markMarker(position, drawableResId, tip, offset,
					markerType);
		}
		return dMarker;

	}

	/**
	 * Adds the GraphicsLayerMarker's own layer to the view and registers the marker with an empty
	 * id; nothing is drawn at position here.
	 */
	@Override
	public RouteMarker createMoveMarker(MapPoint position,
			ArrayList<Integer> icons, String tip) {
		GraphicsLayerMarker layerMarker = new GraphicsLayerMarker(context);
		mMapView.addLayer(layerMarker.getGraphicsLayer());

		ArcGisMaker dMarker = new ArcGisMaker(this, "", position, tip,
				layerMarker);
		markers.put(dMarker.getMarkerId(), dMarker);
		return dMarker;
	}

	/**
	 * Fits the view to the bounding box of points, projecting its two corners, with a padding of
	 * 600 and animation. The list is sorted in place, by longitude and then by latitude, so the
	 * caller's order changes; an empty list throws at get(0). Example: (116.3, 39.9) and (116.5,
	 * 39.8) give corners (116.3, 39.8) and (116.5, 39.9).
	 */
	@Override
	public void moveCamera(List<MapPoint> points) {

		// 先按经度排序取得经度范围，再按纬度排序取得纬度范围
		Collections.sort(points, new Comparator<MapPoint>() {
			@Override
			public int compare(MapPoint lhs, MapPoint rhs) {
				if (lhs.lng > rhs.lng)
					return 1;
				else if (lhs.lng < rhs.lng)
					return -1;
				else
					return 0;
			}
		});

		double minLng = points.get(0).lng;

		double maxLng = points.get(points.size() - 1).lng;

		Collections.sort(points, new Comparator<MapPoint>() {
			@Override
			public int compare(MapPoint lhs, MapPoint rhs) {
				if (lhs.lat > rhs.lat)
					return 1;
				else if (lhs.lat < rhs.lat)
					return -1;
				else
					return 0;
			}
		});
		double minLat = points.get(0).lat;
		double maxLat = points.get(points.size() - 1).lat;

		MapPoint mp1 = new MapPoint(minLng, minLat);
		MapPoint mp2 = new MapPoint(maxLng, maxLat);
		Point p1 = mercatorFromGCJ(mp1);
		Point p2 = mercatorFromGCJ(mp2);

		Envelope mapExtentEvelope = new Envelope(p1.getX(), p1.getY(),
				p2.getX(), p2.getY());

		mMapView.setExtent(mapExtentEvelope, 600, true);

	}

	/**
	 * Resumes a paused view, the same as onResume.
	 */
	@Override
	public void reloadMap() {
		mMapView.unpause();
	}

	/**
	 * Adds from and to to the chosen list through startDrawLine, then drawLine replaces the
	 * layer's content with the full list. Always returns null, so callers get no overlay from this
	 * overload.
	 */
	@Override
	public MapOverlay drawPolyline(MapOverlay mapOverlay, int color, int width,
			MapPoint from, MapPoint to, boolean isTrack) {

		startDrawLine(color, width, from, to, isTrack);
		drawLine(isTrack);

		return null;
	}

	/**
	 * Replaces the last point of the chosen list with currentPosition unless an equal point is
	 * already in it, then redraws. Example: [A, B, C] with D becomes [A, B, D]. An empty list
	 * gains nothing. mapOverlay is returned unchanged.
	 */
	@Override
	public MapOverlay updatePolyline(MapOverlay mapOverlay, MapPoint currentPosition,
			boolean isTrack) {
		Point newPoint = mercatorFromGCJ(currentPosition);
		if (isTrack) {
			if (!pointsLine.contains(newPoint)) {
				if (pointsLine != null && pointsLine.size() > 0) {
					pointsLine.remove(pointsLine.size() - 1);
					pointsLine.add(newPoint);
				}
			}
		} else {
			if (!pointsLineTrackTask.contains(newPoint)) {

				if (pointsLineTrackTask != null
						&& pointsLineTrackTask.size() > 0) {
					pointsLineTrackTask.remove(pointsLineTrackTask.size() - 1);
					pointsLineTrackTask.add(newPoint);
				}
			}
		}

		drawLine(isTrack);

		return mapOverlay;
	}

	/**
	 * Makes mMapView2 the shared view and re-reads every basemap and graphics layer field by the
	 * saved IDs, so those layers must already be in that view, as each field takes whatever the
	 * lookup returns. Point lists, markers and the callout are not touched.
	 */
	@Override
	public void setMapView(MapView mMapView2) {
		mMapView = mMapView2;
		googleLayerVector = (GoogleMapLayer) mMapView2.getLayer(0);

		googleLayerVector = (GoogleMapLayer) mMapView2.getLayerByID(idVector);
		ABLogUtil.i("googleLayerImage == null" + (googleLayerImage == null));
		googleLayerImage = (GoogleMapLayer) mMapView2.getLayerByID(idImage);
		googleLayerTerrain = (GoogleMapLayer) mMapView2.getLayerByID(idTerrain);
		googleLayerAnnotation = (GoogleMapLayer) mMapView2
				.getLayerByID(idAnnotation);

		gLayerPolyline = (GraphicsLayer) mMapView2
				.getLayerByID(idPolylineLayer);
		gLayerPoints = (GraphicsLayer) mMapView2.getLayerByID(idPointLayer);
		gLayerLocation = (GraphicsLayer) mMapView2
				.getLayerByID(idLocationLayer);
		gLayerPolygon = (GraphicsLayer) mMapView2.getLayerByID(idPolygonLayer);
		drawCircleLayer = (GraphicsLayer) mMapView2
				.getLayerByID(idCircleLayer);
		gLayerPolylineTrackTask = (GraphicsLayer) mMapView2
				.getLayerByID(idPolylineLayerTrackTask);
		gLayerPointsTrackTAsk = (GraphicsLayer) mMapView2
				.getLayerByID(idPointLayerTrackTask);

	}

	/**
	 * Empties the circle layer but leaves it visible, unlike clearDrawCircleLayer.
	 */
	@Override
	public void clearCircle() {
		drawCircleLayer.removeAll();
	}

	/**
	 * 获得当前地图的比例尺
	 * 
	 * @return
	 */
	@Override
	public float getScale() {
		// Raw map scale, for example 2000 for 1:2000; getZoom gives the same value as a level.
		return (float) mMapView.getScale();
	}

	@Override
	public MapView getMapView() {
		return mMapView;
	}

	@Override
	public ArcGisMap getMapObj() {
		return this;
	}

	/**
	 * Recenters only when the move is worth it: the cached center and point are both bridged to
	 * Points, and the map is centered on point when the cached center is not valid or the two lie
	 * more than 10 apart by GeoUtils.distance. setType changes the cached MapPoint itself, since
	 * getCenter returns geoInfo's own object. Nothing happens while the view has no center, or
	 * when point cannot be bridged but the cached center can.
	 */
	@Override
	public void centerTo(MapPoint point) {
		MapPoint targetAll = getCenter();
		Point target = bridge.from(point);

		targetAll.setType(point.getType());
		Point target1 = null;
		if (targetAll.isValid()) {
			target1 = bridge.from(targetAll);
		}

		if (mMapView.getCenter() != null) {
			if (target1 == null
					|| (target1 != null
							&& target != null
							&& (!targetAll.isValid() || GeoUtils.distance(
									target.getX(), target.getY(),
									target1.getX(), target1.getY()) > 10))) {
				Point center = mercatorFromGCJ(point);
				ABLogUtil.i("mercatorPoint  (" + center.getX() + ","
						+ center.getY() + ")");
				mMapView.centerAt(center, true);
			}
		}

	}

	/**
	 * Centers only for a non-null point but always sets the scale; zoom is used as a map scale
	 * here (50000 means 1:50000), not as the level that zoom takes.
	 */
	@Override
	public void centerToAndZoom(MapPoint point, float zoom) {
		if (point != null) {
			mMapView.centerAt(mercatorFromGCJ(point), true);
		}
		mMapView.setScale(zoom, true);
	}

	@Override
	public void onPause() {

		mMapView.pause();
	}

	@Override
	public void onResume() {
		mMapView.unpause();
	}

	@Override
	public void onDestroy() {

		// super.onDestroy runs before the view is recycled.
		super.onDestroy();
		mMapView.recycle();
	}

	Callout callout;

	/**
	 * 隐藏标注信息
	 */
	@Override
	public void hideInfoWindow() {
		callout.hide();

	}

	/**
	 * 显示信息标注
	 * 
	 * @param marker
	 * @param view
	 */
	@Override
	public void showInfoWindow(final RouteMarker marker, View view, int x, int y) {

		// Shows view in the callout at the marker's projected position; x and y are not read. If a
		// different view was stored earlier, the callout is hidden before showing; infoWindow is
		// only set when none differs, so after the first call it keeps the first view.
		Point screenLoc = mercatorFromGCJ(marker.getPosition());

		if (infoWindow != null && infoWindow != view) {

			callout.hide();
			callout.show(screenLoc, view);
		} else {
			this.infoWindow = view;
			callout.show(screenLoc, view);

		}

	}

	/**
	 * Returns the cached center from geoInfo, which may lag the view until the next pan, pinch or
	 * load event.
	 */
	@Override
	public MapPoint getCenter() {
		return geoInfo.getCenterPoint();

	}

	@Override
	public void setMapType(String defaultMapType) {

		// "satellite" 影像+注记, otherwise 矢量: switchMaps steps iSwitch on by one.
		iSwitch = "satellite".equals(defaultMapType) ? DOWN_MAP_TYPE_TERRAIN : DOWN_MAP_TYPE_IMAGE;
		// Trace: "satellite" sets iSwitch to 2, switchMaps raises it to 3, and 3 % 3 = 0 shows
		// imagery with annotation; any other value sets 0, raised to 1, which shows vector.
		switchMaps();
	}

	/**
	 * 切换图层
	 * 
	 */
	public void switchMaps() {
		iSwitch++;
		// Cycles the basemap on every call: image, then vector, then terrain, then image again.
		// The image case resets the counter to 0, so it never grows without bound. The visible
		// layers are looked up by the IDs saved in the constructor, so those IDs must be set before
		// the first call.
		switch (iSwitch % 3) {
		case DOWN_MAP_TYPE_IMAGE:
			// Annotation is shown only with imagery; the other two types hide it.
			mMapView.getLayerByID(idImage).setVisible(true);
			mMapView.getLayerByID(idAnnotation).setVisible(true);
			mMapView.getLayerByID(idVector).setVisible(false);
			mMapView.getLayerByID(idTerrain).setVisible(false);
			iSwitch=0;
			break;
		case DOWN_MAP_TYPE_VECTOR:
			mMapView.getLayerByID(idImage).setVisible(false);
			mMapView.getLayerByID(idAnnotation).setVisible(false);
			mMapView.getLayerByID(idVector).setVisible(true);
			mMapView.getLayerByID(idTerrain).setVisible(false);

			break;
		case DOWN_MAP_TYPE_TERRAIN:
			mMapView.getLayerByID(idImage).setVisible(false);
			mMapView.getLayerByID(idAnnotation).setVisible(false);
			mMapView.getLayerByID(idVector).setVisible(false);
			mMapView.getLayerByID(idTerrain).setVisible(true);

			break;
		}

	}

	/**
	 * Snapshot of one editing step: a copy of the vertex list holding the same Point objects, plus
	 * the selection flags and index at that moment. handleTap and movePoint append one after each
	 * change.
	 */
	private class EditingStates {
		ArrayList<Point> points = new ArrayList<Point>();

		boolean midPointSelected = false;

		boolean vertexSelected = false;

		int insertingIndex;

		public EditingStates(ArrayList<Point> ps, boolean mPSelected,
				boolean vSelected, int insertingIndex) {
			points.addAll(ps);
			this.midPointSelected = mPSelected;
			this.vertexSelected = vSelected;
			this.insertingIndex = insertingIndex;
		}
	}

	/**
	 * Circle layer; drawCircle creates and adds a new one if it is null.
	 */
	GraphicsLayer drawCircleLayer;

	/**
	 * 清楚画圆层
	 */
	public void clearDrawCircleLayer() {
		// Also hides the layer, so a later drawCircle must make it visible again.
		if (drawCircleLayer != null) {
			drawCircleLayer.removeAll();
			drawCircleLayer.setVisible(false);
		}
	}

	/**
	 * 画圆
	 * 
	 * @param center
	 * @param distance
	 */
	public void drawCircle(Point center, double distance, int alpha, int color) {

		// center and distance are in the view's map coordinates; the circle is added to whatever
		// is already on the layer, with alpha applied to the fill.
		if (drawCircleLayer == null) {
			drawCircleLayer = new GraphicsLayer();
			mMapView.addLayer(drawCircleLayer);
		}
		drawCircleLayer.setVisible(true);
		Polygon circle = getCircle(center, distance);
		FillSymbol fs = new SimpleFillSymbol(color);
		fs.setAlpha(alpha);
		Graphic graphic = new Graphic(circle, fs);
		drawCircleLayer.addGraphic(graphic);

	}

	/**
	 * Returns a new 50-vertex polygon approximating a circle of radius distance around point.
	 */
	public static Polygon getCircle(Point point, double distance) {
		Polygon circle = new Polygon();
		getCircle(point, distance, circle);
		return circle;
	}

	/**
	 * Clears poly, then connects the vertices in order; the first vertex is not repeated at the
	 * end.
	 */
	private static void getCircle(Point center, double distance, Polygon poly) {
		poly.setEmpty();

		Point[] vertexes = getPoints(center, distance);

		poly.startPath(vertexes[0]);
		for (int i = 1; i < vertexes.length; i++) {
			poly.lineTo(vertexes[i]);
		}
		return;
	}

	/**
	 * Vertex k lies at angle 2πk/50 measured from +y, with x from sin and y from cos, so the
	 * points run clockwise from the top. Example: k = 0 gives (cx, cy + d) and k = 25 gives (cx,
	 * cy - d). The double loop index is cast to int for the array slot.
	 */
	private static Point[] getPoints(Point center, double distance) {

		Point[] points = new Point[50];

		double sin;

		double cos;

		double x;

		double y;

		double angle;
		for (double i = 0; i < 50; i++) {
			angle = (Math.PI * 2 * i) / 50;
			sin = Math.sin(angle);
			cos = Math.cos(angle);

			x = center.getX() + sin * distance;

			y = center.getY() + cos * distance;

			points[(int) i] = new Point(x, y);
		}

		return points;

	}

	/**
	 * Parameters come longitude first, but Location.distanceBetween takes latitude first, so they
	 * are swapped in the call; the result is metres on the WGS 84 ellipsoid, widened from float.
	 */
	public double getDistance(double lng1, double lat1, double lng2, double lat2) {

		float results[] = new float[1];

		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/**
	 * 级别 ↔ 比例尺: level 0 is GoogleMapLayer's first scale, and each level halves the scale.
	 */
	private static final double LEVEL0_SCALE = 5.91657527591555E8;

	/**
	 * Converts a scale to a fractional zoom level as log2(LEVEL0_SCALE / scale). Example: a scale
	 * of LEVEL0_SCALE / 1024 gives level 10, and 2000 gives about 18.17. A scale of 0 gives
	 * infinity.
	 */
	private static float level(double scale) {
		return (float) (Math.log(LEVEL0_SCALE / scale) / Math.log(2));
	}

	@Override
	public float getMinZoomLevel() {

		// The map's minimum scale (farthest out) as a level; no minimum scale means level 0.
		return mMapView.getMinScale() > 0 ? level(mMapView.getMinScale()) : 0;

	}

	/**
	 * With the max scale of 2000 set in the constructor this is about 18.17.
	 */
	@Override
	public float getMaxZoomLevel() {

		return level(mMapView.getMaxScale());
	}

	/**
	 * Fractional whenever the scale is not LEVEL0_SCALE divided by a power of two.
	 */
	@Override
	public float getZoom() {
		return level(mMapView.getScale());

	}

	/**
	 * Inverse of level: level 10 gives a scale of about 577,790.55, and zoom(getZoom()) keeps the
	 * current scale. The change is animated.
	 */
	@Override
	public void zoom(float value) {
		// value is a zoom level, the same unit getZoom returns.
		mMapView.setScale(LEVEL0_SCALE / Math.pow(2, value), true);
	}

	/**
	 * Clears and hides the circle layer, then draws one circle with radius meter, used directly as
	 * map units, and fill alpha 50. The returned overlay wraps gLayerPolygon, not the circle
	 * layer.
	 */
	@Override
	public MapOverlay drawCircle(int meter, int zoom, int color, MapPoint center) {
		clearDrawCircleLayer();
		drawCircle(mercatorFromGCJ(center), meter, 50, color);
		ArcGisPolygons polygons = new ArcGisPolygons();
		polygons.setgLayerPolygon(gLayerPolygon);
		return polygons;

	}

	@Override
	public void removeOverlay(MapOverlay overlay, boolean isTrack) {
		// Clears a whole layer and its line's points, so the next line starts anew. The overlay
		// argument is not read.
		clearLine(true, isTrack);
		if (isTrack) {
			gLayerPolyline.removeAll();	
		} else {
			gLayerPolylineTrackTask.removeAll();			
		}
		
	}

	/**
	 * Removes the marker's stored graphic ids from the layer chosen by isTrack, gLayerPoints for
	 * true and gLayerPointsTrackTAsk for false, which must be the layer they were drawn on
	 * (markerType at creation). The marker stays in markers.
	 */
	@Override
	public void removeMarker(RouteMarker marker, boolean isTrack) {
		ArcGisMaker arcGisMaker = (ArcGisMaker) marker;
		List<Integer> ids = arcGisMaker.ids;

		int[] idsArray = new int[ids.size()];
		for (int j = 0; j < idsArray.length; j++) {
			idsArray[j] = ids.get(j);
		}
		if (isTrack) {
			gLayerPoints.removeGraphics(idsArray);

		} else {
			gLayerPointsTrackTAsk.removeGraphics(idsArray);
		}

	}

	
	/**
	 * Clears every graphic on the chosen layer; markerId is not read and markers is not changed.
	 */
	@Override
	public void removeMarker(String markerId, boolean isTrack) {
		if (isTrack) {
			
			gLayerPoints.removeAll();
			
		} else {
			gLayerPointsTrackTAsk.removeAll();			
		}
		
	}

	/**
	 * Appends currentPosition only when it is valid and the chosen list already holds more than
	 * one point, so a line must be started by startDrawLine or drawPolyline first; it redraws only
	 * with more than two points. Example: two points plus a valid position make three and draw a
	 * line; one point stays one.
	 */
	@Override
	public MapOverlay addPolyline(MapOverlay overlay, MapPoint currentPosition,
			boolean isTrack) {
		if (isTrack) {
			if (currentPosition != null && currentPosition.isValid()) {
				if (pointsLine.size() > 1) {
					pointsLine.add(mercatorFromGCJ(currentPosition));
				}

			}
			gLayerPolyline.removeAll();
			if (pointsLine != null && pointsLine.size() > 2) {
				Polyline polyline = new Polyline();
				polyline.startPath((pointsLine).get(0).getX(), (pointsLine)
						.get(0).getY());
				for (int i = 1; i < pointsLine.size(); i++) {
					polyline.lineTo((float) pointsLine.get(i).getX(),
							(float) pointsLine.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						lineTrackColor, lineWidth));
				gLayerPolyline.addGraphic(graphic);
			}

		} else {
			if (currentPosition != null && currentPosition.isValid()) {
				if (pointsLineTrackTask.size() > 1) {
					pointsLineTrackTask.add(mercatorFromGCJ(currentPosition));
				}
			}
			gLayerPolylineTrackTask.removeAll();
			if (pointsLineTrackTask != null && pointsLineTrackTask.size() > 2) {
				Polyline polyline = new Polyline();
				polyline.startPath((pointsLineTrackTask).get(0).getX(),
						(pointsLineTrackTask).get(0).getY());
				for (int i = 1; i < pointsLineTrackTask.size(); i++) {

					polyline.lineTo((float) pointsLineTrackTask.get(i).getX(),
							(float) pointsLineTrackTask.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						lineTaskColor, lineWidth));
				gLayerPolylineTrackTask.addGraphic(graphic);
			}

		}
		return overlay;
	}

	/**
	 * Graphics layers created in the constructor; setMapView reloads them by the IDs below.
	 */
	GraphicsLayer gLayerLocation;
	GraphicsLayer gLayerPoints;
	GraphicsLayer gLayerPointsTrackTAsk;
	GraphicsLayer gLayerPolyline;
	GraphicsLayer gLayerPolylineTrackTask;
	/**
	 * 画框
	 */
	GraphicsLayer gLayerPolygon;

	/**
	 * IDs of the graphics layers, captured after each addLayer in the constructor.
	 */
	public long idPolylineLayer;
	public long idPolylineLayerTrackTask;
	public long idPointLayer;
	public long idPointLayerTrackTask;
	public long idLocationLayer;
	public long idPolygonLayer;
	public long idCircleLayer;

	/**
	 * Polyline vertices already projected to map coordinates, pointsLine for the true kind and
	 * pointsLineTrackTask for the false kind; created in the constructor and emptied by clearLine.
	 */
	List<Point> pointsLine;
	List<Point> pointsLineTrackTask;

	/**
	 * Appends every non-null, valid point to the chosen list, keeping points already there, then
	 * redraws it once if it holds more than two points. The color and width given here also become
	 * the stored ones for later redraws. The returned overlay wraps the chosen layer.
	 */
	@Override
	public MapOverlay drawPolyline(int color, int width, List<MapPoint> points,
			boolean isTrack) {
		if (isTrack) {
			this.lineTrackColor = color;
		} else {
			this.lineTaskColor = color;
		}
		this.lineWidth = width;
		if (points != null) {
			for (MapPoint mapPoint : points) {
				if (mapPoint == null || !mapPoint.isValid()) {
					continue;
				}
				if (isTrack) {
					pointsLine.add(mercatorFromGCJ(mapPoint));

				} else {
					pointsLineTrackTask.add(mercatorFromGCJ(mapPoint));
				}

			}
		}

		if (isTrack) {
			gLayerPolyline.removeAll();
			ABLogUtil.i("pointsLine.size() = " + pointsLine.size());
			if (pointsLine != null && pointsLine.size() > 2) {
				Polyline polyline = new Polyline();
				polyline.startPath((pointsLine).get(0).getX(), (pointsLine)
						.get(0).getY());
				for (int i = 1; i < pointsLine.size(); i++) {
					polyline.lineTo((float) pointsLine.get(i).getX(),
							(float) pointsLine.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						color, width));
				gLayerPolyline.addGraphic(graphic);
			}
			ArcGisPolyLines polyLines = new ArcGisPolyLines();
			polyLines.setgLayerPolyLine(gLayerPolyline);
			return polyLines;
		} else {
			gLayerPolylineTrackTask.removeAll();
			ABLogUtil.i("pointsLineTrackTask.size() = "
					+ pointsLineTrackTask.size());
			if (pointsLineTrackTask != null && pointsLineTrackTask.size() > 2) {
				Polyline polyline = new Polyline();
				polyline.startPath((pointsLineTrackTask).get(0).getX(),
						(pointsLineTrackTask).get(0).getY());
				for (int i = 1; i < pointsLineTrackTask.size(); i++) {
					polyline.lineTo((float) pointsLineTrackTask.get(i).getX(),
							(float) pointsLineTrackTask.get(i).getY());
				}
				Graphic graphic = new Graphic(polyline, new SimpleLineSymbol(
						color, width));

				gLayerPolylineTrackTask.addGraphic(graphic);
			}
			ArcGisPolyLines polyLines = new ArcGisPolyLines();
			polyLines.setgLayerPolyLine(gLayerPolylineTrackTask);
			return polyLines;
		}

	}

	@Override
	public CalResult calDistanceAngle(MapPoint t1, MapPoint t2) {
		return null;
	}

	@Override
	public RouteMarker createMarker(MapPoint position, String id,
			Integer drawableResId, String tip, android.graphics.Point offset,
			boolean islocation, Integer serial, Integer serialColor,
			boolean markerType, int zIndex) {
		return null;
	}

	@Override
	public void importOffline(String seviceUrl) {

	}

	@Override
	public void nearSearch(MapPoint point, String keyword, int offset) {

	}

	@Override
	public String getCurrentCity() {
		return null;
	}

	/**
	 * 地名搜索：高德地理编码，结果坐标为 GCJ-02，最多 offset 条；没有结果时交给监听一个空列表。
	 */
	@Override
	public void citySearch(String keyword, String city, final int offset) {
		// The search runs asynchronously; results reach searchReciveListener from the callback.
		GeocodeSearch geocodeSearch = new GeocodeSearch(context);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
				List<SearchResult> results = new ArrayList<SearchResult>();
				// Any other rCode, or a null result or address list, leaves results empty.
				if (rCode == 1000 && result != null && result.getGeocodeAddressList() != null) {
					for (GeocodeAddress address : result.getGeocodeAddressList()) {
						// An offset of 0 or less sets no limit, because the break applies only
						// when offset is positive.
						if (offset > 0 && results.size() >= offset) {
							break;
						}
						SearchResult searchResult = new SearchResult();
						searchResult.name = address.getFormatAddress();
						searchResult.city = address.getCity();
						searchResult.district = address.getDistrict();
						searchResult.point = new MapPoint(address.getLatLonPoint().getLongitude(),
								address.getLatLonPoint().getLatitude(), MapPoint.COORTYPE_GCJ);
						results.add(searchResult);
					}
				}
				if (searchReciveListener != null) {
					searchReciveListener.onSearchFinish(results);
				}
			}
		});
		geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(keyword, city));
	}

	@Override
	public void setMarkerId(RouteMarker point, String key) {

	}

	@Override
	public void linkMarker(RouteMarker mLastClickMarker, RouteMarker marker,
			int linkColor, int linkWidth) {

	}

	@Override
	public void removeLink(RouteMarker preMarker, RouteMarker marker) {

	}

	@Override
	public void clearLink() {

	}

	/**
	 * Downloads run on a new background thread, one layer after another in the order of types; the
	 * image type also fetches the annotation layer, and a type listed twice is fetched twice.
	 * Progress reaches the caller only through fileDownloadListener.
	 */
	@Override
	public void downloadMap(final Point[] points, final int[] zoom, final int[] types,
			final MyFileDownloadListener fileDownloadListener) {
		new Thread() {
			@Override
			public void run() {
				ABLogUtil.i("");
				for (int i : types) {
					if (i == DOWN_MAP_TYPE_IMAGE) {
						googleLayerImage.downloadMap(zoom, points,
								fileDownloadListener);

						googleLayerAnnotation.downloadMap(zoom, points,
								fileDownloadListener);

					}
					if (i == DOWN_MAP_TYPE_TERRAIN) {
						googleLayerTerrain.downloadMap(zoom, points,
								fileDownloadListener);

					}
					if (i == DOWN_MAP_TYPE_VECTOR) {
						googleLayerVector.downloadMap(zoom, points,
								fileDownloadListener);

					}
				}

				super.run();
			}
		}.start();

	}

	/**
	 * Crossing count in map coordinates: for each edge from vertex i to i + 1 whose y range holds
	 * the point, it finds the edge's x at that y and counts crossings left of the point; odd means
	 * inside, and a point exactly on an edge returns true. The edge from last vertex back to first
	 * is never tested, so the ring must end with its first vertex repeated. Example: square
	 * (0,0),(0,2),(2,2),(2,0),(0,0) and (1,1): only the edge at x = 0 counts, sum 1, inside.
	 */
	public static boolean isIn(List<Point> points, Point point) {
		Point first = null;
		Point last = null;
		int sum = 0;
		for (int i = 0; i < points.size()-1; i++) {

			first = points.get(i);
			last = points.get(i + 1);
			if (point.getY() >= first.getY() && point.getY() <= last.getY()
					|| point.getY() >= last.getY()
					&& point.getY() <= first.getY()) {
				double minLon = (point.getY() - first.getY())
						/ (last.getY() - first.getY());
				double ux = first.getX() + minLon * (last.getX() - first.getX());
				if (point.getX() == ux) {
					return true;
				} else {
					if (point.getX() > ux) {
						sum += 1;
					}
				}
			}
		}
		return sum % 2 != 0;
	}

	/**
	 * 判断点是否在多边形内
	 * 
	 * @param points
	 * @param point
	 * @return
	 */
	public static boolean isIn(List<MapPoint> points, MapPoint point) {
		// 获取多边形的顶点数
		int n = points.size();

		// Same crossing count as the Point version, with lng as x and lat as y; the ring must
		// likewise repeat its first vertex at the end.
		MapPoint first = null;
		MapPoint last = null;
		int sum = 0;
		for (int i = 0; i < n-1; i++) {

			first = points.get(i);
			last = points.get(i + 1);
			if (point.lat >= first.lat
					&& point.lat <= last.lat
					|| point.lat >= last.lat
					&& point.lat <= first.lat) {
				double minLon = (point.lat - first.lat)
						/ (last.lat - first.lat);
				double ux = first.lng + minLon
						* (last.lng - first.lng);
				ABLogUtil.i("duXT" + ux);
				// 如果点在边上，也算做点在多边形内，直接返回true
				if (point.lng.doubleValue() == ux) {
					return true;
				} else {
					if (point.lng > ux) {
						sum += 1;
					}
				}
			}
		}
		return sum % 2 != 0;
	}

	/**
	 * Even-odd ray test that pairs each vertex i with the one before it (j starts at the last), so
	 * the closing edge is included without repeating a vertex, and the half-open y test counts a
	 * shared vertex once. Crossings are counted right of the point; vertices and boundary points
	 * return true, and an empty list returns false. Example: square (0,0),(0,2),(2,2),(2,0) and
	 * (1,1): only edge (2,0)-(2,2) crosses, at x = 2, so inside flips once to true.
	 */
	public static boolean rayCasting(List<MapPoint> bounds, MapPoint point) {
		double lng = point.lng;

		double lat = point.lat;

		boolean inside = false;

		for (int i = 0, j = bounds.size() - 1, n = bounds.size(); i < n; j = i++) {

			double xi = bounds.get(i).lng;

			double yi = bounds.get(i).lat;

			double xj = bounds.get(j).lng;

			double yj = bounds.get(j).lat;

			if ((xi == lng && yi == lat) || (xj == lng && yj == lat)) {

				return true;

			}

			if ((yi < lat && yj >= lat) || (yi >= lat && yj < lat)) {

				double x = xi + (lat - yi) * (xj - xi) / (yj - yi);

				if (x == lng) { // on the boundary

					return true;

				}

				if (x > lng) { // toggle odd number

					inside = !inside;

				}

			}

		}

		return inside;

	}

	/**
	 * Treats the first four points as a quadrilateral in order and takes, for each edge, the cross
	 * product of the edge with the vector to the point; inside means all four share one sign,
	 * which holds for a convex shape wound either way. A zero (point on an edge's line) gives
	 * false, and fewer than four points throws. Example: square (0,0),(1,0),(1,1),(0,1) and
	 * (0.5,0.5) give 0.5 all four times, so true.
	 */
	public static boolean isPointInRect(List<MapPoint> points, MapPoint point) {
		double det1 = (points.get(1).lng - points.get(0).lng)
				* (point.lat - points.get(0).lat)
				- (points.get(1).lat - points.get(0).lat)
				* (point.lng - points.get(0).lng);
		double det2 = (points.get(2).lng - points.get(1).lng)
				* (point.lat - points.get(1).lat)
				- (points.get(2).lat - points.get(1).lat)
				* (point.lng - points.get(1).lng);
		double det3 = (points.get(3).lng - points.get(2).lng)
				* (point.lat - points.get(2).lat)
				- (points.get(3).lat - points.get(2).lat)
				* (point.lng - points.get(2).lng);
		double det4 = (points.get(0).lng - points.get(3).lng)
				* (point.lat - points.get(3).lat)
				- (points.get(0).lat - points.get(3).lat)
				* (point.lng - points.get(3).lng);
		ABLogUtil.i(det1 + "," + det2 + "," + det3 + "," + det4);
		if ((det1 > 0 && det2 > 0 && det3 > 0 && det4 > 0)
				|| (det1 < 0 && det2 < 0 && det3 < 0 && det4 < 0)) {
			return true;
		}

		return false;
	}

	@Override
	public void setOnClickListener(OnRouteMapClickListener listener) {

	}

	@Override
	public MapOverlay drawPolyline(int color, int width, List<MapPoint> points,
			boolean isTrack, int zIndex) {
		return null;
	}
	
	/**
	 * History of editing snapshots, one appended per vertex added or moved.
	 */
	ArrayList<EditingStates> mEditingStates = new ArrayList<EditingStates>();

	/**
	 * Selection state shared by handleTap, movePoint and the draw methods: while either flag is
	 * set, mInsertingIndex is the selected midpoint or vertex index, and the next tap inserts or
	 * moves there.
	 */
	boolean mMidPointSelected = false;

	boolean mVertexSelected = false;

	int mInsertingIndex;

	private enum EditMode {
		NONE, POINT,

		POLYLINE, POLYGON,

		SAVING
	}

	/**
	 * While NONE or SAVING, taps do not edit; POLYLINE draws a line, and any other mode draws a
	 * filled polygon.
	 */
	EditMode mEditMode = EditMode.NONE;

	/**
	 * Created and added to the view on the first drawPolylineOrPolygon.
	 */
	GraphicsLayer mGraphicsLayerEditing;
	
	/**
	 * Sketch vertices in map coordinates; mMidPoints is rebuilt from them on every refresh.
	 */
	ArrayList<Point> mPoints = new ArrayList<Point>();

	ArrayList<Point> mMidPoints = new ArrayList<Point>();

	/**
	 * Red marks the selected or newest point, black other vertices, and the smaller green symbol
	 * marks midpoints.
	 */
	SimpleMarkerSymbol mRedMarkerSymbol = new SimpleMarkerSymbol(Color.RED, 20,

	SimpleMarkerSymbol.STYLE.CIRCLE);

	SimpleMarkerSymbol mBlackMarkerSymbol = new SimpleMarkerSymbol(Color.BLACK, 20,

	SimpleMarkerSymbol.STYLE.CIRCLE);

	SimpleMarkerSymbol mGreenMarkerSymbol = new SimpleMarkerSymbol(Color.GREEN,

	15, SimpleMarkerSymbol.STYLE.CIRCLE);

	/**
	 * Redraws the sketch from mPoints in layer order: outline, then midpoints, then vertices on
	 * top. drawPolylineOrPolygon must run first because it creates mGraphicsLayerEditing, which
	 * the other two use without a null check.
	 */
	void refresh() {
		if (mGraphicsLayerEditing != null) {
			mGraphicsLayerEditing.removeAll();
		}

		drawPolylineOrPolygon();

		drawMidPoints();

		drawVertices();
	}

	/**
	 * Needs at least two vertices; a polygon is filled yellow at alpha 100 with a black outline of
	 * width 4, a polyline is a black line of width 4.
	 */
	private void drawPolylineOrPolygon() {
		if (mGraphicsLayerEditing == null) {
			mGraphicsLayerEditing = new GraphicsLayer();
			mMapView.addLayer(mGraphicsLayerEditing);
		}
		if (mPoints.size() > 1) {
			MultiPath polylineOrPolygon;
			if (mEditMode == EditMode.POLYLINE) {
				polylineOrPolygon = new Polyline();
			} else {
				polylineOrPolygon = new Polygon();
			}
			polylineOrPolygon.startPath(mPoints.get(0));
			for (int i = 1; i < mPoints.size(); i++) {
				polylineOrPolygon.lineTo(mPoints.get(i));
			}
			Graphic graphic;
			if (mEditMode == EditMode.POLYLINE) {
				graphic = new Graphic(polylineOrPolygon, new SimpleLineSymbol(
						Color.BLACK, 4));
			} else {
				SimpleFillSymbol fillSymbol = new SimpleFillSymbol(Color.YELLOW);
				fillSymbol.setAlpha(100);
				fillSymbol.setOutline(new SimpleLineSymbol(Color.BLACK, 4));
				graphic = new Graphic(polylineOrPolygon, fillSymbol);
			}
			mGraphicsLayerEditing.addGraphic(graphic);
		}
	}

	/**
	 * Midpoint k lies between vertex k and k + 1, and a polygon with more than two vertices also
	 * gets a closing midpoint between the last and first vertex. Example: three polygon vertices
	 * give midpoints 0 (v0-v1), 1 (v1-v2) and 2 (v2-v0). The midpoint at mInsertingIndex is red
	 * while a midpoint is selected.
	 */
	private void drawMidPoints() {
		mMidPoints.clear();
		if (mPoints.size() > 1) {
			for (int i = 1; i < mPoints.size(); i++) {
				Point p1 = mPoints.get(i - 1);
				Point p2 = mPoints.get(i);
				mMidPoints.add(new Point((p1.getX() + p2.getX()) / 2,
						(p1.getY() + p2.getY()) / 2));
			}
			if (mEditMode == EditMode.POLYGON && mPoints.size() > 2) {
				Point start = mPoints.get(0);
				Point end = mPoints.get(mPoints.size() - 1);
				mMidPoints.add(new Point((start.getX() + end.getX()) / 2,
						(start.getY() + end.getY()) / 2));
			}
			int i = 0;
			for (Point midPoint : mMidPoints) {
				Graphic graphic;
				if (mMidPointSelected && (mInsertingIndex == i)) {
					graphic = new Graphic(midPoint, mRedMarkerSymbol);
				} else {
					graphic = new Graphic(midPoint, mGreenMarkerSymbol);
				}
				mGraphicsLayerEditing.addGraphic(graphic);
				i++;
			}
		}
	}

	/**
	 * The selected vertex is red; with nothing selected, the last vertex is red to mark the newest
	 * point, and all others are black.
	 */
	private void drawVertices() {

		int i = 0;

		for (Point mp : mPoints) {

			SimpleMarkerSymbol vertexSymbol;

			if (mVertexSelected && (i == mInsertingIndex)) {

				vertexSymbol = mRedMarkerSymbol;

			} else if (i == mPoints.size() - 1 && !mMidPointSelected
					&& !mVertexSelected) {

				vertexSymbol = mRedMarkerSymbol;

			} else {

				vertexSymbol = mBlackMarkerSymbol;
			}

			Graphic vertexG = new Graphic(mp, vertexSymbol);

			mGraphicsLayerEditing.addGraphic(vertexG);
			i++;
		}
	}

	/**
	 * Sends single taps to marker clicks or the sketch editor, and long-press releases to the
	 * editor.
	 */
	private class MyTouchListener extends MapOnTouchListener {
		MapView mapView;

		public MyTouchListener(Context context, MapView view) {
			super(context, view);
			mapView = view;

		}

		// needed to handle selection by Tap
		@Override
		public boolean onLongPressUp(MotionEvent point) {
			// A long press ending is handled like a tap and then passed to the base class; it
			// always reports the event as handled.
			handleTap(point);
			super.onLongPressUp(point);
			return true;
		}

		@Override
		public boolean onSingleTap(MotionEvent point) {
			// Outside the drawing modes a tap within 40 px of a marker is that (nearest) marker's click.
			ArcGisMaker tapped = null;
			double nearest = 40;
			for (ArcGisMaker marker : markers.values()) {
				Point at = mapView.toScreenPoint(mercatorFromGCJ(marker.getPosition()));
				// Distance in screen pixels between the tap and the marker's projected position;
				// the strictly-smaller test keeps the nearest marker, and on a tie the first one
				// found.
				double distance = Math.hypot(at.getX() - point.getX(), at.getY() - point.getY());
				if (distance < nearest) {
					nearest = distance;
					tapped = marker;
				}
			}
			// The listener's result is returned as is; with no marker hit, no listener, or an edit
			// mode on, the tap goes to handleTap.
			if (markerClickListener != null && tapped != null && mEditMode == EditMode.NONE) {
				return markerClickListener.onMarkerClick(tapped);
			}
			handleTap(point);
			return true;
		}

		// get the point user taps, switching mode between moving point and add
		// point

		private void handleTap(MotionEvent point) {

			// Two-tap editing: a tap near a midpoint (checked first) or a vertex only selects it,
			// and the next tap inserts a vertex after that midpoint or moves that vertex to the
			// tap. A tap near neither appends a vertex. In POINT mode the list is emptied before
			// each tap is handled. The sketch is redrawn after every tap.
			if (mEditMode == EditMode.NONE || mEditMode == EditMode.SAVING) {
				return;
			}
			Point screenPoint = new Point(point.getX(), point.getY());
			Point geoPoint = mapView.toMapPoint(screenPoint);
			if (mEditMode == EditMode.POINT) {
				mPoints.clear();
			}
			if (mMidPointSelected || mVertexSelected) {
				movePoint(geoPoint);
			} else {
				int index = getSelectedIndex(screenPoint.getX(),
						screenPoint.getY(), mMidPoints, mapView);
				if (index != -1) {
					mMidPointSelected = true;
					mInsertingIndex = index;
				} else {
					index = getSelectedIndex(screenPoint.getX(),
							screenPoint.getY(), mPoints, mapView);
					if (index != -1) {
						mVertexSelected = true;
						mInsertingIndex = index;
					} else {
						mPoints.add(geoPoint);
						mEditingStates.add(new EditingStates(mPoints,
								mMidPointSelected, mVertexSelected, mInsertingIndex));
						}
				}

			}

			refresh();

			return;

		}

		// return the index of selected screen point
		private int getSelectedIndex(double x, double y,
				ArrayList<Point> points, MapView mapView) {
			// Returns the index of the point nearest the tap on screen, or -1 if none lies within
			// 40 px; it compares squared distances with 40 × 40 = 1600. Example: 30 px across and
			// 20 down is 1300, selected; 30 and 30 is 1800, not.
			if (points == null || points.size() == 0) {
				return -1;
			}
			double minDistance = Double.MAX_VALUE;
			int index = -1;

			for (int i = 0; i < points.size(); i++) {
				Point gP = points.get(i);
				Point sP = mapView.toScreenPoint(gP);
				double dx = sP.getX() - x;
				double dy = sP.getY() - y;
				double distance = dx * dx + dy * dy;
				if (distance < minDistance) {
					minDistance = distance;
					index = i;
				}
			}
			if (minDistance < 40 * 40) {
				return index;
			} else {
				return -1;
			}
		}

		/**
		 * A selected midpoint k inserts the new point at k + 1, between vertices k and k + 1, or
		 * after the last vertex for a polygon's closing midpoint; a selected vertex is replaced by
		 * rebuilding the list. Example: [v0, v1, v2] with midpoint 0 selected becomes [v0, p, v1,
		 * v2]. Both flags then clear and a snapshot is recorded.
		 */
		private void movePoint(Point point) {
			if (mMidPointSelected) {
				mPoints.add(mInsertingIndex + 1, point);
			} else {
				ArrayList<Point> temp = new ArrayList<Point>();
				for (int i = 0; i < mPoints.size(); i++) {
					if (i == mInsertingIndex) {
						temp.add(point);
					} else {
						temp.add(mPoints.get(i));
					}
				}
				mPoints.clear();
				mPoints.addAll(temp);
			}
			mMidPointSelected = false;
			mVertexSelected = false;
			mEditingStates.add(new EditingStates(mPoints,
					mMidPointSelected, mVertexSelected, mInsertingIndex));

		}

	}

	/**
	 * Resets all sketch state and empties the editing layer; mEditMode keeps its value.
	 */
	void clear() {
		mPoints.clear();
		mMidPoints.clear();
		this.mEditingStates.clear();
		mMidPointSelected = false;
		mVertexSelected = false;
		mInsertingIndex = 0;

		if (mGraphicsLayerEditing != null) {
			mGraphicsLayerEditing.removeAll();
		}

		switch (mEditMode) {
		case POINT:
			break;
		case POLYGON:
			break;
		case POLYLINE:
			break;
		case NONE:
			break;
		case SAVING:
			break;
		}

		return;

	}

	/**
	 * 几何对象投影转换
	 * 
	 * @param basePoint
	 * @return
	 */
	public static Point mercatorFromGCJ(MapPoint basePoint) {
		// Applies CoordinateTranformer.transformFromWGSToGCJ to the point's lng and lat, then
		// projects the result from WKID 4326 into the shared view's spatial reference. Every
		// drawing method here passes MapPoints through it, and it needs mMapView set.
		// mapPointFromMercator runs the opposite steps in reverse order.
		double[] gcj = CoordinateTranformer.transformFromWGSToGCJ(
				basePoint.lng, basePoint.lat);
		Point wgsPoint = new Point(gcj[0], gcj[1]);
		Point convPoint = (Point) GeometryEngine.project(wgsPoint,
				spatialReference4326, mMapView.getSpatialReference());
		return convPoint;
	}

	/**
	 * 几何对象投影转换
	 * 
	 * @param naviLongitude
	 * @param naviLatitude
	 * @return
	 */
	public static Point mercatorFromGCJ(double naviLongitude, double naviLatitude) {
		// Same as the MapPoint version, from separate longitude and latitude.
		double[] gcj = CoordinateTranformer.transformFromWGSToGCJ(
				naviLongitude, naviLatitude);
		Point wgsPoint = new Point(gcj[0], gcj[1]);
		Point convPoint = (Point) GeometryEngine.project(wgsPoint,
				spatialReference4326, mMapView.getSpatialReference());
		return convPoint;
	}

	/**
	 * wgs几何对象投影转换
	 * 
	 * @param naviLongitude
	 * @param naviLatitude
	 * @return
	 */
	public static Point mercatorFromWSG(double naviLongitude,
			double naviLatitude) {
		// Projection only, with no datum transform.
		Point wgsPoint = new Point(naviLongitude, naviLatitude);
		Point convPoint = (Point) GeometryEngine.project(wgsPoint,
				spatialReference4326, mMapView.getSpatialReference());
		return convPoint;
	}

	/**
	 * Returns projected coordinates packed into a MapPoint, so its lng holds the view's x and its
	 * lat the y, not degrees.
	 */
	public static MapPoint mercatorMapPointFromWSG(double naviLongitude,
			double naviLatitude) {
		Point wgsPoint = new Point(naviLongitude, naviLatitude);
		Point mercatorPoint = (Point) GeometryEngine.project(wgsPoint,
				spatialReference4326, mMapView.getSpatialReference());
		MapPoint mapPoint = new MapPoint(mercatorPoint.getX(),
				mercatorPoint.getY());

		return mapPoint;
	}

	/**
	 * Only the transform, with no projection, so the result is still in degrees.
	 */
	public static MapPoint gcjMapPointFromWSG(double naviLongitude,
			double naviLatitude) {
		double[] gcj02 = CoordinateTranformer.transformFromWGSToGCJ(
				naviLongitude, naviLatitude);
		return new MapPoint(gcj02[0], gcj02[1]);
	}

	/**
	 * Only transformFromGCJToWGS; the result stays in degrees.
	 */
	public static MapPoint gpsMapPointFromGCJ(double naviLongitude,
			double naviLatitude) {
		double[] gps84 = CoordinateTranformer.transformFromGCJToWGS(
				naviLongitude, naviLatitude);

		MapPoint mapPoint = new MapPoint(gps84[0], gps84[1]);

		return mapPoint;
	}

	/**
	 * 把几何对象转换成gps对象
	 * 
	 * @param basePoint
	 *            墨卡托几何对象
	 * @return 基准面84的几何对象
	 */
	public static Point gpsFromMercator(Point basePoint) {
		// Inverse projection only, with no datum transform.
		Point convPoint = (Point) GeometryEngine.project(basePoint,
				mMapView.getSpatialReference(), spatialReference4326);

		return convPoint;
	}

	/**
	 * 把墨卡托点集合批量转换为基准面84的点集合
	 * 
	 * @param basePoints
	 *            墨卡托点集
	 * @return 转换后集合点
	 */
	public static List<Point> gpsFromMercator(List<Point> basePoints) {
		// Converts each point in order into a new list; the input list is not changed.
		List<Point> gps_result = new ArrayList<Point>();
		for (Point mercatorPoint : basePoints) {
			Point gpsPoint = gpsFromMercator(mercatorPoint);
			gps_result.add(gpsPoint);
		}
		return gps_result;
	}

	/**
	 * 墨卡托点转换为地图点位
	 * 
	 * @param location
	 *            墨卡托点
	 * @return 经纬度点位信息，投影结果为空时返回null
	 */
	public static MapPoint mapPointFromMercator(Point location) {

		// 转换投影基准面84
		Point convPoint = (Point) GeometryEngine.project(location,
				mMapView.getSpatialReference(), (spatialReference4326));
		// The projected point goes back through transformFromGCJToWGS, the reverse of
		// mercatorFromGCJ; an empty projection yields null, which initGeoInfo and createMarker
		// then receive.
		if (!convPoint.isEmpty()) {
			double[] gcj = CoordinateTranformer.transformFromGCJToWGS(
					convPoint.getX(), convPoint.getY());

			return new MapPoint(gcj[0], gcj[1]);
		}
		return null;

	}

}
