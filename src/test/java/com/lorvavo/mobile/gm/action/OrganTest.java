/*
 * Covers forestry organisation records end to end: creating one for a county, then opening,
 * editing and submitting it from the hub list, plus a new record prefilled from the server. Static
 * helpers do the setup. They log a user in by writing shared preferences, fill the form and answer
 * the camera request with a JPEG. Each screen a test opens goes through open(), which records it
 * in a shared list, and closeOpened tears the list down after every test. The tests then check the
 * form's contents, the local LitePal row and its upload flag, and the body the server received for
 * the save endpoint.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.domain.FeatureEntity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.widget.ChooseView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forestry records: organisation list, edit and submit, the new record for a county. */
public class OrganTest extends AppTest {
	/**
	 * The same path switches the server's busy reply on and off and selects the bodies it
	 * received.
	 */
	static final String ORG_SAVE = "/api/forestpad/orgmanage/save";

	/**
	 * Static, so it outlives any single test instance; closeOpened empties it after each test.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/** A screen the test opened; destroyed after the test, as the host does once it is left. */
	static <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
		// Returns the controller unchanged so the call can wrap a build chain inline.
		opened.add(screen);
		return screen;
	}

	@After
	public void closeScreens() {
		closeOpened();
	}

	/** Destroyed screens leave the EventBus, so their sticky-event handlers don't run in later tests; no sticky event is left. */
	static void closeOpened() {
		// Walks newest first, so a screen opened from another is destroyed before the one that
		// opened it.
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// If any lifecycle step throws, destroy alone is tried so teardown still reaches
				// the remaining screens.
				opened.get(i).destroy();
			}
		}
		opened.clear();
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** ranger1 as the login screen stores it. */
	static void logIn() {
		// User id 1 is what the later queries on userId and the saved record's userId expect.
		AppPrefs.putSharedObject(RuntimeEnvironment.getApplication(), "loginUser", new LoginUser(JSON.parseObject(
				"{\"id\":1,\"login_name\":\"ranger1\",\"real_name\":\"张林\",\"unit_code\":\"440100\",\"dept_id\":101}")));
	}

	/** The screen a hub entry of the settings screen opens. */
	static Intent fromHub(int entry) {
		// The hub goes through open() too, so it is destroyed after the test.
		SetActivity hub = open(Robolectric.buildActivity(SetActivity.class).setup()).get();
		hub.findViewById(entry).performClick();
		// Returns the intent the click recorded; no screen is actually started.
		return shadowOf(hub).getNextStartedActivity();
	}

	/** The RecyclerView's row at position, laid out as on screen. */
	static View row(RecyclerView list, int position) {
		// A RecyclerView creates row views only when laid out; without the exact measure and
		// layout, findViewHolderForAdapterPosition gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The device's camera: a photo in the temp file the capture asked for, then RESULT_OK. */
	static void takePhoto(Activity screen) throws Exception {
		// Takes the pending startActivityForResult request, so this must follow the click that
		// asks for a photo.
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		File temp = new File(ImgStoreService.getTempImgPath());
		// The temp file's folder may not exist yet, and FileOutputStream would fail on it.
		temp.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(temp)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data intent, so the photo is only in the temp file written above.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
	}

	static void choose(Activity screen, int chooseView, int button) {
		((RadioGroup) screen.findViewById(chooseView).findViewById(R.id.rg_choose)).check(button);
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Every choice answered with its first option, the counts and funds filled in. */
	static void fillOrganForm(Activity screen) {
		// Each of these twelve ChooseViews gets rb_one checked inside its own rg_choose group.
		for (int cv : new int[]{R.id.cv_establish, R.id.cv_signed, R.id.cv_issued, R.id.cv_unite, R.id.cv_carry_out,
				R.id.cv_authenticate, R.id.cv_scattergram, R.id.cv_train, R.id.cv_person, R.id.cv_intact,
				R.id.cv_control, R.id.cv_block}) {
			choose(screen, cv, R.id.rb_one);
		}
		type(screen, R.id.et_conference_count, "3");
		type(screen, R.id.et_report_count, "5");
		type(screen, R.id.et_publicity, "2");
		type(screen, R.id.et_block_count, "1");
		type(screen, R.id.et_budget_funds, "200");
		type(screen, R.id.et_actual_funds, "50");
	}

	/** A county record made on the new-record screen for a county the server has none for. */
	static OrganizationNewActivity newOrganRecord() throws Exception {
		Host.runLocationService();
		MainActivity map = open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		OrganizationNewActivity screen = open(Robolectric.buildActivity(OrganizationNewActivity.class,
				RecordsTest.featureLink(map, MapFeatureCaller.feature(), R.id.tv_organization)).setup()).get();
		// Filling waits until the screen has written its date field.
		Waits.until(() -> ((TextView) screen.findViewById(R.id.tv_date)).getText().length() > 0);
		fillOrganForm(screen);
		screen.findViewById(R.id.iv_confirm).performClick();
		return screen;
	}

	@Test
	public void aRecordFromTheHubIsEditedAndSubmittedAndARetryAfterARefusedSubmitWorks() throws Exception {
		logIn();
		BackendServer server = startBackend();
		try {
			// The record made first is the one the hub list then shows as its single row.
			assertTrue(newOrganRecord().isFinishing());

			OrganListActivity list = open(Robolectric.buildActivity(OrganListActivity.class, fromHub(R.id.btn_organ)).setup()).get();
			assertEquals("组织管理情况表(1)", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
			row(list.findViewById(R.id.rlv_organ), 0).performClick();
			OrganizationActivity screen = open(Robolectric.buildActivity(OrganizationActivity.class, shadowOf(list).getNextStartedActivity()).setup()).get();
			assertEquals("增城区", ((TextView) screen.findViewById(R.id.tv_country)).getText().toString());
			// 0.25 equals the 50 actual over the 200 budget funds typed by fillOrganForm.
			assertEquals("0.25", ((TextView) screen.findViewById(R.id.tv_proportion)).getText().toString());

			type(screen, R.id.et_report_count, "7");
			screen.findViewById(R.id.tv_photo).performClick();
			takePhoto(screen);

			// the server refuses: the record stays local, not uploaded, with the edit
			server.busy(ORG_SAVE, true);
			screen.findViewById(R.id.iv_confirm).performClick();
			Waits.until(() -> "服务器繁忙，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			// The refused submit still leaves the first local row for user 1 holding the edited
			// count of 7.
			OrganizationManagementEntity kept = LitePal.where("userId = ?", "1").find(OrganizationManagementEntity.class).get(0);
			assertFalse(kept.isUpload());
			assertEquals(7, kept.getReportCount());

			server.busy(ORG_SAVE, false);
			screen.findViewById(R.id.iv_confirm).performClick();
			Waits.until(screen::isFinishing);
			List<JSONObject> sent = server.received(ORG_SAVE);
			// After both attempts the server has recorded exactly one save body.
			assertEquals(1, sent.size());
			assertEquals("增城区", sent.get(0).getString("county"));
			assertEquals(7, (int) sent.get(0).getInteger("reportCount"));
			String photo = sent.get(0).getString("photos");
			// The photo URL starts with the R.string.qiniu_url value, then the county as folder
			// and as file-name prefix.
			assertTrue(photo, photo.startsWith(RuntimeEnvironment.getApplication().getString(R.string.qiniu_url) + "增城区/增城区_"));
			// Only the accepted retry sets the row's upload flag.
			assertTrue(LitePal.where("userId = ?", "1").find(OrganizationManagementEntity.class).get(0).isUpload());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theFeatureDialogOpensTheNewRecordFilledFromTheServersRecordForTheCountyAndConfirmKeepsItLocally() throws Exception {
		logIn();
		BackendServer server = startBackend();
		try {
			FeatureEntity feature = MapFeatureCaller.feature();
			// The feature's position decides the county whose server record fills the form.
			feature.setLng(113.59);
			feature.setLat(23.55);
			Host.runLocationService();
			MainActivity map = open(Robolectric.buildActivity(MainActivity.class).setup()).get();
			OrganizationNewActivity screen = open(Robolectric.buildActivity(OrganizationNewActivity.class,
					RecordsTest.featureLink(map, feature, R.id.tv_organization)).setup()).get();
			EditText conferences = screen.findViewById(R.id.et_conference_count);
			// The form is filled asynchronously; a conference count of 4 shows the server's record
			// has arrived.
			Waits.until(() -> "4".equals(conferences.getText().toString()));
			assertEquals("从化区", ((TextView) screen.findViewById(R.id.tv_country)).getText().toString());
			assertEquals("0.9", ((TextView) screen.findViewById(R.id.tv_proportion)).getText().toString());
			assertTrue(((ChooseView) screen.findViewById(R.id.cv_establish)).isChecked());

			conferences.setText("5");
			screen.findViewById(R.id.iv_confirm).performClick();
			RecordsTest.waitForToast("已成功保存到本地");
			assertTrue(screen.isFinishing());
			// The row is found by its county code, and the user fields match the login written by
			// logIn.
			OrganizationManagementEntity saved = LitePal.where("gdCode = ?", "440117").find(OrganizationManagementEntity.class).get(0);
			assertEquals(5, saved.getConferenceCount());
			assertEquals(1, saved.getUserId());
			assertEquals("张林", saved.getUserName());
		} finally {
			server.stop();
		}
	}
}
