/*
 * Exercises the settings hub, SetActivity, against the backend server from BackendTest. One test
 * walks the hub logged out and logged in, clicking each entry and popping the started intent with
 * assertOpens. It then sets three list preferences and checks the back result of 18. Another
 * offers version 1.1, lets VersionActivity start UpdateService, runs that service by hand and
 * waits for the install intent on the main screen. The rest open the about page and the
 * felling-area web page, which asks for a login first. Each click is checked through Robolectric's
 * queue of started activities or services.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.AidListActivity;
import com.lorvavo.mobile.gm.action.CuttingActivity;
import com.lorvavo.mobile.gm.action.LoginActivity;
import com.lorvavo.mobile.gm.action.DownloadMapActivity;
import com.lorvavo.mobile.gm.action.EventListActivity;
import com.lorvavo.mobile.gm.action.IncarActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TaskListActivity;
import com.lorvavo.mobile.gm.action.TrackListActivity;
import com.lorvavo.mobile.gm.action.UserActivity;
import com.lorvavo.mobile.gm.action.VersionActivity;

import com.lorvavo.mobile.gm.service.UpdateService;
import com.lorvavo.mobile.gm.util.EnvirUtils;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsHubTest extends BackendTest {
	@Test
	public void theHubChecksTheVersionOpensEachEntrySavesTheChoicesAndReturns18() throws Exception {
		SetActivity hub = LoginTest.openHub();
		TextView version = hub.findViewById(R.id.tv_version);
		// The version check answers asynchronously, so the test waits for the up-to-date text
		// before looking at anything else.
		Waits.until(() -> version.getText().toString().contains("已是最新版本"));

		// logged out: a gated entry offers the login first
		assertEquals(View.VISIBLE, hub.findViewById(R.id.before_login).getVisibility());
		// The task entry is gated: while logged out it shows a dialog whose confirm button starts
		// LoginActivity instead.
		hub.findViewById(R.id.btn_task).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

		LoginTest.loginRanger(hub);
		assertEquals(View.VISIBLE, hub.findViewById(R.id.after_login).getVisibility());
		// Each assertOpens pops one intent from the for-result queue, so every click must be read
		// before the next one is made.
		assertOpens(hub, R.id.after_login, UserActivity.class);
		assertOpens(hub, R.id.btn_event, EventListActivity.class);
		assertOpens(hub, R.id.btn_source, EventListActivity.class);
		assertOpens(hub, R.id.btn_forest, EventListActivity.class);
		// The four event entries share EventListActivity; for the danger entry the eventType extra
		// must be 4.
		assertEquals(4, assertOpens(hub, R.id.btn_danger, EventListActivity.class).getIntExtra("eventType", 0));
		assertOpens(hub, R.id.btn_incar, IncarActivity.class);
		assertOpens(hub, R.id.btn_task, TaskListActivity.class);
		assertOpens(hub, R.id.btn_track_record, TrackListActivity.class);
		assertOpens(hub, R.id.btn_contacts, AidListActivity.class);
		assertOpens(hub, R.id.btn_version, VersionActivity.class);

		hub.findViewById(R.id.btn_trackdis).performClick();
		// Item 2 of the track-distance dialog stores 15; the getter's default of 5 would show if
		// nothing had been written.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(15, AppPrefs.getSharedInt(hub, "route_trackdistance", 5));

		hub.findViewById(R.id.btn_shakedis).performClick();
		// Row 4 of the shake-distance list stores its label as a string, not a number.
		pickRow(4);
		assertEquals("1公里", AppPrefs.getSharedString(hub, "route_shakedistance", ""));

		hub.findViewById(R.id.btn_photoquality).performClick();
		// Row 2 of the photo-quality list stores 300; 200 is only the getter's default.
		pickRow(2);
		assertEquals(300, AppPrefs.getSharedInt(hub, "route_photoquality", 200));

		hub.findViewById(R.id.btn_offlinemap).performClick();
		assertEquals(DownloadMapActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

		// A second, unused hub, whose header button must finish it with result code 18.
		SetActivity again = LoginTest.openHub();
		again.findViewById(R.id.btn_headbtn).performClick();
		assertTrue(again.isFinishing());
		assertEquals(18, shadowOf(again).getResultCode());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// The last argument is 1 here, against 0 in the forced-update test, so the update dialog
		// offers its cancel button.
		server.setAppVersion(2, "1.1", 1);
		Host.runLocationService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The hub is opened from the main screen, which is why the installer intent is later
		// looked for on main.
		SetActivity hub = LoginTest.openHub(main);
		TextView hubVersion = hub.findViewById(R.id.tv_version);
		Waits.until(() -> "发现新版本".equals(hubVersion.getText().toString()));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick(); // 跳过 (not forced)

		hub.findViewById(R.id.btn_version).performClick();
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class,
				shadowOf(hub).getNextStartedActivityForResult().intent).setup().get();
		version.findViewById(R.id.btn_version).performClick();
		// VersionActivity asks for UpdateService; started() skips the other services the host
		// started meanwhile.
		Intent download = started(UpdateService.class);
		// Robolectric only records startService calls, so the service is created and given one
		// start command here to run the download.
		Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);

		// Where the download is expected to land, checked for a non-empty file once the installer
		// intent appears.
		File apk = new File(EnvirUtils.getAppDirectory("apk") + "/inc.apk");
		Intent[] install = {null};
		Waits.until(() -> {
			// Drains every activity main has started so far and keeps the last ACTION_VIEW one,
			// since other starts may be queued before it.
			for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_VIEW.equals(next.getAction())) {
					install[0] = next;
				}
			}
			return install[0] != null;
		});
		// The standard MIME type for an Android package, which hands the file to the system
		// installer.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(install[0].getData().getPath().endsWith("inc.apk"));
		assertTrue(apk.length() > 0);

		// Once the server offers 1.0 again, the same button only shows the current version and
		// starts no download service.
		server.setAppVersion(1, "1.0", 1);
		version.findViewById(R.id.btn_version).performClick();
		TextView state = version.findViewById(R.id.version_state);
		Waits.until(() -> "当前版本：1.0".equals(state.getText().toString()));
		assertNull(shadowOf(version).getNextStartedService());
	}

	/** The next started service of that class (the host starts the others too). */
	private static Intent started(Class<?> service) throws Exception {
		Intent[] found = {null};
		Waits.until(() -> {
			// Stops reading as soon as a match is found, leaving later starts queued; implicit
			// intents without a component are skipped.
			for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void theAboutPageOpensFromTheHubAndCloses() throws Exception {
		SetActivity hub = LoginTest.openHub();
		// The about page is reached through the btn_incar entry and built here from the intent the
		// hub started.
		Intent about = assertOpens(hub, R.id.btn_incar, IncarActivity.class);
		IncarActivity page = Robolectric.buildActivity(IncarActivity.class, about).setup().get();
		assertEquals("示例科技", ((TextView) page.findViewById(R.id.headTitle)).getText().toString());
		page.findViewById(R.id.btn_headbtn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void theFellingAreaPageAsksForALoginThenShowsTheDepartmentsPage() throws Exception {
		// Without a logged-in user the felling-area screen starts LoginActivity as soon as it is
		// set up.
		ActivityController<CuttingActivity> cutting = Robolectric.buildActivity(CuttingActivity.class).setup();
		Intent login = shadowOf(cutting.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.input_username)).setText("ranger1");
		((EditText) screen.findViewById(R.id.input_password)).setText("123456");
		screen.findViewById(R.id.button_submit).performClick();
		// Confirming the dialog after submit lets the login screen finish, which the test waits
		// for.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		Waits.until(screen::isFinishing);

		// After the login the screen is paused and resumed, and the page it then loads must carry
		// 101 in the decode2 parameter.
		cutting.pause().resume();
		String url = shadowOf((WebView) cutting.get().findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18080/fellingArea/index.html?decode2=101", url);
		// Fetches that URL from the test backend directly to check that the page it serves names
		// the department.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(IOUtils.toByteArray(page), StandardCharsets.UTF_8).contains("从化区护林站"));
		}
	}

	/**
	 * Clicks one hub entry, takes the next activity started for a result and checks its class; the
	 * intent is returned so callers can read its extras or build the screen. A click that starts
	 * nothing leaves no entry, and reading its intent fails.
	 */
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
		// A null convertView makes the adapter build a new row, whose radio button still acts on
		// the dialog.
		View item = list.getAdapter().getView(row, null, list);
		item.findViewById(R.id.itemradio).performClick();
		// Choosing a row must also close the dialog.
		assertTrue(!dialog.isShowing());
	}
}
