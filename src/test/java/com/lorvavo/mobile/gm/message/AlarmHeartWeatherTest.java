/*
 * Drives three behaviours against the backend for a user logged in with sound before each test.
 * LiveHeartService's heartbeat is paced by advancing the main looper's clock a minute at a time,
 * and it must stop once the service is destroyed. The SOS alarm is run with a back camera that has
 * a flash, and the test checks the music volume, the torch, the alarm report and the volume
 * restored on close. Finally the weather request is sent for a city name. waitForServer polls the
 * backend with real sleeps and leaves the main looper alone.
 */
package com.lorvavo.mobile.gm.message;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.BackendTest;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.message.service.LiveHeartService;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;
import com.lorvavo.mobile.gm.message.utils.WeatherUtils;
import com.lorvavo.mobile.gm.util.AlarmUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heartbeat service, the SOS alarm and the weather request. */
public class AlarmHeartWeatherTest extends BackendTest {

	@Before
	public void start() throws Exception {
		PushMessageTest.loggedInWithSound();
	}

	/** Waits for the backend without running the main thread (the alarm's strobe keeps it busy). */
	private void waitForServer(String path, int count) throws InterruptedException {
		// At most 750 polls of 20 ms each, about 15 s, ending early once enough requests have
		// arrived.
		for (int i = 0; i < 750 && server.received(path).size() < count; i++) {
			Thread.sleep(20);
		}
		// An exact count, so extra requests fail as well as missing ones.
		assertEquals(count, server.received(path).size());
	}

	@Test
	public void heartbeatEveryMinuteSosAlarmAndTheCitysWeather() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the host starts the registered service: one heartbeat a minute until it is stopped
		ServiceController<LiveHeartService> heart = Robolectric.buildService(LiveHeartService.class).create().startCommand(0, 1);
		// Moving the clock forward one minute is what lets the first heartbeat fire.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		waitForServer("/heart", 1);
		assertEquals("ranger1", server.received("/heart").get(0).getString("phone"));
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		waitForServer("/heart", 2);
		heart.destroy();
		// Two more minutes after destroy must bring no new heartbeat; the sleep gives any late
		// request time to arrive.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertEquals(2, server.received("/heart").size());

		// SOS: the alarm at full volume, the back torch strobing, the position reported
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		CameraManager cameras = (CameraManager) screen.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		// Camera "0" faces back and has a flash, giving the alarm a torch to switch.
		shadowOf(cameras).addCamera("0", back);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is set first so that close() can be checked to restore it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		AlarmUtils alarm = new AlarmUtils();
		alarm.setActivity(screen);
		alarm.open(23.5495, 113.5880, "广州市从化区");
		assertTrue(alarm.isOpen());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the torch strobes from posted steps: on now, off 100 ms later, and the screen's thread is free between
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		waitForServer("/api/protal/user/userAlarm", 1);
		JSONObject sent = server.received("/api/protal/user/userAlarm").get(0);
		assertEquals(1, sent.getIntValue("userId"));
		assertEquals("23.5495", sent.getString("lat"));
		assertEquals("113.588", sent.getString("lng"));
		assertEquals("广州市从化区", sent.getString("address"));
		alarm.close();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Waits.until(() -> "上报报警信息成功".equals(ShadowToast.getTextOfLatestToast()));

		WeatherUtils.getInstance(app).execute(TtsUtils.getInstance(app), null, "从化区");
		waitForServer("/protal/weather/mobileLoadWeather", 1);
		assertEquals("从化区", server.received("/protal/weather/mobileLoadWeather").get(0).getString("city_name"));
	}
}
