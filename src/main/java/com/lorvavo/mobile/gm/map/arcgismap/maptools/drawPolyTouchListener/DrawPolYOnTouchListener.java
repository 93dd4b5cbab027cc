/*
 * A tap-driven sketch editor for points, polylines and polygons on an ArcGIS MapView. Single taps
 * and long-press releases both go through handleTap, which either appends a vertex or selects a
 * nearby midpoint or vertex; the next tap after a selection goes to movePoint, which inserts or
 * moves a point. After each change, refresh empties the editing GraphicsLayer and redraws the
 * shape, the midpoint handles and the vertices. drawPolylineOrPolygon then passes the current
 * points to the registered DrawPolyEventListeners. The tap handler and the draw methods share
 * mPoints, mMidPoints, the two selection flags and mInsertingIndex.
 */
package com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.AreaUnit;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolyOnTouchEvent.EditMode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class DrawPolYOnTouchListener extends MapOnTouchListener {
	BaseActivity mContext;
	// 最近一次操作后绘制的点集合
	ArrayList<Point> mPoints = new ArrayList<>();
	// 点被选中后被删除或插入到列表中的位置
	int mInsertingIndex;
	// 当前中间点是否被选中准备插入新点
	boolean mMidPointSelected = false;
	// 当前顶点是否被选中准备移动位置
	boolean mVertexSelected = false;
	// 最近绘制后相邻的点之间中间点的集合
	ArrayList<Point> mMidPoints = new ArrayList<Point>();
	// 设置的绘制类型，点，线，多边形
	EditMode mEditMode;
	// 用于绘制折线或多边形的临时图形
	GraphicsLayer mGraphicsLayerEditing;
	// 上一个操作可能的状态的集合
	ArrayList<EditingStates> mEditingStates = new ArrayList<>();
	// 绘制的符号
	SimpleMarkerSymbol mRedMarkerSymbol = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
	/**
	 * Plain-vertex marker: a 10 px white circle whose outline is set to the draw-colour line in
	 * the constructor.
	 */
	SimpleMarkerSymbol mBlackMarkerSymbol = new SimpleMarkerSymbol(Color.WHITE, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
	SimpleMarkerSymbol mGreenMarkerSymbol = new SimpleMarkerSymbol(Color.GREEN, 8, SimpleMarkerSymbol.STYLE.CIRCLE);
	MapView mMapView;
	SimpleLineSymbol simpleLineSymbol;
	/**
	 * Only the value 2 has an effect: it turns on the area label for polygons in
	 * drawPolylineOrPolygon.
	 */
	int tag = 0;
	public void setTag(int tag) {
		this.tag = tag;
	}
	public void setEditMode(EditMode mEditMode){
		this.mEditMode=mEditMode;
	}
	public DrawPolYOnTouchListener(BaseActivity context, MapView view) {
		super(context, view);
		this.mContext = context;
		// Starting in NONE means taps draw nothing until setEditMode picks a shape type.
		mEditMode = EditMode.NONE;
		this.mMapView = view;
		simpleLineSymbol = new SimpleLineSymbol(mContext.getResources().getColor(R.color.colorDraw), 2);
		mBlackMarkerSymbol.setOutline(simpleLineSymbol);
	}
	@Override
	public boolean onLongPressUp(MotionEvent e) {
		// The tap is handled before the base class sees the long-press release.
		handleTap(e);
		super.onLongPressUp(e);
		return true;
	}
	

	@Override
	public boolean onSingleTap(MotionEvent e) {
		handleTap(e);
		return true;
	}
	private void handleTap(MotionEvent e) {
		// 通知事件处理者开始画点
		EventBus.getDefault().postSticky(e);
		// 如果画点的类型是不画图，或者是正在保存，结束点击事件
		if (mEditMode == EditMode.NONE || mEditMode == EditMode.SAVING) {
			// The sticky MotionEvent is posted before this check, so subscribers receive every
			// tap, even ones that draw nothing.
			return;
		}
		// 点类型代表用户画点只能画一个,所以每次画点之前保证绘制的数据清空
		Point touchPoint = mMapView.toMapPoint(new Point(e.getX(), e.getY()));
		// POINT mode keeps at most one point, so each tap replaces the previous one.
		if (mEditMode == EditMode.POINT) {
			mPoints.clear();
		}
		// 用户没有点击中间点也没点击顶点准备插入新点
		if (!mMidPointSelected && !mVertexSelected) {
			// 中间点是否被选中判断
			int selectedIndex = getSelectedIndex(e.getX(), e.getY(), mMidPoints, mMapView);
			// Midpoints are tested before vertices, so when both are within 40 px of the tap the
			// midpoint wins and the tap will insert a point rather than move one.
			if (selectedIndex != -1) {
				// 被选中状态改为true
				mMidPointSelected = true;
				mInsertingIndex = selectedIndex;
			} else {
				// 顶点是否被选中判断
				selectedIndex = getSelectedIndex(e.getX(), e.getY(), mPoints, mMapView);
				if (selectedIndex != -1) {
					mVertexSelected = true;
					mInsertingIndex = selectedIndex;
				} else {
					//不然添加点移动操作记录到集合中
					mPoints.add(touchPoint);
					// The snapshot copies the list, so later edits to mPoints do not change this
					// record.
					mEditingStates.add(new EditingStates(mPoints, mMidPointSelected, mVertexSelected, mInsertingIndex));
				}
			}
		} else {
			// A midpoint or vertex was selected by the previous tap, so this tap gives the target
			// position.
			movePoint(touchPoint);
		}
		refresh();
	}
	
	/**
	 * Converts each map point to screen pixels and keeps the nearest by squared distance; strict <
	 * keeps the first index on ties. It returns -1 for a null or empty list, or when the nearest
	 * point is 40 px or farther away. Example: point at (100,100), tap at (120,130) gives
	 * 400+900=1300 < 1600, so it is selected; a tap at (130,130) gives 1800, so -1.
	 */
	private int getSelectedIndex(double x, double y, ArrayList<Point> points, MapView mapView) {
		if (points == null || points.size() == 0) {
			return -1;
		}
		double minDistanceSquare = Double.MAX_VALUE;
		int selectedIndex = -1;
		for (int i = 0; i < points.size(); i++) {
			Point selectedScreenPoint = mapView.toScreenPoint(points.get(i));
			double dx = selectedScreenPoint.getX() - x;
			double dy = selectedScreenPoint.getY() - y;
			double distanceSquare = dx * dx + dy * dy;
			if (distanceSquare < minDistanceSquare) {
				selectedIndex = i;
				minDistanceSquare = distanceSquare;
			}
		}
		if (minDistanceSquare < 40 * 40) {
			return selectedIndex;
		}
		return -1;
	}
	private void movePoint(Point point) {
		if (mMidPointSelected) {//中间点被选中插入点
			// Midpoint j lies between vertices j and j+1, so inserting at j+1 places the new point
			// between them; e.g. A,B,C with midpoint 0 becomes A,P,B,C. For a polygon's closing
			// midpoint this appends at the end, which lies between the last and first vertices.
			mPoints.add(mInsertingIndex + 1, point);
		} else {//顶点被选中移动顶点位置
			ArrayList<Point> pointsNew = new ArrayList<Point>();
			for (int i = 0; i < mPoints.size(); i++) {
				if (i == mInsertingIndex) {
					pointsNew.add(point);
				} else {
					pointsNew.add(mPoints.get(i));
				}
			}
			mPoints.clear();
			mPoints.addAll(pointsNew);
		}
		// Clearing both flags sends the next tap back to selection or append.
		mMidPointSelected = false;
		mVertexSelected = false;
		mEditingStates.add(new EditingStates(mPoints, mMidPointSelected, mVertexSelected, mInsertingIndex));
	}
	
	/**
	 * 刷新时绘制的图形
	 */
	void refresh() {
		if (mGraphicsLayerEditing != null) {
			mGraphicsLayerEditing.removeAll();
		}
		// Must run first, because it creates and adds the editing layer that the midpoints and
		// vertices are drawn on.
		drawPolylineOrPolygon();
		drawMidPoints();
		drawVertices();
	}
	/**
	 * 绘制多边形或折线
	 */
	private void drawPolylineOrPolygon() {
		if (mGraphicsLayerEditing == null) {
			mGraphicsLayerEditing = new GraphicsLayer();
			mMapView.addLayer(mGraphicsLayerEditing);
		}
		// With fewer than two points no shape is drawn and no event is sent.
		if (mPoints.size() > 1) {
			Graphic dGraphic = null;
			MultiPath path;
			if (mEditMode == EditMode.POLYLINE) {
				path = new Polyline();
				
			} else {
				path = new Polygon();
			}
			path.startPath(mPoints.get(0));
			for (int i = 1; i < mPoints.size(); i++) {
				// 将mPoints里面的点添加到mLayer中
				path.lineTo(mPoints.get(i));
				if (mEditMode == EditMode.POLYLINE) {
					dGraphic = new Graphic(path, new SimpleLineSymbol(
							mContext.getResources().getColor(R.color.colorDraw), 2));
						Line line = new Line();
						line.setStart(mPoints.get(i-1));
						line.setEnd(mPoints.get(i));
						Polyline p = new Polyline();
						p.startPath(mPoints.get(i-1));
						p.lineTo(mPoints.get(i));
						Envelope env = new Envelope();
						p.queryEnvelope(env);
						// Each segment gets a label at its bounding-box centre (the segment's
						// midpoint) showing its geodesic length in metres to two decimals, e.g.
						// 12.345 becomes "12.35m".
						double d = GeometryEngine.geodesicDistance(mPoints.get(i-1), mPoints.get(i), mMapView.getSpatialReference(),
								new LinearUnit(LinearUnit.Code.METER));
						Point pa = env.getCenter();
						PictureMarkerSymbol psMark = mContext.makeTextPictureSymbol(60, String.format("%.2f", d)+"m", Color.WHITE);
						Graphic gMark = new Graphic(pa, psMark);
						mGraphicsLayerEditing.addGraphic(dGraphic);
						mGraphicsLayerEditing.addGraphic(gMark);
				}
				
			}
			// The polygon fill graphic is added once, after the whole path is built.
			if (mEditMode == EditMode.POLYGON) {
				SimpleFillSymbol fillSymbol = new SimpleFillSymbol(Color.YELLOW);
				fillSymbol.setAlpha(100);
				fillSymbol.setOutline(new SimpleLineSymbol(mContext.getResources().getColor(R.color.colorDraw), 2));
				dGraphic = new Graphic(path, fillSymbol);
				mGraphicsLayerEditing.addGraphic(dGraphic);
				if (tag == 2) {
					Envelope env = new Envelope();
					path.queryEnvelope(env);
					// The area label is anchored at the centre of the polygon's envelope, which
					// can fall outside a concave shape.
					Point p = env.getCenter();
					// 109404: 平方米
					double area = GeometryEngine.geodesicArea(path,mMapView.getSpatialReference(),new AreaUnit(109404));
					Log.e("vd", "area=="+area);
					PictureMarkerSymbol psMark = mContext.makeTextPictureSymbol(60, String.format("%.2f", area)+"m\u00b2", Color.WHITE);
					Graphic gMark = new Graphic(p, psMark);
					mGraphicsLayerEditing.addGraphic(gMark);
				}
			}
			// The event receives the live mPoints list, not a copy, together with the last graphic
			// built.
			sendDrawEndEvent(mPoints, mEditMode, dGraphic);
		}
	}

	/**
	 * 绘制插入中点
	 */
	private void drawMidPoints() {
		// Builds one midpoint per consecutive pair, plus a closing midpoint for polygons with more
		// than two vertices. The list order matches the index used by mInsertingIndex. Midpoints
		// are plain averages in map coordinates, e.g. (0,0) and (10,4) give (5,2). For a triangle
		// A,B,C the midpoints are AB, BC, CA.
		mMidPoints.clear();
		if (mPoints.size() > 1) {
			for (int i = 1; i < mPoints.size(); i++) {
				Point point0 = mPoints.get(i - 1);
				Point point1 = mPoints.get(i);
				Point midPoint = new Point((point0.getX() + point1.getX()) / 2f,
						(point0.getY() + point1.getY()) / 2f);
				mMidPoints.add(midPoint);
			}
			int j = 0;
			if (mEditMode == EditMode.POLYGON && mPoints.size() > 2) {
				Point point0 = mPoints.get(0);
				Point point1 = mPoints.get(mPoints.size() - 1);
				Point midPoint = new Point((point0.getX() + point1.getX()) / 2f,(point0.getY() + point1.getY()) / 2f);
				mMidPoints.add(midPoint);
			}
			SimpleMarkerSymbol symbol=null;
			for (Point point : mMidPoints) {
				// Red marks the selected midpoint; all others are green.
				if (mMidPointSelected && mInsertingIndex == j) {
					symbol = mRedMarkerSymbol;
				} else {
					symbol = mGreenMarkerSymbol;
				}
				Graphic graphic = new Graphic(point, symbol);
				mGraphicsLayerEditing.addGraphic(graphic);
				j++;
			}
		}
	}
	/**
	 * 绘制屏幕绘制的所有顶点
	 */
	private void drawVertices() {
		Line line = new Line();
		TextSymbol textSymbol = new TextSymbol(25, "", Color.WHITE,
				TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.BOTTOM);
		int i = 0;
		SimpleMarkerSymbol symbol=null;
		for (Point point : mPoints) {
			// The selected vertex is red. When nothing is selected the last vertex is red to mark
			// the latest point; the rest use the white marker.
			if (mVertexSelected && i == mInsertingIndex) {
				symbol = mRedMarkerSymbol;
			} else if (i == mPoints.size() - 1 && !mMidPointSelected && !mVertexSelected) {
				symbol = mRedMarkerSymbol;
			} else {
				symbol = mBlackMarkerSymbol;
			}
			Graphic graphic = new Graphic(point, symbol);
			mGraphicsLayerEditing.addGraphic(graphic);
			i++;
		}
	}
		/**
	 * 清空此次绘制点和图形信息
	 */
	public void clear() {
		// Resets the points, midpoints, history and selection state. The editing layer stays on
		// the map, emptied, and mEditMode is kept.
		mPoints.clear();
		mMidPoints.clear();
		mEditingStates.clear();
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
		default:
			break;
		}
	}
	/**
	 * A snapshot of the points and selection state after one edit. addAll copies the list, but the
	 * Point objects are shared with mPoints.
	 */
	private class EditingStates {
		public EditingStates(ArrayList<Point> points, boolean midPointSelected, boolean vertexSelected, int insertingIndex) {
			this.points.addAll(points);
			this.midPointSelected = midPointSelected;
			this.vertexSelected = vertexSelected;
			this.insertingIndex = insertingIndex;
		}

		ArrayList<Point> points = new ArrayList<>();
		boolean midPointSelected = false;
		boolean vertexSelected = false;
		int insertingIndex;
	}
	/** The repository. */
	private Vector<DrawPolyEventListener> repository = new Vector<>();

	/**
	 * Adds the event listener.
	 *
	 * @param leis
	 *            the listener to add
	 */
	public void addEventListener(DrawPolyEventListener leis) {
		repository.addElement(leis);
	}

	/**
	 * Removes the event listener.
	 *
	 * @param leis
	 *            the listener to remove
	 */
	public void removeEventListener(DrawPolyEventListener leis) {
		repository.removeElement(leis);
	}

	/**
	 * Notify event.
	 *
	 * @param e
	 *            the event passed to every registered listener
	 */
	public void notifyEvent(DrawPolyOnTouchEvent e) {
		// Listeners are called synchronously on the caller's thread, in the order they were
		// registered.
		for (Enumeration<DrawPolyEventListener> listeners = repository.elements(); listeners.hasMoreElements(); ) {
			DrawPolyEventListener listener = listeners.nextElement();
			listener.OnDrawPolyEventListener(e);
		}
	}

	/**
	 * Sends the draw end event to the listeners.
	 */
	private void sendDrawEndEvent(List<Point> points, EditMode mEditMode,Graphic dGraphic) {
		// 捕获多边形绘制完成事件
		DrawPolyOnTouchEvent event = new DrawPolyOnTouchEvent(this,mEditMode,points,dGraphic);
		notifyEvent(event);
	}
	
	/**
	 * Measuring with UNSPECIFIED specs lets the view take its natural size. It is then laid out at
	 * the origin and its drawing cache is returned as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.destroyDrawingCache();
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache(true);
	}
	
	protected View getGraphicView(int size,String str,int color) {
		RelativeLayout view =
				(RelativeLayout) mContext.getLayoutInflater().inflate(R.layout.pop_graphic_view, null);
		// The cast truncates: a density of 2.75 becomes 2, so the 80-unit height becomes 160 px.
		int densityDpi = (int) mContext.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 80*densityDpi);
		layoutParams.setMargins(0, 0, 0, 0);
		view.setLayoutParams(layoutParams);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		tvContent.setText(str);
		// TextView.setTextSize(float) treats the value as scaled pixels (sp).
		tvContent.setTextSize(size);
		tvContent.setTextColor(color);
		return view;
	}
	//撤回上一次绘制的点图形
	public void recall() {
		if (mPoints!=null) {
			if (mPoints.size()>0) {
				mPoints.remove(mPoints.size()-1);
				mMidPointSelected = false;
				mVertexSelected = false;
				refresh();
			}
		}
	}
}
