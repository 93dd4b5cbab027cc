/*
 * Drives the map screen while a track is recorded and while the user navigates to a marker.
 * Location fixes enter through receiverLocation, which redraws the user's marker. While recording,
 * drawLine extends one polyline and updates the distance and speed read-outs, which depend on a
 * per-second counter started by startTimer. endRecord closes the track: it either prompts before
 * saving or discards a track that is too short, and clearTrack resets all recording state.
 * Navigation links the location marker to a chosen marker and reports distance and bearing through
 * the supplied Handler.
 */
package com.lorvavo.mobile.gm.service.tool;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.attr.MapOperAttr;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.error.TrackException;
import com.lorvavo.mobile.gm.geo.CalResult;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.BuildProperties;
import com.lorvavo.mobile.gm.util.DlgCallback;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.vo.TraceData;
import com.lorvavo.mobile.gm.widget.PromptDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class LocateUIService {
	private RouteMap map;
	private Activity activity;
	private MapOverlay line;
	private MapPoint lastPt;
	/**
	 * Target marker during navigation; non-null only between startNav and endNav.
	 */
	private RouteMarker navMarker = null;
	private MapOperAttr attr = null;
	/**
	 * Holds the latest fix and heading from receiverLocation; getLocation and panToCenter read the
	 * fix back.
	 */
	private TraceData td = null;
	public RouteMarker locationMarker = null;
	/**
	 * Running track length in metres; the screen shows it divided by 1000 as kilometres.
	 */
	private double totalDis = 0;
	private int satelliteNumber = 0;
	/**
	 * Elapsed recording seconds, raised once a second by the Timer from startTimer and read by
	 * calcuSpeed and the chronometer listener.
	 */
	private long miss = 0;
	private static DecimalFormat df = new DecimalFormat("#.#####");
	private static DecimalFormat df1 = new DecimalFormat("#.##");
	/**
	 * Start and event markers of the current track, so clearTrack can remove them from the map.
	 */
	private List<RouteMarker> markers;
	/**
	 * Photo, voice and video markers of the current track; updatePhotoMarker writes to the last
	 * entry.
	 */
	private List<RouteMarker> photoMarkers;
	/**
	 * True from createStartNode or setResume until clearTrack; it selects marker icons and gates
	 * drawLine.
	 */
	private boolean recording = false;
	private static int navoffset_y = 45;
	private Chronometer chronomerter;
	private Timer timer;

	/**
	 * Replaces the chronometer's own text on each tick with the seconds counted in miss, so the
	 * display follows miss and not the chronometer's base time.
	 */
	private Chronometer.OnChronometerTickListener listener = new Chronometer.OnChronometerTickListener() {
		@Override
		public void onChronometerTick(Chronometer chronometer) {
			chronomerter.setText(TimeUtil.formatMiss(miss));
		}
	};

	/**
	 * Receives MSG_WHAT_DISPLAYNAVINFO and MSG_WHAT_CANCELNAV messages from the navigation
	 * methods.
	 */
	private Handler handler;

	public LocateUIService() {
	}

	/**
	 * Prepares the empty fix holder and operation flags; the no-argument constructor leaves
	 * activity, map and handler null, so the map and view methods need this one.
	 */
	public LocateUIService(Activity activity, RouteMap map, Handler handler) {
		ABLogUtil.i("LocateUIService");
		this.activity = activity;
		this.map = map;
		td = new TraceData();
		this.handler = handler;
		this.attr = new MapOperAttr();
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * 接收位置信息
	 * 
	 * @param point
	 */
	public void receiverLocation(LocationInfo point) {
		// The fix is stored before the marker is redrawn, so updateMyLocation and later
		// getLocation calls see the same point.
		td.setLocation(point.getPoint());
		td.setDirection(point.getDirection());
		this.updateMyLocation(td.getLocation());
		this.debug(point);
	}

	// 更新我的位置
	public void updateMyLocation(MapPoint point) {
		// Null or invalid points leave the existing marker untouched.
		if (point == null || !point.isValid()) {
			return;
		}
		ABLogUtil.i("MapPoint" + point.toString());
		// While recording the user is drawn as a 70-pixel compass icon, which changeDirection
		// rotates; otherwise as a 110-pixel worker icon.
		if (this.recording) {
			locationMarker = map
					.createMarker(point, null, R.mipmap.icon_compass, "",
							new Point(0, navoffset_y), true, 70, 70, true);
		} else {
			locationMarker = map
					.createMarker(point, null, R.mipmap.icon_worker, "",
							new Point(0, navoffset_y), true, 110, 110, true);

		}
		// Anchors the icon at its centre so the point sits in the middle of the image.
		locationMarker.setIconOffet(0.5f, 0.5f);
		// 在Bundle中标示为当前用户位置marker
		locationMarker.getExtraInfo().putInt("markerType",
				Constants.MARKER_TYPE_NAV);
	}

	// 获取我的位置MapPoint
	public MapPoint getLocation() {
		if (this.td != null) {
			return this.td.getLocation();
		}
		return null;
	}

	// 将地图居中到我点位置
	public void panToCenter() {
		if (td.getLocation() != null) {
			map.centerTo(td.getLocation());
		}
	}

	// 显示经纬度、海拔和卫星数
	public void debug(LocationInfo info) {
		((TextView) activity.findViewById(R.id.txt_lng)).setText("经度:"
				+ df.format(info.getPoint().lng));
		((TextView) activity.findViewById(R.id.txt_lat)).setText("纬度:"
				+ df.format(info.getPoint().lat));
		((TextView) activity.findViewById(R.id.txt_alt)).setText("海拔:"
				+ df1.format(info.getAltitude()));
		((TextView) activity.findViewById(R.id.txt_gps)).setText("GPS:"
				+ info.getSatelliteNumber());
		// Cached so getSatelliteNumber can answer without reading the TextView.
		this.satelliteNumber = info.getSatelliteNumber();
	}

	/**
	 * Reads the coordinates back from the labels set by debug(LocationInfo); substring(3) drops
	 * the three-character prefix. It returns true only when both values parse to exactly zero and
	 * false when either label holds no number.
	 */
	public boolean debug() {
		double lng = 0, lat = 0;
		String txt_lng = ((TextView) activity.findViewById(R.id.txt_lng))
				.getText().toString();
		if (StringUtils.isBlank(txt_lng.substring(3))) {
			return false;
		}
		lng = Double.valueOf(txt_lng.substring(3));
		String txt_lat = ((TextView) activity.findViewById(R.id.txt_lat))
				.getText().toString();
		if (StringUtils.isBlank(txt_lat.substring(3))) {
			return false;
		}
		lat = Double.valueOf(txt_lat.substring(3));
		if (lng == 0 && lat == 0) {
			return true;
		}
		return false;
	}

	public int getSatelliteNumber() {
		return this.satelliteNumber;
	}

	/**
	 * 创建起子点
	 * 
	 * @param point
	 */
	public RouteMarker createStartNode(MapPoint point) {
		// A new track starts from zero metres, and the start marker goes into markers so
		// clearTrack removes it.
		totalDis = 0;
		RouteMarker sp = map.createMarker(point, null,
				R.mipmap.track_his_start, "", null, false, 55, 70, true);
		this.locationMarker = map.createMarker(point, null,
				R.mipmap.icon_compass, "", null, true, 0, 0, true);
		if (markers == null) {
			markers = new ArrayList<RouteMarker>();
		}
		markers.add(sp);
		this.map.centerTo(point);
		((TextView) activity.findViewById(R.id.track_dis)).setText(df1
				.format(totalDis / 1000.0d));
		((TextView) activity.findViewById(R.id.track_speed)).setText(df1
				.format(calcuSpeed()));
		// Set last, so drawLine ignores points until the start node exists.
		recording = true;
		return sp;
	}

	// 开始计时
	public void startTimer() {
		this.chronomerter = (Chronometer) this.activity
				.findViewById(R.id.track_time);
		// The tick listener overwrites this fixed text each second with the value built from miss.
		this.chronomerter.setFormat("00:00:00");
		this.chronomerter.start();
		// miss is reset here, so setResume must run after startTimer or the restored seconds are
		// lost.
		this.miss = 0;
		this.chronomerter.setOnChronometerTickListener(this.listener);
		this.timer = new Timer();
		// Counts whole seconds after a one-second delay; calcuSpeed and the chronometer text read
		// this count.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				miss++;
			}
		}, 1000, 1000);
	}

	/**
	 * Restores a track in progress: totalDis is given in kilometres and stored in metres, for
	 * example 2.5 becomes 2500 while the label shows 2.5. The stored lastPt becomes the first
	 * vertex when drawLine next builds the polyline.
	 */
	public void setResume(int miss, double totalDis, MapPoint pt) {
		this.miss = miss;
		this.totalDis = totalDis * 1000.0d;
		recording = true;
		this.lastPt = pt;
		((TextView) activity.findViewById(R.id.track_dis)).setText(df1
				.format(totalDis));
	}

	/**
	 * 绘制线
	 * 
	 * @param spt
	 * @param pt
	 * @param totalDis
	 * @return
	 */
	public MapPoint drawLine(MapPoint spt, MapPoint pt, double totalDis) {
		if (recording) {
			// The first segment starts at the restored lastPt if there is one, otherwise at spt;
			// later points are appended to the same overlay.
			if (line == null) {
				List<MapPoint> points = new ArrayList<MapPoint>();
				if (lastPt == null) {
					points.add(spt);
				} else {
					points.add(lastPt);
				}
				points.add(pt);
				line = map.drawPolyline(Constants.TRACK_LINE_COLOR, Constants.TRACK_LINE_WIDTH, points, true);
			} else {
				line = map.addPolyline(line, pt, true);
			}
			// totalDis is the running total in metres supplied by the caller, not an increment.
			this.totalDis = totalDis;
			this.lastPt = pt;
			((TextView) activity.findViewById(R.id.track_dis)).setText(df1
					.format(totalDis / 1000.0d));
			((TextView) activity.findViewById(R.id.track_speed)).setText(df1
					.format(calcuSpeed()));
		}
		// Returns pt when recording, otherwise the previous last point, which may be null.
		return this.lastPt;
	}

	/**
	 * 设置照片信息
	 * 
	 * @param point
	 */
	public RouteMarker createPhotoMarker(MapPoint point, String path,
			String voicepath, String moviespath) {
		RouteMarker photo = map.createMarker(point, null,
				R.mipmap.track_photo_pic, "", null, false, 55, 70, true);
		// A copy of the point goes into the marker bundle as track_coord, together with each
		// non-blank media path.
		MapPoint p = new MapPoint(point);
		photo.getExtraInfo().putSerializable("track_coord", p);
		if (StringUtils.isNotBlank(path)) {
			photo.getExtraInfo().putSerializable("track_photo", path);
		}
		if (StringUtils.isNotBlank(voicepath)) {
			photo.getExtraInfo().putSerializable("track_voice", voicepath);
		}
		if (StringUtils.isNotBlank(moviespath)) {
			photo.getExtraInfo().putSerializable("track_media", moviespath);
		}
		// 标注为照片Marker
		photo.getExtraInfo().putInt("trackmarkerType", 1);
		// 标注为markerType为轨迹中照片marker
		photo.getExtraInfo().putInt("markerType", Constants.MARKER_TYPE_TRACK);
		if (photoMarkers == null) {
			photoMarkers = new ArrayList<RouteMarker>();
		}
		// Kept in photoMarkers so clearTrack removes it with the track.
		photoMarkers.add(photo);
		return photo;
	}

	// type=1，照片；type=2，语音；type=3，视频；
	public RouteMarker createPhotoMarker(MapPoint point, String path, int type) {
		RouteMarker mediaMarker = null;
		switch (type) {
		case 1:
			mediaMarker = map.createMarker(point, null,
					R.mipmap.track_photo_pic, "", null, false, 55, 70, true);
			mediaMarker.getExtraInfo().putInt("trackmarkerType", 1);
			mediaMarker.getExtraInfo().putSerializable("track_photo", path);
			break;
		case 2:
			mediaMarker = map.createMarker(point, null, R.mipmap.voice_marker,
					"", null, false, 55, 70, true);
			mediaMarker.getExtraInfo().putInt("trackmarkerType", 2);
			mediaMarker.getExtraInfo().putSerializable("track_voice", path);
			break;
		case 3:
			mediaMarker = map.createMarker(point, null, R.mipmap.vedio_marker,
					"", null, false, 55, 70, true);
			mediaMarker.getExtraInfo().putInt("trackmarkerType", 3);
			mediaMarker.getExtraInfo().putSerializable("track_media", path);
			break;
		}
		// Each handled type stores the same coordinate copy and track marker type, whichever icon
		// was chosen.
		MapPoint p = new MapPoint(point);
		mediaMarker.getExtraInfo().putSerializable("track_coord", p);
		mediaMarker.getExtraInfo().putInt("markerType",
				Constants.MARKER_TYPE_TRACK);

		switch (type) {
		case 1:
			if (photoMarkers == null) {
				photoMarkers = new ArrayList<RouteMarker>();
			}
			photoMarkers.add(mediaMarker);
			break;
		case 2:
			if (photoMarkers == null) {
				photoMarkers = new ArrayList<RouteMarker>();
			}
			photoMarkers.add(mediaMarker);
			break;
		case 3:
			if (photoMarkers == null) {
				photoMarkers = new ArrayList<RouteMarker>();
			}
			photoMarkers.add(mediaMarker);
			break;
		default:
			break;
		}
		return mediaMarker;
	}

	// 设置最后一个点照片、语音或视频文件的路径
	public void updatePhotoMarker(String path, int type) {
		if (photoMarkers != null) {
			switch (type) {
			case 1:
				photoMarkers.get(photoMarkers.size() - 1).getExtraInfo()
						.putSerializable("track_photo", path);
				break;
			case 2:
				photoMarkers.get(photoMarkers.size() - 1).getExtraInfo()
						.putSerializable("track_voice", path);
				break;
			case 3:
				photoMarkers.get(photoMarkers.size() - 1).getExtraInfo()
						.putSerializable("track_media", path);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 设置事件信息
	 * 
	 * @param event
	 */
	public RouteMarker createEventMarker(Event event) {
		// MapPoint here takes longitude first, then latitude.
		MapPoint point = new MapPoint(event.getLng(), event.getLat());
		RouteMarker photo = map.createMarker(point, null,
				R.mipmap.descri_marker, "", null, false, 55, 70, true);

		MapPoint p = new MapPoint(point);
		photo.getExtraInfo().putSerializable("track_coord", p);
		photo.getExtraInfo().putSerializable("event", event);
		// 标注为事件Marker
		photo.getExtraInfo().putInt("trackmarkerType",
				Constants.MARKER_TYPE_TRACK_EVENT);
		// 标注为markerType为轨迹中的marker
		photo.getExtraInfo().putInt("markerType", Constants.MARKER_TYPE_TRACK);
		// The event's type name is shown as a visible label on the marker.
		photo.setLabel(event.getTypeName());
		photo.showLabel();
		// Event markers are tracked for removal only while recording, and markers is created
		// here if needed; outside recording the map just centres on the event.
		if (this.recording) {
			if (markers == null) {
				markers = new ArrayList<RouteMarker>();
			}
			this.markers.add(photo);
		} else {
			map.centerTo(point);
		}

		return photo;
	}

	/**
	 * 取消记录
	 */
	public void shortTrack() {
		// Tells the user the track is too short, then discards it.
		Toast.makeText(this.activity, "距离过短,无法记录", Toast.LENGTH_SHORT).show();
		clearTrack();
	}

	/**
	 * 取消记录
	 */
	public void clearTrack() {
		// When no navigation is running, the user marker reverts to the 110-pixel worker icon at
		// the last track point and the stored recording flag is set to "false"; during navigation
		// the compass marker is kept.
		if (!this.attr.navLocated) {
			this.locationMarker = map
					.createMarker(this.lastPt, null, R.mipmap.icon_worker, "",
							null, true, 110, 110, true);
			AppPrefs.putSharedString(this.activity, "com.lorvavo.mobile.gmg.tracerecording", "false");
			ABLogUtil.i("MARKFLAG_TRACRECORDING---3"
					+ AppPrefs.getSharedString(this.activity,
							"com.lorvavo.mobile.gmg.tracerecording", "false"));
		}
		// Clears any heading rotation left by changeDirection.
		this.locationMarker.rotate(0.0f);
		if (line != null) {
			map.removeOverlay(line, true);
			line = null;
		}
		if (this.markers != null && this.markers.size() > 0) {
			for (RouteMarker mark : this.markers) {
				map.removeMarker(mark, true);
			}
			this.markers.clear();
		}
		if (this.photoMarkers != null && this.photoMarkers.size() > 0) {
			for (RouteMarker mark : this.photoMarkers) {
				map.removeMarker(mark, true);
			}
			this.photoMarkers.clear();
		}
		totalDis = 0;
		// Hides the recording controls and shows the bar that starts a new track.
		this.activity.findViewById(R.id.trackcontrolbar).setVisibility(
				View.GONE);
		this.activity.findViewById(R.id.track_info_bar).setVisibility(View.GONE);
		this.activity.findViewById(R.id.trackbar).setVisibility(View.VISIBLE);
		// Requires startTimer to have run before, since timer and chronomerter are set only there.
		this.timer.cancel();
		this.chronomerter.stop();

		// Reset after the marker above is placed at lastPt, since that marker uses the old value.
		lastPt = null;
		this.miss = 0;
		this.recording = false;
	}

	/**
	 * The lastPt parameter shadows the field, so this.lastPt is the last drawn point and lastPt is
	 * the caller's final position.
	 */
	public void endRecord(final LocationInfo lastPts, final MapPoint lastPt,
			final DlgCallback callback) {
		// With no drawn point the track is reported to the callback as a TrackException and
		// discarded.
		if (this.lastPt == null) {
			callback.callback(new TrackException("short track"));
			shortTrack();
			return;
		}

		// The final leg is added from the caller's point when no LocationInfo is given, or from
		// the LocationInfo only when its provider is "gps"; any other provider adds nothing.
		if (lastPts == null) {
			this.totalDis = this.totalDis
					+ GeoUtils.distance(this.lastPt, lastPt);
		}
		if (lastPts != null && StringUtils.isNotBlank(lastPts.getProvider())) {
			if (lastPts.getProvider().equals("gps")) {
				this.totalDis = this.totalDis
						+ GeoUtils.distance(this.lastPt, lastPts.getPoint());
			}
		}

		// The threshold in metres comes from the route_trackdistance preference. A track at or
		// below it is discarded without a prompt, and the callback receives "shortTrack".
		if (this.totalDis > AppPrefs.getSharedInt(activity, "route_trackdistance", Constants.CONFIG_TRACK_DISTANCE_DEFAULT)) {
			final PromptDialog promptDialog = new PromptDialog(activity);
			promptDialog.setMessage("确定结束巡护?");
			promptDialog.setNegativeButton("取消").setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							v.setBackgroundColor(activity.getResources()
									.getColor(R.color.light_green));
							promptDialog.dismiss();
						}
					});
			promptDialog.setPositiveButton("确定").setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							v.setBackgroundColor(activity.getResources()
									.getColor(R.color.light_green));
							promptDialog.dismiss();

							// Only a non-blank name clears the track and is passed to the
							// callback; otherwise the track stays and the user is asked for a
							// name.
							String name = saveTrack();
							if (StringUtils.isNotBlank(name)) {
								clearTrack();
								Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT)
										.show();
								callback.callback(name);
							} else {
								Toast.makeText(activity, "请输入巡护名称",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else {
			callback.callback("shortTrack");
			shortTrack();
		}
	}

	/**
	 * Builds the track name from the clock, prefixed by the real name when the user_login
	 * preference is 0 and a user is logged in, otherwise by a fixed unknown-user prefix. The year
	 * is shown as year minus 2000, the month is 1-based, and the minutes are not zero-padded, so
	 * minute 5 appears as ":5".
	 */
	public String saveTrack() {
		Calendar date = Calendar.getInstance();
		if (AppPrefs.getSharedInt(RouteApp.getInstance(), "user_login",
				1) == 0 && AppContext.getLoginUser() != null) {
			return AppContext.getLoginUser().getRealName() + "-"
					+ (date.get(Calendar.YEAR) - 2000) + "/"
					+ (date.get(Calendar.MONTH) + 1) + "/"
					+ date.get(Calendar.DAY_OF_MONTH) + " "
					+ date.get(Calendar.HOUR_OF_DAY) + ":"
					+ date.get(Calendar.MINUTE);
		} else {
			return "未知用户-" + (date.get(Calendar.YEAR) - 2000) + "/"
					+ (date.get(Calendar.MONTH) + 1) + "/"
					+ date.get(Calendar.DAY_OF_MONTH) + " "
					+ date.get(Calendar.HOUR_OF_DAY) + ":"
					+ date.get(Calendar.MINUTE);
		}
	}

	/**
	 * 计算速度
	 */
	public double calcuSpeed() {
		// Gives km/h: 1500 m over 600 s is 1.5 km divided by 600/3600 h, which is 9. Before the
		// first counted second it returns 0.
		double dis = totalDis / 1000.0;
		double time = miss;
		time = time / 3600;
		if (time != 0) {
			return dis / time;
		}
		return 0;
	}

	public void setLine(MapOverlay line) {
		this.line = line;
	}

	public void startNav(RouteMarker point) {
		// Starts only once a user marker exists. It swaps in the 70-pixel compass icon, records
		// the target and clears older links before the first distance update.
		if (this.locationMarker != null) {
			this.locationMarker = map
					.createMarker(null, null, R.mipmap.icon_compass, "", null,
							true, 70, 70, true);
			this.navMarker = point;
			this.attr.navLocated = true;
			map.clearLink();
			updateNavInfo();
		}
	}

	public void endNav() {
		// The worker icon comes back only when no track is being recorded; while recording the
		// compass stays.
		map.removeLink(this.locationMarker, this.navMarker);
		if (!this.recording) {
			this.locationMarker = map
					.createMarker(null, null, R.mipmap.icon_worker, "", null,
							true, 110, 110, true);
		}
		this.locationMarker.rotate(0.0f);
		this.navMarker = null;
		this.attr.navLocated = false;
		// MSG_WHAT_CANCELNAV and MSG_WHAT_DISPLAYNAVINFO are message codes the handler owner
		// interprets: navigation ended, and new distance/angle data in "calrs".
		handler.sendEmptyMessage(Constants.MSG_WHAT_CANCELNAV);
	}

	public void changeDirection(float direction, float radius) {
		// Rotation applies only while navigating or recording, the states in which the compass
		// icon is shown.
		if ((navMarker != null) || recording) {
			locationMarker.rotate(direction);
		}
	}

	/**
	 * Needs navMarker set, so it is used only while navigating. The label shows whole metres up to
	 * 1000 m, for example 532.7 becomes "532m", and kilometres with up to two decimals above that,
	 * so 1234.5 becomes "1.23km". The full CalResult is also sent to the handler under "calrs".
	 */
	public void updateNavInfo() {
		map.linkMarker(locationMarker, this.navMarker, 9, 0xaa23b050);
		map.centerTo(locationMarker.getPosition());
		CalResult c = map.calDistanceAngle(locationMarker.getPosition(),
				navMarker.getPosition());
		if (c.getDistance() <= 1000) {
			locationMarker.setLabel(GeoUtils.getDirection(c.getAngle())
					+ (int) c.getDistance() + "m");
		} else {
			locationMarker.setLabel(GeoUtils.getDirection(c.getAngle())
					+ df1.format(c.getDistance() / 1000.0) + "km");
		}
		Message m = handler.obtainMessage(Constants.MSG_WHAT_DISPLAYNAVINFO);
		m.setData(new Bundle());
		m.getData().putSerializable("calrs", c);
		handler.sendMessage(m);
	}

	public void showInfoWindow(RouteMarker label, String title, String label2,
			int width, int height) {
		View view = createMarkerPopMenu(label, title, label2);
		map.showInfoWindow(label, view, width, height);
	}

	private View infoWindow;

	/**
	 * Inflates a new view on each call and keeps the latest in infoWindow. Clicking the first
	 * entry starts navigation to the marker when the title is "导航"; any other title ends
	 * navigation.
	 */
	private View createMarkerPopMenu(final RouteMarker marker, String title,
			String label2) {
		infoWindow = activity.getLayoutInflater().inflate(
				R.layout.custom_info_window, null);
		final TextView content = (TextView) infoWindow
				.findViewById(R.id.content);
		content.setText(title);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content.getText().toString().equals("导航")) {
					map.hideInfoWindow();
					startNav(marker);
				} else {
					map.hideInfoWindow();
					endNav();
				}
			}
		});
		// The second entry and its divider appear only for a non-blank label2.
		if (StringUtils.isNotBlank(label2)) {
			TextView content2 = (TextView) infoWindow
					.findViewById(R.id.content2);
			content2.setText(label2);
			content2.setVisibility(View.VISIBLE);
			infoWindow.findViewById(R.id.cutline).setVisibility(View.VISIBLE);
			content2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 啥事不干
				}
			});
		}
		return infoWindow;
	}

	public MapOperAttr getOperAttr() {
		return this.attr;
	}

	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

	/**
	 * Returns true if any of the three MIUI system properties is present; an IOException while
	 * reading them gives false.
	 */
	public static boolean isMIUI() {
		boolean isMIUI = false;
		try {
			final BuildProperties prop = BuildProperties.newInstance();
			if (prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
					|| prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
					|| prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null) {
				isMIUI = true;
			}
		} catch (IOException e) {
		}
		return isMIUI;
	}

	/**
	 *
	 * 判断是否是flyme
	 *
	 */
	public static boolean isFlyme() {
		// Class.getMethod throws when no public hasSmartBar method exists, so the result is true
		// only when Build declares one.
		Method method = null;
		boolean isFlyme = false;
		try {
			method = Build.class.getMethod("hasSmartBar");
			if (method != null) {
				isFlyme = true;
			}
		} catch (Exception e) {
		}
		return isFlyme;
	}
}
