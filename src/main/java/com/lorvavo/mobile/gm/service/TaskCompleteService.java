/*
 * Builds per-task completion records from locally stored tracks and route arrival times, saves
 * them, and sends them to the server. saveTaskComplete must run first, because it fills the
 * in-memory taskCompletes list. uploadTaskComplete serializes that list, and after a successful
 * reply updateTaskAndTime walks it to write finish percent, overdue and sync flags back onto each
 * Task. An arrival counts toward completion at most once per node per interval, with the interval
 * chosen by dealRouteTIme and the filtering done by dealNodeRouteTIme.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.TaskComplete;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.util.ABLogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TaskCompleteService extends
		OrmCrudService<TaskComplete> {

	private Context mContext;
	/**
	 * Holds the records built by saveTaskComplete on this instance. uploadTaskComplete and
	 * updateTaskAndTime read this same list, so they see only tasks saved earlier through this
	 * object.
	 */
	private List<TaskComplete> taskCompletes;
	private TaskService taskService;
	private TrackService trackService;

	public TaskCompleteService(Context context) {
		super(context);
		this.mContext = context;
		ABLogUtil.i("TaskCompleteService");
		taskService = new TaskService(mContext);
		trackService = new TrackService(mContext);
		taskCompletes = new ArrayList<TaskComplete>();
	}

	/**
	 * Runs only when the user_login preference is 0 and a login user exists; otherwise nothing is
	 * computed or stored. Each task from findNotSync (not synced, not overdue) gets one record,
	 * written with createOrUpdate. A database error is logged and the loop moves on to the next
	 * task.
	 */
	public void saveTaskComplete() {
		LoginUser loginUser = AppContext.getLoginUser();
		// 0:登录 1:未登录
		int firstLogin = AppPrefs.getSharedInt(RouteApp.getInstance(), "user_login", 1);
		if (firstLogin == 0 && loginUser != null) {
			List<Task> notSyncs = taskService.findNotSync();
			for (Task task : notSyncs) {
				TaskComplete tc = new TaskComplete(task.getId());
				List<Track> tracks = trackService.findByTaskId(task.getId());
				// 轨迹总里程数
				double mileage = 0;
				// 轨迹总时长
				long tallTime = 0;
				int trackCount = 0;
				// Track times are in milliseconds and the task's end_time is in seconds, hence the
				// scaling. A track ending after the task counts only toward trackOutOfRange, and
				// its distance and duration are left out.
				for (Track track : tracks) {
					// 获取任务中的轨迹
					if (track.getEndTime() <= (task.getEnd_time() * 1000L)) {
						mileage += track.getDistance();
						long ltime = track.getEndTime() - track.getStartTime();
						// Each track's duration is truncated to whole seconds before it is summed,
						// so two tracks of 1500 ms each add up to 2, not 3.
						tallTime += ltime / 1000;
					} else {
						trackCount += 1;
					}
				}
				tc.setTrackTotal(tracks.size());// 轨迹数量
				tc.setTrackOutOfRange(trackCount);// 超出任务时间轨迹数量
				tc.setMileage(mileage);
				tc.setTimeTotal(tallTime);

				// Arrival times come from every track, including those ending after the task, so
				// an out-of-range track can still add completed node visits.
				Collection<RouteTime> times = new ArrayList<RouteTime>();
				for (Track track : tracks) {
					times.addAll(track.getTimes());
				}
				// 总节点数
				int days = (int) ((task.getEnd_time() - task.getStart_time()) / 3600 / 24);
				Collection<RouteTime> completeTimes = dealRouteTIme(times, task);
				int routeNodeCount = task.getRoute().getRouteNodes().size();
				int tnodeTotal = routeNodeCount * task.getFrequency();
				// days was truncated from the seconds between start and end: a 36-hour span gives
				// 1, and a span under 24 hours gives 0, which is raised here to 1.
				if (days < 1) {
					days = 1;
				}
				// Expected node visits: nodes times frequency, scaled by days over the period.
				// Example: 5 nodes, frequency 2, 3 days, period 1 gives 30. A task without a period
				// counts its whole span once.
				if (task.getPeriod_days() > 0) {
					// The multiplication comes before the integer division, so 10 expected visits
					// over 3 days with a 2-day period gives 30 / 2 = 15.
					tnodeTotal = tnodeTotal * days / task.getPeriod_days();
				}
				tc.setTnodeComplete(completeTimes.size());
				tc.setTnodeTotal(tnodeTotal);
				tc.setuId(loginUser.getId());
				tc.setTaskEndTime(task.getEnd_time());
				tc.setTaskStartTime(task.getStart_time());
				tc.setTaskFrequency(task.getFrequency());
				tc.setTaskPeriodDay(task.getPeriod_days());
				taskCompletes.add(tc);
				try {
					this.dao.createOrUpdate(tc);
				} catch (SQLException e) {
					e.printStackTrace();
					LogService.log(e);
					ABLogUtil.i(e.toString());
				}
			}
		}
	}

	/**
	 * Sends every held record as one JSON array in the jsonStr parameter, and makes no request
	 * when there are no records. Only a reply whose code equals JSON_RESULT_OK leads to
	 * updateTaskAndTime; a failed request is only logged.
	 */
	public void uploadTaskComplete() {
		// 转为的json对象
		JSONArray datas = new JSONArray();
		for (TaskComplete tc : taskCompletes) {
			datas.add(tc);
		}
		ABLogUtil.i("taskCompletes.size()" + taskCompletes.size() + "\n"
				+ datas.toJSONString());
		if (datas.size() > 0) {
			AsyncWebClient client = AsyncWebClient.getInstance();
			List<Param> params = new ArrayList<Param>();
			params.add(new Param("jsonStr", datas.toJSONString()));

			client.stringRequest("/api/protal/task/taskCompletion", params,
					new StringReqCallback() {
						@Override
						public void onSuccess(String json) {
							JSONObject jobj = JSON.parseObject(json);
							if (jobj != null) {
								int rc = jobj.getInteger("code");
								if (rc == Constants.JSON_RESULT_OK) {
									updateTaskAndTime();
								}
							}
						}

						@Override
						public void onError(Throwable e) {
							LogService.log("上传失败:" + e);
						}
					});
		}
	}

	/**
	 * isSync becomes true only at 100 percent, so an unfinished task that is not overdue is picked
	 * up again by findNotSync on the next save. The upload time is stored after the loop, whatever
	 * each lookup found.
	 */
	private void updateTaskAndTime() {
		Long currTime = new Date().getTime();
		for (TaskComplete tc : taskCompletes) {
			Task task = taskService.findById(tc.getTaskId());
			if (task != null) {
				// The share of the expected node visits made, at most 1; none expected gives 0.
				double finish = tc.getTnodeTotal() > 0 ? Math.min(1.0, (double) tc.getTnodeComplete() / tc.getTnodeTotal()) : 0;
				task.setFinishPercent(finish);
				// end_time is in seconds, currTime in milliseconds
				task.setIsOverdue(currTime > task.getEnd_time() * 1000L ? 1 : 0);
				task.setIsSync(finish == 1 ? true : false);
			}
			try {
				taskService.dao.createOrUpdate(task);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		AppPrefs.putSharedLong(mContext, "task_complete_upload_time", currTime);
	}

	/**
	 * Groups arrival times by matching route node id, so times for nodes outside the task's route
	 * are dropped. Counted visits must be 24 hours apart, or 1 hour apart when the period is one
	 * day.
	 */
	private Collection<RouteTime> dealRouteTIme(Collection<RouteTime> rtimes, Task task) {
		Collection<RouteTime> routeTimes = new ArrayList<RouteTime>();
		for (RouteNode routeNode : task.getRoute().getRouteNodes()) {
			Collection<RouteTime> nts = new ArrayList<RouteTime>();
			for (RouteTime rtime : rtimes) {
				if (routeNode.getId().intValue() == rtime.getRouteNode().getId()
						.intValue()) {
					nts.add(rtime);
				}
			}
			int interval = 24 * 60 * 60 * 1000;
			if (task.getPeriod_days() == 1) {
				interval = 1 * 60 * 60 * 1000;
			}
			Collection<RouteTime> newRouteTimes = dealNodeRouteTIme(nts,
					interval);
			routeTimes.addAll(newRouteTimes);
		}
		return routeTimes;
	}

	private Collection<RouteTime> dealNodeRouteTIme(Collection<RouteTime> nts,
			int interval) {
		Collection<RouteTime> newRouteTimes = new ArrayList<RouteTime>();
		// In arrival order, a visit counts when it comes at least one interval after the last
		// visit counted.
		List<RouteTime> sorted = new ArrayList<RouteTime>(nts);
		// Sorting a copy leaves the caller's collection untouched. With a 1-hour interval,
		// arrivals at 10:00, 10:30 and 11:05 count 10:00 and 11:05: 10:30 falls within the hour,
		// while 11:05 is 65 minutes after 10:00.
		Collections.sort(sorted, new Comparator<RouteTime>() {
			@Override
			public int compare(RouteTime a, RouteTime b) {
				return a.getArriveTime().compareTo(b.getArriveTime());
			}
		});
		Long last = null;
		for (RouteTime routeTime : sorted) {
			if (last == null || routeTime.getArriveTime() - last >= interval) {
				newRouteTimes.add(routeTime);
				last = routeTime.getArriveTime();
			}
		}
		return newRouteTimes;
	}

	/**
	 * Database failures surface here as the unchecked DbException, whereas findByTaskId returns
	 * null on a failed query.
	 */
	public List<TaskComplete> loadAll() {
		List<TaskComplete> tasks;
		try {
			tasks = dao.queryForAll();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return tasks;
	}

	public List<TaskComplete> loadNotSync() {
		List<TaskComplete> tasks;
		try {
			tasks = dao.queryBuilder().where().eq("isSync", 0).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return tasks;
	}

	/**
	 * Returns the first record for the task, or null when there is none or the query fails.
	 */
	public TaskComplete findByTaskId(int taskId) {
		List<TaskComplete> taskComplete = new ArrayList<TaskComplete>();
		try {
			taskComplete = dao.queryBuilder().where().eq("taskId", taskId)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (taskComplete.size() > 0) {
			return taskComplete.get(0);
		}
		return null;
	}
}
