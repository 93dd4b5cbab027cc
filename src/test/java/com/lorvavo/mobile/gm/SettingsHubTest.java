package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.AidListActivity;
import com.lorvavo.mobile.gm.action.DownloadMapActivity;
import com.lorvavo.mobile.gm.action.EventListActivity;
import com.lorvavo.mobile.gm.action.IncarActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TaskListActivity;
import com.lorvavo.mobile.gm.action.TrackListActivity;
import com.lorvavo.mobile.gm.action.UserActivity;
import com.lorvavo.mobile.gm.action.VersionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsHubTest extends AppTest {
	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = startBackend();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theHubChecksTheVersionOpensEachEntrySavesTheChoicesAndReturns18() throws Exception {
		SetActivity hub = LoginTest.openHub();
		TextView version = hub.findViewById(R.id.tv_version);
		Waits.until(() -> version.getText().toString().contains("已是最新版本"));

		LoginTest.loginRanger(hub);
		assertEquals(View.VISIBLE, hub.findViewById(R.id.after_login).getVisibility());
		assertOpens(hub, R.id.after_login, UserActivity.class);
		assertOpens(hub, R.id.btn_event, EventListActivity.class);
		assertOpens(hub, R.id.btn_source, EventListActivity.class);
		assertOpens(hub, R.id.btn_forest, EventListActivity.class);
		assertEquals(4, assertOpens(hub, R.id.btn_danger, EventListActivity.class).getIntExtra("eventType", 0));
		assertOpens(hub, R.id.btn_incar, IncarActivity.class);
		assertOpens(hub, R.id.btn_task, TaskListActivity.class);
		assertOpens(hub, R.id.btn_track_record, TrackListActivity.class);
		assertOpens(hub, R.id.btn_contacts, AidListActivity.class);
		assertOpens(hub, R.id.btn_version, VersionActivity.class);

		hub.findViewById(R.id.btn_trackdis).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(15, AppPrefs.getSharedInt(hub, "route_trackdistance", 5));

		hub.findViewById(R.id.btn_shakedis).performClick();
		pickRow(4);
		assertEquals("1公里", AppPrefs.getSharedString(hub, "route_shakedistance", ""));

		hub.findViewById(R.id.btn_photoquality).performClick();
		pickRow(2);
		assertEquals(300, AppPrefs.getSharedInt(hub, "route_photoquality", 200));

		hub.findViewById(R.id.btn_offlinemap).performClick();
		assertEquals(DownloadMapActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

		SetActivity again = LoginTest.openHub();
		again.findViewById(R.id.btn_headbtn).performClick();
		assertTrue(again.isFinishing());
		assertEquals(18, shadowOf(again).getResultCode());
	}

	private static Intent assertOpens(Activity hub, int entry, Class<?> screen) {
		hub.findViewById(entry).performClick();
		Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Clicks a row's radio button in the hub's list dialog. */
	private static void pickRow(int row) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.getWindow().findViewById(R.id.listview);
		View item = list.getAdapter().getView(row, null, list);
		item.findViewById(R.id.itemradio).performClick();
		assertTrue(!dialog.isShowing());
	}
}
