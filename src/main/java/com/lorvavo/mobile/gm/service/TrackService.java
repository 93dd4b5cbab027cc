/*
 * Records a patrol track on a map from incoming location fixes, and reads and writes tracks, track
 * nodes and events through ORMLite DAOs. A session starts with recordTrack, which saves a new
 * Track, places a start marker and adds the first node. processRecord, trackPhoto and trackEvent
 * then pass points to addNodes, which updates the running distance and sequence numbers and checks
 * for nearby checkpoints. View work goes through a Handler keyed by Constants message codes: it
 * draws the polyline, refreshes distance and speed, starts the chronometer and shows the closing
 * dialog. endRecord asks for confirmation, clearTrack removes overlays and resets the session
 * counters, and the remaining methods are lookups by id, name, task, image or sync flag.
 */
package com.lorvavo.mobile.gm.service;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.util.CacheList;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds on the generic ORM CRUD service for Track; dao, dbHelper, context, getDb and the
 * single-entity save and remove used below are inherited from OrmCrudService.
 */
public class TrackService extends OrmCrudService<Track> {

	/**
	 * Static, so every instance shares these DAOs; each constructor reassigns them from its own
	 * dbHelper.
	 */
	protected static Dao<TrackNode, String> nodeDao;
	protected static Dao<Event, String> eventDao;
	
	/**
	 * Created in the constructor; the record methods post message codes here so that map and view
	 * updates run on the thread that built the service.
	 */
	private Handler handler;
	
	/**
	 * Direction difference below which merage treats two points as keeping the same heading.
	 */
	public static final float MAX_RECORD_STEPANGLE = 10f;
	
	/**
	 * Two decimals for the distance in kilometres, e.g. 2567 m becomes "2.57".
	 */
	private static DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * One decimal for the speed from calcuSpeed.
	 */
	private static DecimalFormat df1 = new DecimalFormat("#.#");
	
	/**
	 * Passed to activity.setWorkStatus: IDLE when a session is cleared, TRACK when the end dialog
	 * is confirmed with blank text.
	 */
	private static final int ACTIVITY_WORKSTATE_IDLE = 0;
	private static final int ACTIVITY_WORKSTATE_TRACK = 2;
	
	/**
	 * Stored as the node type when a photo is attached; findAttachNode selects nodes whose type is
	 * above 0.
	 */
	private static final int HAS_IMG = 1;
	private static final int NO_IMG = 0;
	
	private static final int MAX_STEPS_SIZE = 102;

	private MainActivity activity;
	private List<RouteMarker> markers;
	private RouteService routeService;
	private Track track;
	private List<TrackNode> nodes;
	private CacheList<TrackNode> imgnodes;
	private NodeStoreHandler nodeStoreHandler;
	private LocationService locationService;
	private MapOverlay line;
	private RouteMarker startNode;
	private RouteMap map;
	private Task task;
	private MapPoint firstPt;
	private MapPoint lastPt;
	private MapPoint currentPt;
	private MapPoint endPt;
	/**
	 * Milliseconds since the epoch, set by recordTrack; resume measures elapsed time from it.
	 */
	private Long startTime;
	private Long lastTime;
	private Long endTime;
	/**
	 * Read from preferences under "route_trackdistance", defaulting to 5 when the key is absent.
	 */
	private int validDistance;
	
	private Chronometer timer;
	
	/**
	 * Running track length in metres: addNodes adds each leg, endRecord adds the last one, and
	 * clearTrack resets it to 0.
	 */
	private Double totalDis = 0.0;
	private Double dis;
	/**
	 * Number given to the next TrackNode; starts at 1, rises by one per node and is reset by
	 * clearTrack.
	 */
	private Integer sequence = 1;
	
	/**
	 * Elapsed seconds shown in the timer: raised by one on each chronometer tick and recomputed
	 * from the wall clock in resume.
	 */
	private long miss = 0;
	/**
	 * Gates processRecord and resume; set by recordTrack and cleared by clearTrack.
	 */
	private boolean recording;
	
	/**
	 * Requires timer, which is only assigned when the TRACKSTART message has been handled.
	 */
	public void updateTimeShow(){
		timer.setText(TimeUtil.formatMiss(miss));
	}
	
