/*
 * Provides Task persistence and display: ORMLite queries over Task rows, drawing a task's route
 * line and node markers on a RouteMap, a confirm-before-download dialog, and a paged download that
 * stores tasks with their routes and nodes. Drawing needs setMap to have been called, and the
 * drawn lines and markers are kept so that clearTasks can remove the overlays later. download
 * reports its outcome only through the Handler passed to the two-argument constructor; the
 * one-argument constructor leaves it null.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMap;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.DlgCallback;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskService extends OrmCrudService<Task> {
	/**
	 * Created lazily on the first draw and added to on each later draw, so overlays from several
	 * tasks accumulate until they are cleared.
	 */
	private Collection<RouteMarker> markers;
	private Collection<MapOverlay> lines;
	private Handler handler;
	private RouteMap map;
	private RouteService routeService;
	private int count = 0;

	public TaskService(Context context) {
		super(context);
	}

	public TaskService(Context context, Handler handler) {
		super(context);
		ABLogUtil.i("TaskService");
		this.handler = handler;
	}

	public void setMap(RouteMap map) {
		this.map = map;
	}

	public List<Task> loadAll() {
		List<Task> tasks;
		try {
			tasks = dao.queryForAll();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return tasks;
	}

	/**
	 * 根据id查询
	 */
	public Task findById(int id) {
		// Returns the first row with this id, or null when there is none or the query throws.
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().eq("id", id).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tasks.size() > 0) {
			return tasks.get(0);
		}
		return null;
	}

	/**
	 * Runs the same id lookup as findById and returns the matching Task or null.
	 */
	public Task findRouteNodeById(int id) {
		List<Task> task = new ArrayList<Task>();
		try {
			task = dao.queryBuilder().where().eq("id", id).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (task.size() > 0) {
			return task.get(0);
		}
		return null;
	}

	/**
	 * 根据title查询
	 */
	public List<Task> findByTitle(String title) {
		// Wraps the title in % on both sides, so any title containing it matches; a % or _ inside
		// the title acts as a LIKE wildcard.
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().like("title", "%" + title + "%")
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}

	/**
	 * 查询完成度小于1的任务
	 */
	public List<Task> findByNoFinishNoOverdue() {
		// Also requires isOverdue 0, so an overdue task is left out whatever its progress. A query
		// error yields an empty list.
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().lt("finishPercent", 1).and()
					.eq("isOverdue", 0).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}

	/**
	 * TaskCompleteService builds its completion records from this set. A task drops out of it once
	 * it is marked synced or overdue.
	 */
	public List<Task> findNotSync() {
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().eq("isSync", false).and()
					.eq("isOverdue", 0).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}

	/**
	 * 根据路线Id查询任务集合
	 */
	public Collection<Task> findByRouteId(Integer routeId) {
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().eq("route_id", routeId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks;
	}

	/**
	 * Counts by loading every unread row and taking the size of the list; returns 0 when the query
	 * fails.
	 */
	public Integer findNotReadNum() {
		List<Task> tasks = new ArrayList<Task>();
		try {
			tasks = dao.queryBuilder().where().eq("isRead", 0).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tasks.size();
	}

	/**
	 * Draws onto the map set by setMap, taking the line from the task's route and the markers from
	 * the nodes passed in.
	 */
	public void drawTask(Task task, Collection<RouteNode> nodes) {
		drawLine(task);
		drawMarker(nodes, map);
	}

	/**
	 * Returns quietly when the task has no route or the route has no line text.
	 */
	public void drawLine(Task overTask) {
		try {
			if (lines == null) {
				lines = new ArrayList<MapOverlay>();
			}
			if (overTask.getRoute() == null) {
				return;
			}
			if (overTask.getRoute().getLine() == null) {
				return;
			}
			// The line is a JSON array of segments, each an array whose first two objects carry
			// lng and lat. Segments that start where the last point ends are chained into one
			// polyline; a break draws the current polyline and starts a new one. For example,
			// segments A-B, B-C and D-E draw two polylines, A-B-C and D-E.
			JSONArray lineArray = new JSONArray(overTask.getRoute().getLine());
			List<MapPoint> points = new ArrayList<>();
			for (int i = 0; i < lineArray.length(); i++) {
				JSONArray locArray = lineArray.getJSONArray(i);
				if (points.size() == 0) {
					points.add(new MapPoint((Double) locArray.getJSONObject(0)
							.get("lng"), (Double) locArray.getJSONObject(0)
							.get("lat")));
					points.add(new MapPoint((Double) locArray.getJSONObject(1)
							.get("lng"), (Double) locArray.getJSONObject(1)
							.get("lat")));
				} else if (points.get(points.size() - 1).lng.doubleValue() == ((Double) locArray
						.getJSONObject(0).get("lng")).doubleValue()
						&& points.get(points.size() - 1).lat.doubleValue() == ((Double) locArray
								.getJSONObject(0).get("lat")).doubleValue()) {
					points.add(new MapPoint((Double) locArray.getJSONObject(1)
							.get("lng"), (Double) locArray.getJSONObject(1)
							.get("lat")));
				} else {
					// Draws the run gathered so far, then starts a new run from this segment's two
					// points.
					lines.add(map.drawPolyline(0xAAFF2828, 8, points, false));
					points.clear();
					points.add(new MapPoint((Double) locArray.getJSONObject(0)
							.get("lng"), (Double) locArray.getJSONObject(0)
							.get("lat")));
					points.add(new MapPoint((Double) locArray.getJSONObject(1)
							.get("lng"), (Double) locArray.getJSONObject(1)
							.get("lat")));
				}
			}

			// Draws the final run, which the loop itself never draws.
			lines.add(map.drawPolyline(0xAAFF2828, 8, points, false));

		} catch (JSONException e) {
			// On malformed line JSON the error is logged, and polylines drawn before the error
			// stay on the map.
			e.printStackTrace();
		}
	}

	/**
	 * The markers list is created even when nodes is null, so clearTasks can always check it.
	 */
	public void drawMarker(Collection<RouteNode> nodes, RouteMap map) {
		if (markers == null) {
			markers = new ArrayList<RouteMarker>();
		}
		if (nodes == null) {
			return;
		}
		int i = 0;
		for (RouteNode node : nodes) {
			// 第一次加载 数据居中显示 显示一次
			if (i == 0) {
				map.centerToAndZoom(
						new MapPoint(node.getLng(), node.getLat()), 7700.0F);
				i += 1;
			}
			RouteMarker marker = map.createMarker(new MapPoint(node.getLng(),
					node.getLat()), node.getId().toString(), R.drawable.icon_marker,
					node.getName(), new Point(0, 0), false, 50, 70, false);
			// Each marker is keyed by its node id as a string and tagged in its extra info with
			// MARKER_TYPE_TASK.
			marker.getExtraInfo().putInt("markerType",
					Constants.MARKER_TYPE_TASK);
			markers.add(marker);
		}
	}

	/**
	 * Removes each stored polyline overlay from the map set by setMap.
	 */
	public void clearTasks() {
		if (lines != null && lines.size() > 0) {
			for (MapOverlay line : lines) {
				map.removeOverlay(line, false);
			}
		}
		if (markers != null && markers.size() > 0) {
			for (RouteMarker marker : markers) {
				map.removeMarker("", false);
			}
		}
	}

	/**
	 * 下载对话框
	 * 
	 * @param callbackc
	 * @return void    提示是否下载
	 */
	public void downloadDlg(final DlgCallback callbackc) {
		// Reads the same user_login flag as TaskCompleteService, defaulting to 1 (not logged in),
		// so a missing preference leads to the login dialog.
		int firstLogin = AppPrefs.getSharedInt(context, "user_login", 1);
		// 1:未登录
		if (firstLogin == 1) {
			DlgHelper.loginDialog(context);
		} else {
			final PromptDialog alertDialog = new PromptDialog(context);
			alertDialog.setMessage("是否下载新任务?");
			alertDialog.setNegativeButton("取消").setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
							alertDialog.dismiss();
						}
					});
			// Only the confirm button calls the callback, always with true; cancelling just
			// dismisses the dialog.
			alertDialog.setPositiveButton("确定").setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
							alertDialog.dismiss();
							callbackc.callback(true);
						}
					});
		}
	}

	/**
	 * The request body is built with org.json, while the reply is parsed with fastjson, hence the
	 * fully qualified fastjson names below. Needs a logged-in user for the userId and unit_code
	 * fields.
	 */
	public void download(int pageSize, int pageNum, final RouteService routeService) {
		// 联网更新数据
		try {
			AsyncWebClient client = AsyncWebClient.getInstance();
			JSONObject jobj = new JSONObject();
			jobj.put("pageSize", pageSize);
			jobj.put("pageNum", pageNum);
			jobj.put("userId", AppContext.getLoginUser().getId());
			jobj.put("unit_code", AppContext.getLoginUser().getUnitCode());
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("jsonStr", jobj.toString()));

			client.stringRequest("/api/protal/task/taskList", params,
					new StringReqCallback() {

						@Override
						public void onSuccess(String json) {
							try {
								DatabaseHelper receiptDatabaseHelper = new DatabaseHelper(
										context);
								Dao<Task, Integer> taskDao = receiptDatabaseHelper
										.getDao(Task.class);
								Dao<Route, Integer> routeDao = receiptDatabaseHelper
										.getDao(Route.class);
								Dao<RouteNode, Integer> routeNodeDao = receiptDatabaseHelper
										.getDao(RouteNode.class);

								// 获取到网上获取到的任务
								com.alibaba.fastjson.JSONObject jobj = (com.alibaba.fastjson.JSONObject) JSON
										.parse(json);
								int jsonReturnCode = jobj.getIntValue("code");
								if (jsonReturnCode == Constants.JSON_RESULT_OK) {
									// result holds the task array, result1 maps route id strings
									// to node arrays, and result2 maps task id strings to person
									// arrays.
									com.alibaba.fastjson.JSONArray results = jobj
											.getJSONArray("result");
									ABLogUtil.i("result----"
											+ results.toJSONString());
									List<Task> tasks = com.alibaba.fastjson.JSONObject
											.parseArray(
													results.toJSONString(),
													Task.class);
									ABLogUtil.i("tasks.size()----"
											+ tasks.size());
									com.alibaba.fastjson.JSONObject result1 = jobj
											.getJSONObject("result1");
									ABLogUtil.i("result1----"
											+ result1.toJSONString());
									List<RouteNode> routeNodes = new ArrayList<RouteNode>();
									// 获取到路径及节点
									for (Task task : tasks) {
										com.alibaba.fastjson.JSONArray routeNodesArrs = result1
												.getJSONArray(String
														.valueOf(task.getRoute()
																.getId()));
										// Nodes are saved before the route, and the route with or
										// without nodes. Tasks are saved last, so the rows for a
										// task's route already exist.
										if (routeNodesArrs != null
												&& routeNodesArrs.size() > 0) {
											routeNodes = com.alibaba.fastjson.JSONObject
													.parseArray(
															routeNodesArrs
																	.toJSONString(),
															RouteNode.class);
											for (RouteNode routeNode : routeNodes) {
												routeNode.setRoute(task
														.getRoute());
												routeNodeDao
														.createOrUpdate(routeNode);
											}
											task.getRoute().setRouteNodes(
													routeNodes);
										}
										routeDao.createOrUpdate(task
												.getRoute());
									}

									// routeNodes is reassigned for each route, so this logs the
									// size of the last node list parsed, or 0 if none was parsed.
									ABLogUtil.i("routeNodes .size()----"
											+ routeNodes.size());
									// 获取到路径相关人员集合
									com.alibaba.fastjson.JSONObject result2 = jobj
											.getJSONObject("result2");

									for (Task task : tasks) {
										// A task id missing from result2 leaves persons null. The
										// exception that follows is caught below and reported as
										// MSG_WHAT_DOWNLOADERROR, after routes and nodes have
										// already been saved.
										com.alibaba.fastjson.JSONArray persons = result2.getJSONArray(""
												+ task.getId());
										String person = "";
										// Joins the entries with commas and no trailing comma:
										// entries a, b and c give "a,b,c", and an empty array
										// gives an empty string.
										for (int j = 0; j < persons.size(); j++) {
											if (j == persons.size() - 1)
												person += persons.get(j).toString();
											else
												person += persons.get(j).toString()
														+ ",";

										}
										ABLogUtil.i("person------" + person);
										task.setPerson(person);
									}

									for (Task task : tasks) {
										taskDao.createOrUpdate(task);
									}
									Message msg = new Message();
									msg.arg1 = tasks.size();
									// MSG_WHAT_DOWNLOADSUCCESS_TASK reports success with the task
									// count in arg1. MSG_WHAT_DOWNLOADERROR reports failure, with
									// an optional server "msg" in the data bundle.
									msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_TASK;
									handler.sendMessage(msg);

								} else {
									// 返回提示信息
									Message msg = new Message();
									// The server's msg text is passed on only when it is
									// non-empty.
									if (!TextUtils.isEmpty(jobj
											.getString("msg"))) {
										Bundle bundler = new Bundle();
										bundler.putString("msg",
												jobj.getString("msg"));
										msg.setData(bundler);
									}
									msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
									// Any failure while parsing or saving becomes
									// MSG_WHAT_DOWNLOADERROR, and rows written before the failure
									// stay in the database.
									LogService.log(e);
									handler.sendEmptyMessage(Constants.MSG_WHAT_DOWNLOADERROR);
							}
						}

						@Override
						public void onError(Throwable error) {
							handler.sendEmptyMessage(Constants.MSG_WHAT_DOWNLOADERROR);
							ABLogUtil.i("onError------" + error.toString());
						}
					});
		} catch (JSONException e) {
			// If building the request JSON fails, no request is sent, but the handler still
			// receives MSG_WHAT_DOWNLOADERROR.
			ABLogUtil.i("error===");
			Message msg = new Message();
			msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
			handler.sendMessage(msg);
		}
	}
}
