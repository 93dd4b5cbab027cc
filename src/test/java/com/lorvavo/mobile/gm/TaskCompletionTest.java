/*
 * Logs a user in and downloads that user's tasks, then checks the completion summary built per
 * task. The first test saves one track with four node visits on task 1 and sends a connectivity
 * broadcast. It picks the upload service out of the started services, runs it, and waits for the
 * upload time preference before reading the report sent to the shared backend server. The second
 * calls saveTaskComplete and uploadTaskComplete directly for a task whose route has no nodes.
 * reports keeps the server's received bodies for one task id.
 */
package com.lorvavo.mobile.gm;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskCompleteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.UploadTaskCompleteIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Task completion summaries: computed from the recorded tracks, stored and uploaded once a day. */
public class TaskCompletionTest extends SharedBackendTest {
	private static final String COMPLETION = "/api/protal/task/taskCompletion";
	/**
	 * Milliseconds in an hour, as a long so products such as 3 * HOUR are computed in long
	 * arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	/** The user logged in as LoginActivity leaves it, and that user's tasks downloaded through TaskService. */
	private static void logInAndDownload(String user) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		logIn(user);
		// Holds the what of the first message the download posts; 0 means no answer yet.
		final int[] reply = {0};
		new TaskService(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.what;
			}
		}).download(10, 0, new RouteService(app));
		Waits.until(() -> reply[0] != 0);
		// The download must answer with this exact message code.
		assertEquals(2097190, reply[0]);
	}

	private static RouteTime visit(Track track, int node, long at) {
		RouteTime time = new RouteTime();
		// Built from track id, node and time, so repeated visits to one node get distinct ids.
		time.setId(track.getId() + "-" + node + "-" + at);
		time.setArriveTime(at);
		time.setUserId(1);
		time.setUserName("张林");
		// The node is looked up on route 11; get() throws if no node of that route has the id.
		time.setRouteNode(new RouteService(RuntimeEnvironment.getApplication()).getNodes(11).stream()
				.filter(n -> n.getId() == node).findFirst().get());
		time.setTrack(track);
		return time;
	}

	private static List<JSONObject> reports(int taskId) {
		List<JSONObject> all = server.received(COMPLETION);
		all.removeIf(r -> r.getIntValue("taskId") != taskId);
		return all;
	}

	@Test
	public void aNetworkChangeUploadsTheSummaryOfEachUnsyncedTaskFromItsTracks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		logInAndDownload("{\"id\":1,\"login_name\":\"ranger1\",\"real_name\":\"张林\",\"unit_code\":\"440100\",\"dept_id\":101}");
		TaskService tasks = new TaskService(app);
		// a 90-minute, 1.08 km patrol on task 1 (period one day, so visits an hour apart count apart)
		long start = System.currentTimeMillis() - 3 * HOUR;
		Track track = new Track();
		track.setName("东线巡护");
		track.setUserId("1");
		track.setTask(tasks.findById(1));
		track.setStartTime(start);
		track.setEndTime(start + 90 * 60 * 1000L);
		track.setDistance(1.08);
		track.setNormalSave(true);
		new TrackService(app).save(track);
		RouteService routes = new RouteService(app);
		routes.saveRouteTime(visit(track, 111, start));
		routes.saveRouteTime(visit(track, 111, start + 10 * 60 * 1000L));
		routes.saveRouteTime(visit(track, 111, start + 2 * HOUR));
		routes.saveRouteTime(visit(track, 112, start + 20 * 60 * 1000L));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the broadcast receiver, then drains the started services up to the upload service;
		// assertNotNull fails if the queue empties first.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
			assertNotNull(started);
		} while (!UploadTaskCompleteIntentService.class.getName().equals(started.getComponent().getClassName()));
		// Robolectric does not run a started service by itself, so it is created and started here.
		Robolectric.buildService(UploadTaskCompleteIntentService.class, started).create().startCommand(0, 1);
		Waits.until(() -> AppPrefs.getSharedLong(app, "task_complete_upload_time", 0) > 0);

		JSONObject report = reports(1).get(0);
		// node 111 at 0, 10 min and 2 h counts twice, node 112 once
		assertEquals(3, report.getIntValue("tnodeComplete"));
		// 3 nodes once a day over the task's 2556 days
		assertEquals(3 * 2556, report.getIntValue("tnodeTotal"));
		// Track end minus start, 90 minutes, in seconds.
		assertEquals(5400, report.getLongValue("timeTotal"));
		assertEquals(1.08, report.getDoubleValue("mileage"), 1e-9);
		assertEquals(1, report.getIntValue("trackTotal"));
		assertEquals(0, report.getIntValue("trackOutOfRange"));
		// Task 2 is reported too, once.
		assertEquals(1, reports(2).size());
		assertEquals(3, new TaskCompleteService(app).findByTaskId(1).getTnodeComplete());
		Task task = tasks.findById(1);
		// 3 completed out of 7668 due visits.
		assertEquals(3.0 / (3 * 2556), task.getFinishPercent(), 1e-12);
		assertFalse(task.getIsSync());
	}

	@Test
	public void aTaskWithoutPeriodOnARouteWithoutNodesIsSummedUpAsNothingToVisit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		logInAndDownload("{\"id\":3,\"login_name\":\"ranger3\",\"real_name\":\"王木\",\"unit_code\":\"440100\",\"dept_id\":101}");
		// Ranger 3's task 3 is on a route without nodes.
		assertTrue(new TaskService(app).findById(3).getRoute().getRouteNodes().isEmpty());

		TaskCompleteService service = new TaskCompleteService(app);
		service.saveTaskComplete();
		service.uploadTaskComplete();
		Waits.until(() -> AppPrefs.getSharedLong(app, "task_complete_upload_time", 0) > 0);

		JSONObject report = reports(3).get(0);
		assertEquals(0, report.getIntValue("tnodeTotal"));
		assertEquals(0, report.getIntValue("tnodeComplete"));
		// A zero total must give a percent of 0, not NaN; with a delta of 0 this assertion fails
		// on NaN.
		assertEquals(0.0, new TaskService(app).findById(3).getFinishPercent(), 0);
	}
}