	/**
	 * A Chronometer ticks about once a second, so each tick counts one second into miss.
	 */
	private Chronometer.OnChronometerTickListener listener = new Chronometer.OnChronometerTickListener() {
		
		@Override
		public void onChronometerTick(Chronometer chronometer) {
			miss++;
			updateTimeShow();
		}
	};
	
	/**
	 * Builds the view handler and then looks up the node and event DAOs; a lookup failure is only
	 * printed, so the static DAOs keep any earlier value.
	 */
	public TrackService(Context context) {
		super(context);
		dis = 0.0;
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == Constants.MSG_WHAT_TRACKPROCESS) {
						// 轨迹更新:绘制轨迹线并刷新距离和速度
						if (line == null) {
							List<MapPoint> mapPoints = new ArrayList<MapPoint>();
							mapPoints.add(firstPt);
							mapPoints.add(currentPt);
							line = map.drawPolyline(Constants.TRACK_LINE_COLOR, Constants.TRACK_LINE_WIDTH, mapPoints, false);
						} else {
							line = map.addPolyline(line, currentPt, false);
						}
						TextView showDis = (TextView) activity.findViewById(R.id.track_dis);
						// Metres are shown as kilometres, e.g. totalDis 1234.5 gives "1.23".
						showDis.setText(df.format(totalDis/1000));
						TextView showSpeed = (TextView) activity.findViewById(R.id.track_speed);
						showSpeed.setText(df1.format(calcuSpeed()));
					}else if (msg.what == Constants.MSG_WHAT_TRACKSTART) {
						// 开始计时
						timer = (Chronometer) activity.findViewById(R.id.track_time);
						timer.setFormat("00:00:00");
						timer.start();
						// miss is zeroed before the listener is attached, so the first tick
						// displays one second.
						miss = 0;
						timer.setOnChronometerTickListener(listener);
					}else if (msg.what == Constants.MSG_WHAT_MERAGETRACKPROCESS) {
						// Hands the position of the newest node in nodes to updatePolyline on the
						// existing line.
						map.updatePolyline(line, nodes.get(nodes.size()-1).getPosition(), false);
					}else if (msg.what == Constants.MSG_WHAT_TRACKDEL) {
						// 距离过短,放弃本次轨迹
						Toast.makeText(context, "距离过短,无法记录", 0).show();
						// Removes the map overlays and resets the session, then deletes the Track
						// row that recordTrack saved.
						clearTrack();
						remove(track);
					}else if (msg.what == Constants.MSG_WHAT_TRACKEND) {
						// 结束巡护,弹出输入框
						final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						// The dialog is shown before its content view is set, so the custom layout
						// is placed into the live window; clearing FLAG_ALT_FOCUSABLE_IM lets the
						// EditText raise the soft keyboard.
						alertDialog.show();
						final Window window = alertDialog.getWindow();
						window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						window.setContentView(R.layout.editdialog);
						WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
						Display d = wm.getDefaultDisplay();
						WindowManager.LayoutParams p = window.getAttributes();
						// Sized from the default display: on a 1080 x 1920 screen this gives 918 x
						// 576 pixels.
						p.width = (int) (d.getWidth() * 0.85);
						p.height = (int) (d.getHeight() * 0.3);
						window.setAttributes(p);
						Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								
								view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
								alertDialog.dismiss();
							}
						});
						
						Button btn_comfirm = (Button) window.findViewById(R.id.btn_comfirm);
						btn_comfirm.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
								EditText tx_content = (EditText) window.findViewById(R.id.content);
								String content = tx_content.getText().toString();
								alertDialog.dismiss();
								// Non-blank text stamps endTime, adds a final node at endPt and
								// clears the session; blank text puts the activity back into the
								// tracking state.
								if (StringUtils.isNotBlank(content)) {
									endTime = Calendar.getInstance().getTimeInMillis();
									MapPoint currentPt = new MapPoint(endPt);
									addNodes(currentPt, null, null, null);
									clearTrack();
								} else {
									activity.setWorkStatus(ACTIVITY_WORKSTATE_TRACK);
								}
							}
						});
					}
				} catch (Exception e) {
					LogService.log(e);
				}
			}
		};
		try {
			nodeDao = dbHelper.getDao(TrackNode.class);
			eventDao = dbHelper.getDao(Event.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same handler as the Context constructor, except that the MainActivity field is reached
	 * through TrackService.this, and recording is explicitly set to false.
	 */
	public TrackService(BaseActivity activity) {
		super(activity);
		dis = 0.0;
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == Constants.MSG_WHAT_TRACKPROCESS) {
						// 轨迹更新:绘制轨迹线并刷新距离和速度
						if (line == null) {
							List<MapPoint> mapPoints = new ArrayList<MapPoint>();
							mapPoints.add(firstPt);
							mapPoints.add(currentPt);
							line = map.drawPolyline(Constants.TRACK_LINE_COLOR, Constants.TRACK_LINE_WIDTH, mapPoints, false);
						} else {
							line = map.addPolyline(line, currentPt, false);
						}
						// Inside the anonymous Handler a bare activity would capture the
						// constructor's BaseActivity parameter; the qualifier selects the
						// MainActivity field instead.
						TextView showDis = (TextView) TrackService.this.activity.findViewById(R.id.track_dis);
						showDis.setText(df.format(totalDis/1000));
						TextView showSpeed = (TextView) TrackService.this.activity.findViewById(R.id.track_speed);
						showSpeed.setText(df1.format(calcuSpeed()));
					}else if (msg.what == Constants.MSG_WHAT_TRACKSTART) {
						// 开始计时
						timer = (Chronometer) TrackService.this.activity.findViewById(R.id.track_time);
						timer.setFormat("00:00:00");
						timer.start();
						miss = 0;
						timer.setOnChronometerTickListener(listener);
					}else if (msg.what == Constants.MSG_WHAT_MERAGETRACKPROCESS) {
						map.updatePolyline(line, nodes.get(nodes.size()-1).getPosition(), false);
					}else if (msg.what == Constants.MSG_WHAT_TRACKDEL) {
						// 距离过短,放弃本次轨迹
						Toast.makeText(context, "距离过短,无法记录", 0).show();
						clearTrack();
						remove(track);
					}else if (msg.what == Constants.MSG_WHAT_TRACKEND) {
						// 结束巡护,弹出输入框
						final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.show();
						final Window window = alertDialog.getWindow();
						window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						window.setContentView(R.layout.editdialog);
						WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
						Display d = wm.getDefaultDisplay();
						WindowManager.LayoutParams p = window.getAttributes();
						p.width = (int) (d.getWidth() * 0.85);
						p.height = (int) (d.getHeight() * 0.3);
						window.setAttributes(p);
						Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								
								view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
								alertDialog.dismiss();
							}
						});
						
						Button btn_comfirm = (Button) window.findViewById(R.id.btn_comfirm);
						btn_comfirm.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
								EditText tx_content = (EditText) window.findViewById(R.id.content);
								String content = tx_content.getText().toString();
								alertDialog.dismiss();
								if (StringUtils.isNotBlank(content)) {
									endTime = Calendar.getInstance().getTimeInMillis();
									MapPoint currentPt = new MapPoint(endPt);
									addNodes(currentPt, null, null, null);
									clearTrack();
								} else {
									// Qualified for the same reason: setWorkStatus is called on
									// the MainActivity field, not on the constructor parameter.
									TrackService.this.activity.setWorkStatus(ACTIVITY_WORKSTATE_TRACK);
								}
							}
						});
					}
				} catch (Exception e) {
					LogService.log(e);
				}
			}
		};
		recording = false;
		try {
			nodeDao = dbHelper.getDao(TrackNode.class);
			eventDao = dbHelper.getDao(Event.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Must be set before a session that has a task, because addNodes then asks this service for
	 * checkpoints in range.
	 */
	public void setRouteService(RouteService routeService) {
		this.routeService = routeService;
	}

	/**
	 * Must be set before recordTrack, which creates markers and centres this map.
	 */
	public void setMap(RouteMap map) {
		this.map = map;
	}
	
	/**
	 * Sends a track's nodes to the callback in sequence order and in chunks. After each chunk is
	 * delivered, the chunk's last node is kept as the first entry of the next one, so separately
	 * drawn pieces join up. The callback gets the same collection that is cleared afterwards, so
	 * it must copy anything it keeps. Errors are printed and the cursor is always closed.
	 */
	public void batchFetchNodes(Track track,int batchCount,SectionCallback<Collection<TrackNode>> callback) {
		Cursor rawQuery = null;
		try {
			Collection<TrackNode> nodes = new ArrayList<TrackNode>();
			
			// Column order fixes the indices 0 to 8 read below.
			rawQuery = getDb().query("route_tracknode", new String[] {
							"lng,lat,cordType,type,sequence,id,img,voice,media" },
					"track_id=?", new String[] { track.getId() }, null,
					null, "sequence asc", null);

			// Example with batchCount 3 and four rows: rows 1 to 3 are delivered as [1,2,3], the
			// list restarts as [3], row 4 makes [3,4], and since count then equals the row count
			// it is delivered too.
			int count = 0;
			while (rawQuery.moveToNext()) {
				TrackNode node = new TrackNode();
				node.setLng(rawQuery.getDouble(0));
				node.setLat(rawQuery.getDouble(1));
				node.setCordType(rawQuery.getInt(2));
				node.setType(rawQuery.getInt(3));
				node.setSequence(rawQuery.getInt(4));
				node.setId(rawQuery.getInt(5));
				node.setImg(rawQuery.getString(6));
				node.setVoice(rawQuery.getString(7));
				node.setMedia(rawQuery.getString(8));

				nodes.add(node);
				count++;

				// 每批的最后一个点作为下一批的起点,保证轨迹连续
				if (nodes.size() >= batchCount|| rawQuery.getCount() == count) {
					callback.handleData(nodes);
					nodes.clear();
					nodes.add(node);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rawQuery != null) {
				rawQuery.close();
			}
		}

	}
	/**
	 * Deletes the given nodes by entity; a failure is printed and nothing is returned.
	 */
	public void removeNodes(Collection<TrackNode> nodes){
		try {
			nodeDao.delete(nodes);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the track's nodes in sequence order, or null rather than an empty list when none are
	 * found or the query fails.
	 */
	public List<TrackNode> findNodes(String trackId) {
		List<TrackNode> nodes = new ArrayList<>();
		try {
			nodes = nodeDao.queryBuilder().orderBy("sequence", true).where()
					.eq("track_id", trackId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (nodes.size() > 0) {
			return nodes;
		} else {
			return null;
		}
	}
	
	/**
	 * Substring match through SQL LIKE; % or _ in name act as wildcards.
	 */
	public List<Track> findByName(String name) {
		List<Track> tracks = new ArrayList<>();
		try {
			tracks = dao.queryBuilder().where().like("name", "%"+name+"%").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return tracks;
	}
	
	/**
	 * Tracks not yet synced (isSync 0) that were also saved normally (normalSave true).
	 */
	public List<Track> findNotSync() {
		List<Track> tracks = new ArrayList<>();
		try {
			tracks = dao.queryBuilder().where().eq("isSync", 0).and().eq("normalSave", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return tracks;
	}
	
	/**
	 * Returns 0 if either the count or the delete throws.
	 */
	public int removeSynced() {
		DeleteBuilder<Track, String> db = dao.deleteBuilder();
		try {
			// Counts the matching rows first. The delete then removes rows with the same condition.
			long count = dao.queryBuilder().where().eq("isSync", 1).and().eq("normalSave", true).countOf();
			db.where().eq("isSync", 1).and().eq("normalSave", true);
			db.delete();
			return (int) count;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The raw query runs through the Track DAO but counts rows of the node table for this track;
	 * count keeps the value of the last result row and stays 0 on failure.
	 */
	public Integer count(Track entity) {
		Integer count = 0;
		try {
			GenericRawResults<Object[]> rawResults = dao.queryRaw("select count(id) from route_tracknode where track_id=?",
					new DataType[] { DataType.INTEGER }, entity.getId());
			for (Object[] resultArray : rawResults) {
				count = (Integer) resultArray[0];
			}
			rawResults.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Counts every unsynced track, without the normalSave condition that findNotSync applies.
	 */
	public Integer countNotSync() {
		Integer count = 0;
		try {
			GenericRawResults<Object[]> rawResults = dao.queryRaw("select count(id) from route_track where isSync=0",
					new DataType[] { DataType.INTEGER });
			for (Object[] resultArray : rawResults) {
				count = (Integer) resultArray[0];
			}
			rawResults.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	//查找巡护路线顶点
	public List<MapPoint> findVertexNodes(String trackId) {
		List<TrackNode> nodes = new ArrayList<>();
		List<MapPoint> ptlist = new ArrayList<MapPoint>();
		try {
			List<TrackNode> latNodes = nodeDao.queryBuilder().orderBy("lat", true).where().eq("track_id", trackId).query();
			nodes.add(latNodes.get(0));
			nodes.add(latNodes.get(latNodes.size()-1));
			List<TrackNode> lngNodes = nodeDao.queryBuilder().orderBy("lng", true).where().eq("track_id", trackId).query();
			nodes.add(lngNodes.get(0));
			nodes.add(lngNodes.get(lngNodes.size()-1));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for (TrackNode node : nodes) {
			ptlist.add(new MapPoint(node.getLng(),node.getLat(),node.getCordType()));
		}
		return ptlist;
	}
	/**
	 * Nodes of the track whose type is above 0, such as nodes with a photo (HAS_IMG).
	 */
	public List<TrackNode> findAttachNode(String trackId) {
		List<TrackNode> nodes = new ArrayList<>();
		try {
			Where<TrackNode, String> where = nodeDao.queryBuilder().where();
			nodes = where.and(where.eq("track_id", trackId),where.gt("type", 0)).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return nodes;
	}
	
	/**
	 * Only the logged-in user's tracks, with unsynced ones (isSync 0) first; a SQLException is
	 * rethrown as DbException.
	 */
	public List<Track> loadAll() {
		try {
			return dao.queryBuilder().orderBy("isSync", true).where().eq("userId", String.valueOf(AppContext.getLoginUser().getId())).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	
	/**
	 * Returns null rather than an empty list when nothing matches or the query fails.
	 */
	public List<Track> findByIds(List<String> ids){
		List<Track> tracks = new ArrayList<>();
		try {
			 tracks = dao.queryBuilder().where().in("id", ids).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tracks.size() > 0) {
			return tracks;
		} else {
			return null;
		}
	}
	/**
	 * Filters loadAll in memory, so only the current user's tracks can match; tracks without a
	 * task are skipped.
	 */
	public List<Track> findByTaskId(int taskId){
		List<Track> tracks = loadAll();
		List<Track> result = new ArrayList<>();
		for (Track track : tracks) {
			if (track.getTask()!=null && track.getTask().getId()==taskId) {
				result.add(track);
			}
		}
		return result;
	}
	/**
	 * First track linked to the task, or null.
	 */
	public Track findByTask(Task task){
		List<Track> tracks = new ArrayList<Track>();
		try {
			tracks = dao.queryBuilder().where().eq("task",task).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tracks.size() > 0) {
			return tracks.get(0);
		} else {
			return null;
		}
	}
	public Track findById(String trackId){
		List<Track> tracks = new ArrayList<Track>();
		try {
			tracks = dao.queryBuilder().where().eq("id",trackId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tracks.size() > 0) {
			return tracks.get(0);
		} else {
			return null;
		}
	}
	public List<TrackNode> loadAllNodes() {
		List<TrackNode> nodes = new ArrayList<>();
		try {
			nodes = nodeDao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return nodes;
	}
	
	/**
	 * First node whose img column contains imgName, or null.
	 */
	public TrackNode findNodeByImg(String imgName) {
		List<TrackNode> nodes = new ArrayList<>();
		try {
			nodes = nodeDao.queryBuilder().where().like("img", "%"+imgName+"%").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (nodes.size() > 0) {
			return nodes.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns without writing when distance is under 10, the span is under 10000 ms, or there are
	 * fewer than 5 nodes; e.g. distance 50 over 8000 ms is skipped. Otherwise it writes the track,
	 * then every node and every event of each cache section linked to it. Writes are not grouped
	 * in a transaction, so a SQLException leaves the earlier rows in place and is only logged.
	 */
	public synchronized void save(final Track entity,CacheList<TrackNode> trackNodes,CacheList<Event> trackEvents) {
		if (entity.getDistance()<10 || (entity.getEndTime()-entity.getStartTime()<10000) || trackNodes.size()<5) {
			return;
		}
		try {
			dao.createOrUpdate(entity);

			for (int i = 0; i < trackNodes.getSectionSize(); i++) {
				List<TrackNode> section = trackNodes.getSectionList(i);
				for (TrackNode node : section) {
					node.setTrack(entity);
					nodeDao.createOrUpdate(node);
				}
			}
			
			for (int i = 0; i < trackEvents.getSectionSize(); i++) {
				List<Event> eventList = trackEvents.getSectionList(i);
				for (Event event : eventList) {
					event.setTrack(entity);
					eventDao.createOrUpdate(event);
				}
			}
		} catch (SQLException e) {
			LogService.log(e);
		}
	}

	/**
	 * 开始记录巡护轨迹,创建起点marker
	 * 
	 * @param currentPt
	 */
	public void recordTrack(MapPoint currentPt,
			LocationService locationService, Task task) {
		recording = true;
		this.locationService = locationService;
		this.task = task;
		// Minimum distance setting for this session.
		this.validDistance = AppPrefs.getSharedInt(context,
				"route_trackdistance",
				5);
		startTime = Calendar.getInstance().getTimeInMillis();
		lastTime = startTime;
		track = new Track();
		track.setStartTime(startTime);
		// End time equals start time until the session is finished.
		track.setEndTime(startTime);
		track.setName("巡护"+TimeUtil.transTime1(startTime));
		// Persisted at once so that the TRACKDEL branch has a row to remove; the track is also
		// kept in preferences under "tracking".
		save(track);
		AppPrefs.putSharedObject(context, "tracking", track);
		RouteMarker marker = map.createMarker(currentPt, null,
				R.mipmap.track_his_start,
				"", null, false, 55, 70, false);

		map.centerTo(currentPt);
		MapPoint mapPoint = new MapPoint(currentPt);
		// The coordinate and marker type ride on the marker so that code handling the marker can
		// read them back.
		marker.getExtraInfo().putSerializable("track_coord", mapPoint);
		marker.getExtraInfo().putInt("markerType",Constants.MARKER_TYPE_TRACK);
		startNode = marker;
		firstPt = mapPoint ;
		// The start node carries the start marker; the timer message is posted only after it has
		// been added.
		addNodes(firstPt, marker, null, null);
		handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKSTART);
	}

	public void resume(){
		if (recording) {
			// Recomputes elapsed seconds from the wall clock, e.g. a start 90 seconds ago gives
			// miss 90, so the display catches up after the view was away.
			miss = ((Calendar.getInstance().getTimeInMillis() - startTime)/1000);
			updateTimeShow();
		}
	}

	/**
	 * 根据定位信息记录轨迹(LocationListener)
	 * 
	 * @param info
	 *            定位信息
	 */
	public void processRecord(LocationInfo info) {
		if (!recording) 
			return;
		// The first two points are always taken; after that, fixes with speed below 0.01 are
		// ignored.
		if (!(nodes==null || nodes.size() <= 1) && info.getSpeed() < 0.01 ) {
			return;
		}
		MapPoint currentPt = info.getPoint();
		this.currentPt = info.getPoint();
		if (nodes==null || nodes.size() <= 1) {
			addNodes(info.getPoint(), null, null, null);
			handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKPROCESS);
		} else {
			MapPoint lastSavedPoint = nodes.get(nodes.size() - 1).getPosition();
			// A fix with exactly the same coordinates as the last node adds no node.
			if (lastSavedPoint.lng == currentPt.lng&& lastSavedPoint.lat == currentPt.lat) {
				return;
			}
			addNodes(info.getPoint(), null, null, null);
			handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKPROCESS);
		}
	}

	/**
	 * 判断轨迹点是否与上一点合并(方向相近则合并)
	 * 
	 * @param currentPt
	 *            当前点
	 * @return 是否合并
	 */
	private boolean merage(MapPoint currentPt) {
		// Returns true when the stored directions differ by less than MAX_RECORD_STEPANGLE, or
		// else when the angle GeoUtils computes between the last node and the new point is below
		// it in absolute value; with fewer than two nodes it returns false.
		if (nodes.size() > 1) {
			MapPoint lastSavedPoint = nodes.get(nodes.size() - 1).getPosition();
			if (Math.abs(lastSavedPoint.getDirection()
					- currentPt.getDirection()) < MAX_RECORD_STEPANGLE) {// 方向变化小于10,合并
				return true;
			} else {// 两点连线的转向角度小于10,合并
				if (Math.abs(GeoUtils.calDistanceAngle(
						lastSavedPoint.lng, lastSavedPoint.lat,
						currentPt.lng, currentPt.lat).getAngle()) < MAX_RECORD_STEPANGLE) {
					return true;
				}
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 拍照时记录轨迹点,与上一张照片相距2米以内时不再创建marker
	 * @param currentPt
	 * @param imagePath
	 */
	public void trackPhoto(MapPoint currentPt,String imagePath) {
		// imgnodes is created in addNodes, so recordTrack must run first. A photo taken more than
		// 2 metres from the last photo node gets a marker and node; one within 2 metres gets
		// neither.
		if(imgnodes.size()>0){
			double distance = GeoUtils.distance(currentPt, new MapPoint(imgnodes.get(imgnodes.size()-1).getLng(),imgnodes.get(imgnodes.size()-1).getLat(),2));
			if (distance > 2) {
				createStepMarker(currentPt,imagePath);
			} else {
				TrackNode node = imgnodes.get(imgnodes.size()-1);
			}
		}else{
			createStepMarker(currentPt,imagePath);
		}
		
	}
	
	/**
	 * 创建照片marker并记录轨迹点
	 * @param currentPt
	 * @param imagePath
	 */
	private void createStepMarker(MapPoint currentPt, String imagePath){
		// The marker goes into markers so clearTrack can remove it, and addNodes marks the node as
		// HAS_IMG from the image path.
		try {
			RouteMarker marker = map.createMarker(currentPt, null,
					R.mipmap.track_photo_pic, "", null,
					false, 55, 70, false);
			MapPoint mapPoint = new MapPoint(currentPt);
			marker.getExtraInfo().putSerializable("track_coord", mapPoint);
			marker.getExtraInfo().putSerializable("track_photo", imagePath);
			marker.getExtraInfo().putInt("markerType",Constants.MARKER_TYPE_TRACK);
			markers.add(marker);
			addNodes(currentPt, marker, imagePath, null);
			handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKPROCESS);
		} catch (Exception e) {
			LogService.log(e);
		}
	}

	/**
	 * 记录事件
	 * @param currentPt
	 * @param event
	 */
	public void trackEvent(MapPoint currentPt,Event event) {
		createEventMarker(currentPt,event);
	}
	
	/**
	 * 创建事件marker并记录轨迹点
	 * @param currentPt
	 * @param event
	 */
	public void createEventMarker(MapPoint currentPt,Event event){
		try {
			// Uses the event marker type so event markers can be told apart from photo markers,
			// which use MARKER_TYPE_TRACK.
			RouteMarker marker = map.createMarker(currentPt, null, R.mipmap.track_task_pic, "", null,false, 55, 70, false);
			MapPoint mapPoint = new MapPoint(currentPt);
			marker.getExtraInfo().putSerializable("track_coord", mapPoint);
			marker.getExtraInfo().putInt("markerType",Constants.MARKER_TYPE_TRACK_EVENT);
			markers.add(marker);
			addNodes(currentPt, marker, null, event);
			handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKPROCESS);
		} catch (Exception e) {
			LogService.log(e);
		}
	}
	
	public void endRecord(final MapPoint endPoint) {
		// The leg from lastPt to endPoint is added to totalDis before the dialog, whichever button
		// is then pressed.
		totalDis = totalDis + GeoUtils.distance(lastPt, endPoint);
		final PromptDialog promptDialog = new PromptDialog(context);
		promptDialog.setMessage("确定结束巡护?");
		promptDialog.setNegativeButton("取消").setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
						promptDialog.dismiss();
					}
				});
		promptDialog.setPositiveButton("确定").setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
						promptDialog.dismiss();
						// Confirming keeps the end point in endPt for the final node that the
						// TRACKEND dialog adds.
						lastPt = endPoint;
						endPt = endPoint;
						handler.sendEmptyMessage(Constants.MSG_WHAT_TRACKEND);
					}
				});
		
	}
	

	private void addNodes(MapPoint currentPt, MapOverlay marker,String imgPath,Event event) {
		// The collections are created on first use, so the first recordTrack call sets them up.
		if (nodes == null) {
			nodes = new ArrayList<TrackNode>();
		}
		if (markers == null) {
			markers = new ArrayList<RouteMarker>();
		}
		
		if (imgnodes == null) {
			imgnodes = new CacheList<TrackNode>("imgnodes");
		}
		if (nodeStoreHandler != null) {
			nodeStoreHandler.start();
		}

		// 这两个点的距离
		this.currentPt = currentPt;
		// The first point only sets lastPt; each later point adds its leg, e.g. legs of 3 m and 4
		// m bring totalDis to 7 m.
		if (lastPt == null) {
			lastPt = currentPt;
		}else{
			dis = GeoUtils.distance(lastPt, currentPt);
			totalDis = totalDis + dis;
			lastPt = currentPt;
		}

		TrackNode node = new TrackNode(currentPt,
				sequence);
		node.setTrack(track);
		sequence++;
		// With a task, every checkpoint in range of the point is reloaded by id, its name joined
		// into a list such as "A,B", and the node is marked as a milepost before an alert is
		// shown.
		if (task!=null) {
			// 是否到达监管点
			List<RouteNode> routeNodes = routeService.getRangeNodes(task.getId(), currentPt);
			Collection<RouteNode> checkNodes = new ArrayList<RouteNode>();
			String names = "";
			for (RouteNode routeNode : routeNodes) {
				RouteNode checkNodeDb = routeService.getNodeById(routeNode.getId());
				if (StringUtils.isBlank(names)) {
					names = checkNodeDb.getName();
				}else{
					names = names+","+checkNodeDb.getName();
				}
				checkNodes.add(checkNodeDb);
			}
			if (checkNodes.size() > 0 ) {
				node.setIsMilepost(1);
				node.setRouteNode(checkNodes);
				DlgHelper.loadAlertDlg(context, "提示", "你已到达监管点"+names);
			}
		}
		// A photo path is stored on the node, marks it HAS_IMG and records it in imgnodes for the
		// 2-metre check in trackPhoto.
		if (imgPath!=null) {
			node.addImg(imgPath);
			node.setType(HAS_IMG);
			imgnodes.add(node);
		}
		nodes.add(node);
		if (nodes.size() > 9) {
			nodes.clear();
		}
	}

	/**
	 * Removes the start marker, the line and the photo and event markers, stops the timer, hides
	 * the info bar and resets the counters. It calls locationService, which recordTrack sets, so
	 * it must follow a recordTrack call.
	 */
	public void clearTrack() {
		if (startNode != null) {
			map.removeMarker(startNode, false);
		}
		if (line != null ) {
			map.removeOverlay(line, false);
		}
		if (markers != null && markers.size() > 0) {
			for (RouteMarker marker : markers) {
				map.removeMarker(marker, false);
			}
		}
		if (nodeStoreHandler != null) {
			nodeStoreHandler.stop();
			nodeStoreHandler = null;
		}

		if (timer != null) {
			timer.stop();
		}
		activity.findViewById(R.id.track_info_bar).setVisibility(View.GONE);
		activity.setWorkStatus(ACTIVITY_WORKSTATE_IDLE);

		lastPt = null;
		sequence = 1;
		endTime = null;
		totalDis = 0.0;
		miss = 0;
		recording = false;
		locationService.setRecording(false);
		// Stores the flag under "track_status" in preferences.
		AppPrefs.putSharedObject(activity, "track_status", false);
		line = null;
	}
	
	/**
	 * Kilometres divided by hours, e.g. 1500 m over 600 s gives 1.5 / 0.1667 = 9.0 km/h; with miss
	 * at 0 the double division gives Infinity, or NaN when the distance is also 0.
	 */
	public double  calcuSpeed(){
		return totalDis/1000/(miss/3600.0);
	}
	
}
