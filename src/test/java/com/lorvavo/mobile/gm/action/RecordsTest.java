/*
 * Robolectric tests for the forestry record screens reached from the settings hub (peasant, effect
 * and enterprise lists and forms) and for the plot confirmation screen, each run against a local
 * BackendServer started per test. A typical test opens a list through OrganTest.fromHub, taps a
 * row, then pauses and stops the list while the form is open. It fills the form and attaches media
 * with takeVideo or takePhoto and saves locally. It then restarts the list and uploads the first
 * row with uploadFirstRow. Assertions read the JSON the server received and the upload flag of the
 * LitePal rows, and Waits.until polls for each step that finishes in the background.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.domain.EffectEntity;
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.domain.FeatureEntity;
import com.lorvavo.mobile.gm.widget.TableDialog;
import com.lorvavo.mobile.gm.domain.PatrolConfirmEntity;
import com.lorvavo.mobile.gm.domain.PeasantEntity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static com.lorvavo.mobile.gm.action.OrganTest.choose;
import static com.lorvavo.mobile.gm.action.OrganTest.fromHub;
import static com.lorvavo.mobile.gm.action.OrganTest.open;
import static com.lorvavo.mobile.gm.action.OrganTest.row;
import static com.lorvavo.mobile.gm.action.OrganTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forestry record lists of the settings hub: peasants, effects, enterprises; their upload. */
public class RecordsTest extends AppTest {
	/**
	 * The same path is passed to busy and to received, so both refer to one endpoint.
	 */
	static final String EFFECT_SAVE = "/api/forestpad/effect/save";
	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		// Logs in before the server starts, so each test begins with user 1 and a fresh backend.
		OrganTest.logIn();
		server = startBackend();
	}

	@After
	public void stopServer() {
		// Screens opened through open are closed before the server stops.
		OrganTest.closeOpened();
		server.stop();
	}

	/** The device's video recorder: a clip where the recording screen asked for it, then RESULT_OK. */
	static void takeVideo(Activity screen) throws Exception {
		Intent record = shadowOf(screen).getNextStartedActivityForResult().intent;
		File clip = new File(android.os.Environment.getExternalStorageDirectory(),
				record.getStringExtra("dir") + "/" + record.getStringExtra("name") + ".mp4");
		// The bytes are not a real video; the screens under test need only a file at that path.
		FileUtils.writeByteArrayToFile(clip, "mp4 bytes".getBytes("UTF-8"));
		shadowOf(screen).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("path", clip.getPath()));
	}

	/** Long press, tick the first row, send. */
	static void uploadFirstRow(Activity list, RecyclerView rows) {
		row(rows, 0).performLongClick();
		row(rows, 0).performClick();
		list.findViewById(R.id.tv_confirm).performClick();
	}

	@Test
	public void aPeasantRecordIsEditedWithVideoAndPhotoThenSelectedAndUploaded() throws Exception {
		// The record is created first; its id is compared after the upload to show the upload
		// updated this row and added none.
		PeasantEntity header = MapFeatureCaller.peasant(MapFeatureCaller.feature());
		ActivityController<PeasantListActivity> controller = open(Robolectric.buildActivity(PeasantListActivity.class, fromHub(R.id.btn_peasant)).setup());
		PeasantListActivity list = controller.get();
		assertEquals("小班贫困农户调查表(1)", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
		RecyclerView rows = list.findViewById(R.id.rlv_peasant);
		row(rows, 0).performClick();
		// The list is paused and stopped while the form is open and restarted afterwards, so it
		// reloads the saved record.
		controller.pause().stop();

		PeasantActivity screen = open(Robolectric.buildActivity(PeasantActivity.class, shadowOf(list).getNextStartedActivity()).setup()).get();
		assertEquals("增城区", ((TextView) screen.findViewById(R.id.tv_county)).getText().toString());
		View form = ((LinearLayout) screen.findViewById(R.id.ll_peasant)).getChildAt(0);
		((EditText) form.findViewById(R.id.et_name)).setText("李四");
		choose(screen, R.id.cv_is_exist, R.id.rb_one);
		form.findViewById(R.id.tv_video).performClick();
		takeVideo(screen);
		form.findViewById(R.id.tv_photo).performClick();
		takePhoto(screen);
		screen.findViewById(R.id.iv_confirm).performClick();
		waitForToast("已保存本地");
		assertTrue(screen.isFinishing());

		controller.restart().resume();
		uploadFirstRow(list, rows);
		Waits.until(() -> !server.received("/api/forestpad/peasant/save").isEmpty());
		JSONObject sent = server.received("/api/forestpad/peasant/save").get(0);
		assertEquals("李四", sent.getString("name"));
		assertEquals("增城区", sent.getString("county"));
		// Choosing the first option of the existence question is sent as esexist true.
		assertTrue(sent.getBooleanValue("esexist"));
		String qiniu = RuntimeEnvironment.getApplication().getString(R.string.qiniu_url);
		// Uploaded media URLs start with the qiniu_url resource followed by a folder named after
		// the town.
		assertTrue(sent.getJSONArray("videoList").getString(0).startsWith(qiniu + "荔城街道/"));
		assertTrue(sent.getJSONArray("photoList").getString(0).startsWith(qiniu + "荔城街道/"));
		// The local row is marked uploaded only after the server has answered, so this is polled.
		Waits.until(() -> LitePal.where("userId = ?", "1").find(PeasantEntity.class).get(0).isUpload());
		assertEquals(header.getId(), LitePal.where("userId = ?", "1").find(PeasantEntity.class).get(0).getId());
	}

	@Test
	public void anEffectRecordGetsAPhotoAndItsUploadIsRetriedAfterTheServerRefusedIt() throws Exception {
		MapFeatureCaller.effectRecord();
		ActivityController<EffectListActivity> controller = open(Robolectric.buildActivity(EffectListActivity.class, fromHub(R.id.btn_effect)).setup());
		EffectListActivity list = controller.get();
		assertEquals("小班除治表(1)", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
		RecyclerView rows = list.findViewById(R.id.rlv_effect);
		row(rows, 0).performClick();
		controller.pause().stop();

		EffectActivity screen = open(Robolectric.buildActivity(EffectActivity.class, shadowOf(list).getNextStartedActivity()).setup()).get();
		screen.findViewById(R.id.tv_photo).performClick();
		takePhoto(screen);
		screen.findViewById(R.id.iv_confirm).performClick();
		waitForToast("已保存本地");

		controller.restart().resume();
		// While the endpoint is marked busy the server refuses the save, and the screen shows its
		// busy toast.
		server.busy(EFFECT_SAVE, true);
		uploadFirstRow(list, rows);
		waitForToast("服务器繁忙，请稍后再试");
		server.busy(EFFECT_SAVE, false);
		// Only confirm is pressed again: the row stays ticked after the refused upload, so the
		// retry sends it.
		list.findViewById(R.id.tv_confirm).performClick();
		Waits.until(() -> !server.received(EFFECT_SAVE).isEmpty());
		String photos = server.received(EFFECT_SAVE).get(0).getString("photos");
		assertTrue(photos, photos.startsWith(RuntimeEnvironment.getApplication().getString(R.string.qiniu_url) + "小班除治/小班除治_"));
		Waits.until(() -> LitePal.where("userId = ?", "1").find(EffectEntity.class).get(0).isUpload());
	}

	@Test
	public void anEnterpriseMadeForAMapFeatureIsEditedFromTheHubAndUploaded() throws Exception {
		// The location service is started before the map screen is built, as in the event tests.
		Host.runLocationService();
		MainActivity map = open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		EnterpriseNewActivity created = open(Robolectric.buildActivity(EnterpriseNewActivity.class, featureLink(map, MapFeatureCaller.feature(), R.id.tv_enterprise)).setup()).get();
		assertEquals("荔城街道", ((TextView) created.findViewById(R.id.tv_towns)).getText().toString());
		created.findViewById(R.id.tv_new).performClick();
		View form = ((LinearLayout) created.findViewById(R.id.ll_enterprise)).getChildAt(0);
		((EditText) form.findViewById(R.id.et_name)).setText("兴林木材加工厂");
		((RadioGroup) form.findViewById(R.id.cv_violation).findViewById(R.id.rg_choose)).check(R.id.rb_two);
		form.findViewById(R.id.tv_video).performClick();
		takeVideo(created);
		created.findViewById(R.id.iv_confirm).performClick();
		// Creating the enterprise closes the screen in the background, so the test waits for it to
		// finish instead of reading a toast.
		Waits.until(created::isFinishing);

		ActivityController<EnterpriseListActivity> controller = open(Robolectric.buildActivity(EnterpriseListActivity.class, fromHub(R.id.btn_enterprise)).setup());
		EnterpriseListActivity list = controller.get();
		assertEquals("涉木企业监管情况表(1)", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
		RecyclerView rows = list.findViewById(R.id.rlv_enterprise);
		row(rows, 0).performClick();
		controller.pause().stop();
		EnterpriseActivity screen = open(Robolectric.buildActivity(EnterpriseActivity.class, shadowOf(list).getNextStartedActivity()).setup()).get();
		form = ((LinearLayout) screen.findViewById(R.id.ll_enterprise)).getChildAt(0);
		assertEquals("兴林木材加工厂", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
		((EditText) form.findViewById(R.id.et_remark)).setText("已整改");
		form.findViewById(R.id.tv_video).performClick();
		takeVideo(screen);
		screen.findViewById(R.id.iv_confirm).performClick();
		waitForToast("已保存本地");

		controller.restart().resume();
		uploadFirstRow(list, rows);
		Waits.until(() -> !server.received("/api/forestpad/enterprise/save").isEmpty());
		JSONObject sent = server.received("/api/forestpad/enterprise/save").get(0);
		assertEquals("兴林木材加工厂", sent.getString("name"));
		assertEquals("已整改", sent.getString("remarks"));
		assertEquals("440118", sent.getString("countryCode"));
		// Two clips, one taken when the enterprise was created and one when it was edited, are
		// sent as a comma-separated string.
		assertEquals(2, sent.getString("video").split(",").length);
		Waits.until(() -> LitePal.where("userId = ?", "1").find(EnterpriseEntity.class).get(0).isUpload());
	}

	@Test
	public void theFeatureDialogShowsTheFeatureAndItsPeasantAndEffectLinksOpenTheirForms() throws Exception {
		Host.runLocationService();
		MainActivity map = open(Robolectric.buildActivity(MainActivity.class).setup()).get();
		TableDialog dialog = MapFeatureCaller.show(map, MapFeatureCaller.feature());
		// Idling the main looper lets the dialog fill its table before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View table = dialog.getView();
		assertEquals("区县:增城区", ((TextView) table.findViewById(R.id.tv_country)).getText().toString());
		assertEquals("社:3", ((TextView) table.findViewById(R.id.tv_community)).getText().toString());
		assertEquals("树种:无患子", ((TextView) table.findViewById(R.id.tv_tree_name)).getText().toString());
		assertEquals("面积:2.0公顷", ((TextView) table.findViewById(R.id.tv_area)).getText().toString());
		// the same on a device whose language writes decimals with a comma
		Locale locale = Locale.getDefault();
		// German writes decimals with a comma, yet the area must still read 2.0; the finally block
		// restores the default locale so later tests do not inherit it.
		Locale.setDefault(Locale.GERMANY);
		try {
			TableDialog comma = MapFeatureCaller.show(map, MapFeatureCaller.feature());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("面积:2.0公顷", ((TextView) comma.getView().findViewById(R.id.tv_area)).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}

		Intent peasant = featureLink(map, MapFeatureCaller.feature(), R.id.tv_peasant);
		assertEquals(PeasantActivity.class.getName(), peasant.getComponent().getClassName());
		PeasantActivity form = open(Robolectric.buildActivity(PeasantActivity.class, peasant).setup()).get();
		assertEquals("0127", ((TextView) form.findViewById(R.id.tv_number)).getText().toString());
		assertEquals("荔城街道", ((TextView) form.findViewById(R.id.tv_towns)).getText().toString());

		Intent effect = featureLink(map, MapFeatureCaller.feature(), R.id.tv_effect);
		assertEquals(EffectActivity.class.getName(), effect.getComponent().getClassName());
		// After the effect link is followed, exactly one effect record exists for user 1.
		assertEquals(1, LitePal.where("userId = ?", "1").find(EffectEntity.class).size());
	}

	/**
	 * The plot arrives as a JSON string extra; plot number 12 comes back as the string "12" in the
	 * posted confirmation and in the photo's file name.
	 */
	static Intent plotToConfirm() {
		return new Intent(RuntimeEnvironment.getApplication(), PatrolConfirmActivity.class).putExtra("patrol_confirm",
				"{\"plotNumber\":12,\"forestSpecies\":\"乔木林\",\"dominantSpecies\":\"马尾松\",\"plotArea\":0.0667,"
						+ "\"address\":\"增城区荔城街道\",\"areaCode\":\"440118\",\"lng\":113.815,\"lat\":23.29}");
	}

	@Test
	public void aPlotConfirmationNeedsAPhotoWhichGoesUpBeforeTheConfirmationIsPosted() throws Exception {
		PatrolConfirmActivity screen = open(Robolectric.buildActivity(PatrolConfirmActivity.class, plotToConfirm()).setup()).get();
		assertEquals("马尾松", ((TextView) screen.findViewById(R.id.tv_dominant_species)).getText().toString());
		screen.findViewById(R.id.tv_confirm).performClick();
		// Confirming without a photo only shows a toast and posts nothing.
		waitForToast("请添加取证照片！");

		screen.findViewById(R.id.tv_photo).performClick();
		takePhoto(screen);
		screen.findViewById(R.id.tv_confirm).performClick();
		waitForToast("提交成功");
		assertTrue(screen.isFinishing());
		JSONObject sent = server.received("/api/design/patrolconfirm").get(0);
		assertEquals("ranger1", sent.getString("login_name"));
		assertEquals("12", sent.getString("plotNumber"));
		String url = sent.getString("imgUrl");
		// The photo is uploaded before the confirmation, which carries its URL with the plot
		// number in the file name.
		assertTrue(url, url.startsWith(RuntimeEnvironment.getApplication().getString(R.string.qiniu_url) + "patrolConfirmEntity/样地编号12_"));
		// Spaces are replaced with %20 and the URI is made ASCII so non-ASCII characters in the
		// name are percent-encoded; a non-empty download proves the photo was stored.
		assertTrue(IOUtils.toByteArray(new URL(new URI(url.replace(" ", "%20")).toASCIIString())).length > 0);
		List<PatrolConfirmEntity> kept = LitePal.where("plotNumber = ?", "12").find(PatrolConfirmEntity.class);
		assertEquals(1, kept.size());
		assertTrue(kept.get(0).isUpload());
	}

	@Test
	public void aPlotConfirmationWhosePhotoCantGoUpClosesItsProgressAndSaysTheRecordIsKept() throws Exception {
		PatrolConfirmActivity screen = open(Robolectric.buildActivity(PatrolConfirmActivity.class, plotToConfirm()).setup()).get();
		screen.findViewById(R.id.tv_photo).performClick();
		takePhoto(screen);
		// the photo is gone from storage before it is sent, so its upload ends without an OK
		for (Object photo : (List<?>) FieldUtils.readField(screen, "photoList", true)) {
			new File((String) photo).delete();
		}
		screen.findViewById(R.id.tv_confirm).performClick();
		waitForToast("文件上传失败，已保存本地");
		// After the failed upload the progress dialog is no longer showing, and the toast says the
		// record was kept locally.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
	}

	/** The feature dialog on the map, one of its links clicked: the screen that link opens. */
	static Intent featureLink(Activity map, FeatureEntity feature, int link) throws Exception {
		TableDialog dialog = MapFeatureCaller.show(map, feature);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getView().findViewById(link).performClick();
		// A one-element array holds the result, because the lambda cannot assign a local variable;
		// each poll stores the intent it reads there.
		Intent[] next = new Intent[1];
		Waits.until(() -> (next[0] = shadowOf(map).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Polls until the newest toast has exactly this text, so an earlier toast with other text does
	 * not satisfy it.
	 */
	static void waitForToast(String text) throws Exception {
		Waits.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
