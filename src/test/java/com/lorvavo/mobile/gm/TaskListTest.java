/*
 * Drives the task list under Robolectric. Each test builds the settings hub (SetActivity) and
 * clicks its task button. When a login exists, the test builds TaskListActivity from the intent
 * the hub started for a result. Downloads reach either the backend from startBackend or a socket
 * on that backend's port that drops every connection, and each test frees the port in a finally
 * block. Waits.until pumps the main looper until an expected toast text appears, because network
 * replies arrive on other threads. The pick test hands the list's result code and intent back to
 * the hub with receiveResult.
 */
package com.lorvavo.mobile.gm;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TaskListActivity;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading tasks and picking a task, from the settings hub's task entry. */
public class TaskListTest extends AppTest {

	/** The hub's task entry, and the task list it opens. */
	private static TaskListActivity openTaskList(SetActivity hub) {
		hub.findViewById(R.id.btn_task).performClick();
		// peekNextStartedActivityForResult leaves the started intent queued, so the pick test can
		// still take it with getNextStartedActivityForResult when returning the list's result to
		// the hub.
		Intent open = shadowOf(hub).peekNextStartedActivityForResult().intent;
		assertEquals(TaskListActivity.class.getName(), open.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so its ListView and adapter
		// exist before the caller inspects them.
		return Robolectric.buildActivity(TaskListActivity.class, open).setup().get();
	}

	private static void download(TaskListActivity list) {
		list.findViewById(R.id.head_download).performClick();
		// The header click only opens a confirmation dialog; the download starts once its confirm
		// button in the latest dialog is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
	}

	@Test
	public void theHeaderDownloadStoresTheSeedTasksAndReloadsTheList() throws Exception {
		BackendServer server = startBackend();
		try {
			logIn();
			TaskListActivity list = openTaskList(Robolectric.buildActivity(SetActivity.class).setup().get());
			ListView rows = list.findViewById(R.id.listView);
			// The list starts with no rows, so the two rows found after the toast are the ones the
			// download added.
			assertEquals(0, rows.getAdapter().getCount());

			download(list);
			// The toast text carries the count of new tasks; Waits.until gives up with "timed out"
			// after 15 s.
			Waits.until(() -> "共2条新任务".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(2, rows.getAdapter().getCount());
			// A fresh TaskService reads from storage rather than from the adapter, so these checks
			// show the tasks were stored as well as listed.
			TaskService tasks = new TaskService(list);
			assertEquals("张林", tasks.findById(1).getPerson());
			assertEquals("流溪河东线", tasks.findById(1).getRoute().getName());
			// Route 12 belongs to the second seed task, so its three nodes show that routes and
			// nodes were stored along with the tasks.
			assertEquals(3, new RouteService(list).getNodes(12).size());
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so serverDown in a
			// later test does not have to wait for it.
			server.stop();
		}
	}

	/** Holds the backend's port (waiting while another run holds it) and drops every connection, as a server that is down. */
	static ServerSocket serverDown() throws Exception {
		// A failed bind sleeps 500 ms and retries. The failure with tries == 600 rethrows, so the
		// wait lasts at most about 600 × 0.5 s = 300 s.
		for (int tries = 0; ; tries++) {
			try {
				final ServerSocket socket = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"));
				// Each accepted connection is closed at once, so the client connects and then
				// loses the link. close() on the socket makes accept throw and isClosed return
				// true, which ends this loop.
				Thread drop = new Thread(() -> {
					while (!socket.isClosed()) {
						try {
							socket.accept().close();
						} catch (IOException e) {
							// closed
						}
					}
				});
				// As a daemon, a drop thread that is still running does not keep the test JVM
				// alive.
				drop.setDaemon(true);
				drop.start();
				return socket;
			} catch (IOException e) {
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	@Test
	public void anUnreachableServerGivesTheNetworkFailureMessage() throws Exception {
		ServerSocket down = serverDown();
		try {
			logIn();
			TaskListActivity list = openTaskList(Robolectric.buildActivity(SetActivity.class).setup().get());
			download(list);
			Waits.until(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
			// The list stays empty after the failed download.
			assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
		} finally {
			// Closing the socket frees the port and ends the drop thread's accept loop.
			down.close();
		}
	}

	@Test
	public void withoutALoginTheHubOpensNoTaskList() throws Exception {
		// No logIn runs here, so the click below starts nothing for a result and shows a dialog
		// instead.
		SetActivity hub = Robolectric.buildActivity(SetActivity.class).setup().get();
		hub.findViewById(R.id.btn_task).performClick();
		assertEquals(null, shadowOf(hub).peekNextStartedActivityForResult());
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTaskPickedFromTheHubIsMarkedReadAndShownOnTheMainScreen() throws Exception {
		BackendServer server = startBackend();
		try {
			// downloadedTask stores a login user and the seed tasks before the list opens, so the
			// list shows them from storage.
			TaskMapTest.downloadedTask();
			logIn();
			Host.runLocationService();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			SetActivity hub = LoginTest.openHub(main);
			TaskListActivity list = openTaskList(hub);
			ListView rows = list.findViewById(R.id.listView);
			// populateItems makes the ListView create its child views, so getChildAt(1) returns
			// the second row.
			shadowOf(rows).populateItems();
			View row = rows.getChildAt(1);
			// The picked id is read from the row itself, so the test does not depend on the order
			// in which the adapter lists the tasks.
			int picked = Integer.parseInt(((TextView) row.findViewById(R.id.task_id)).getText().toString());
			// The isRead marker is visible before the pick. After the pick, the stored task's
			// getIsRead is 1.
			assertEquals(View.VISIBLE, row.findViewById(R.id.isRead).getVisibility());
			// This count of graphics on the main screen before the pick is the baseline for the
			// check after the hub finishes.
			int drawn = TaskMapTest.graphics(main).size();

			shadowOf(rows).performItemClick(1);
			assertTrue(list.isFinishing());
			assertEquals(38, shadowOf(list).getResultCode());
			assertEquals(1, new TaskService(list).findById(picked).getIsRead());

			// getNextStartedActivityForResult takes the intent that openTaskList only peeked at,
			// and the list's result code 38 and result intent are delivered to the hub.
			shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, 38,
					shadowOf(list).getResultIntent());
			assertTrue(hub.isFinishing());
			// More graphics on the main map after the hub finishes show that the picked task was
			// drawn there.
			assertTrue(TaskMapTest.graphics(main).size() > drawn);
			// the task a patrol started next carries
			assertEquals(picked, main.getTasks().get(0).getId());
		} finally {
			server.stop();
		}
	}
}
