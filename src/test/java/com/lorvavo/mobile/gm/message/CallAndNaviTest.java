package com.lorvavo.mobile.gm.message;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H9, H10: a call request and a fire alarm pushed to the open map screen. */
public class CallAndNaviTest extends AppTest {
	private BackendServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = startBackend();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
		PushMessageTest.logIn();
		PushMessageTest.freshSpeech();
	}

	@After
	public void stop() {
		server.stop();
	}

	private Intent notificationTap(int type) {
		return shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(type).contentIntent).getSavedIntent();
	}

	@Test
	public void aVoiceCallRequestOnTheOpenScreenJoinsWithTheServersSignAndHangsUp() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		PushMessageTest.push("{\"title\":\"语音通话\",\"type\":\"678\",\"content\":\"李森邀请您语音通话\","
				+ "\"body\":\"{\\\"roomId\\\":3052,\\\"trtcType\\\":2,\\\"userUid\\\":\\\"protal2\\\"}\"}");
		home.newIntent(notificationTap(678));

		Waits.until(() -> server.received("/api/protal/app/getUserSign").size() == 1);
		JSONObject asked = server.received("/api/protal/app/getUserSign").get(0);
		assertEquals(2, asked.getIntValue("reqType"));
		assertEquals(2, asked.getIntValue("trtcType"));
		assertEquals("440100", asked.getString("unitCode"));
		Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog call = ShadowDialog.getLatestDialog();
		String shown = ((TextView) call.findViewById(R.id.content)).getText().toString();
		assertTrue(shown, shown.startsWith("张林，您已加入语音通话\n房间号：3052\n通话时长："));

		call.findViewById(R.id.btn_cancel).performClick();
		assertFalse(call.isShowing());
		assertEquals("语音通话已结束", ShadowToast.getTextOfLatestToast());
	}
}
