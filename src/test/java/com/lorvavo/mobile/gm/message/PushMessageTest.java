/*
 * Shared helpers for the other message tests, plus one test of the push receiver itself. logIn,
 * loggedInWithSound and freshSpeech put the app in a known state: user 1 logged in, the static
 * speech singletons cleared by reflection, and every media source reported as 800 ms long. push
 * sends an explicit broadcast to AliYunPushReceiver carrying the JSON as "content", then idles the
 * main looper so the receiver's work is done before the caller asserts. The test follows one push
 * through storage, unread counter, notification, local broadcasts, volume, lock screen and speech,
 * then checks which later pushes are kept.
 */
package com.lorvavo.mobile.gm.message;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.SpeechSynthesizer;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.message.activity.LockScreenMessageActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.receiver.AliYunPushReceiver;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push broadcast through the push stand-in reaches AliYunPushReceiver. */
public class PushMessageTest extends AppTest {

	static void logIn() {
		// User id 1, unit 440100 and department 101 are the values the other tests expect in
		// counters, requests and lists.
		logIn("{\"id\":1,\"login_name\":\"ranger1\",\"real_name\":\"张林\",\"unit_code\":\"440100\",\"dept_id\":101,\"dept_name\":\"从化区护林站\"}");
	}

	/** Where the message tests start: ranger1 logged in, a new speech queue, and the host's media player plays any sound for 0.8 s. */
	static void loggedInWithSound() throws ReflectiveOperationException {
		logIn();
		freshSpeech();
		// Each data source reports an 800 ms duration and no preparation delay, so sounds finish
		// within the test's idle time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
	}

	/** The speech queue and its synthesizer are static: a new device starts without them. */
	static void freshSpeech() throws ReflectiveOperationException {
		// Each class keeps its singleton in a static field named instance; a missing field throws
		// NoSuchFieldException to the caller.
		for (Class<?> c : new Class<?>[] {TtsUtils.class, SpeechSynthesizer.class}) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			// The target object is null because the field is static.
			instance.set(null, null);
		}
	}

	/** What the push channel delivers: a broadcast to the app's receiver carrying the JSON content. */
	static void push(String content) {
		Application app = RuntimeEnvironment.getApplication();
		// The explicit component delivers the broadcast to this receiver only; the receiver's base
		// class drops any broadcast without the "content" extra.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, AliYunPushReceiver.class))
				.putExtra("content", content));
		// Idling runs the receiver and the work it posts, so results are visible when push
		// returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aPushIsStoredCountedNotifiedBroadcastAndSpoken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loggedInWithSound();
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.lorvavo.mobile.gm.MESSAGE_ARRIVE");
		filter.addAction("com.lorvavo.mobile.manager.GROUP_ACTION");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		// Restricted input mode makes the keyguard report a locked screen, which leads the
		// receiver to open the lock-screen activity.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 3 so the later check shows the receiver raised it to the maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		push("{\"title\":\"巡护通知\",\"type\":\"999\",\"content\":\"明早八点集合\",\"body\":\"\"}");

		List<PushMessage> stored = new DatabaseHelper(app).getDao(PushMessage.class).queryForAll();
		assertEquals(1, stored.size());
		// The stored id is the logged-in user's id, 1.
		assertEquals(1, stored.get(0).getId());
		assertEquals("明早八点集合", stored.get(0).getContent());
		assertEquals(1, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("pushMessageCount_1", 0));
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(999);
		// The tap opens HomeActivity and carries the type as a string extra, which HomeActivity
		// uses to decide where to go.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("999", tap.getStringExtra("type"));
		// Both local broadcasts are sent, the group action before the arrival notice.
		assertEquals("[com.lorvavo.mobile.manager.GROUP_ACTION, com.lorvavo.mobile.gm.MESSAGE_ARRIVE]", heard.toString());

		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreenMessageActivity.class.getName(), lock.getComponent().getClassName());
		LockScreenMessageActivity screen = Robolectric.buildActivity(LockScreenMessageActivity.class, lock).setup().get();
		assertEquals("明早八点集合", ((TextView) screen.findViewById(R.id.tv_content)).getText().toString());

		// Speech starts after a delay, so one second of main-looper time passes before it is
		// checked.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("明早八点集合", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// a fire alarm is shown by its address and kind; an unknown type and a content without body are dropped
		push("{\"title\":\"火警\",\"type\":\"119\",\"content\":\"{\\\\\\\"address\\\\\\\":\\\\\\\"白云山\\\\\\\",\\\\\\\"remarks\\\\\\\":\\\\\\\"山火\\\\\\\",\\\\\\\"lat\\\\\\\":23.18,\\\\\\\"lng\\\\\\\":113.30}\",\"body\":\"\"}");
		// Type 3 is not kept, and a type 1 push without a body is dropped too.
		push("{\"title\":\"航线\",\"type\":\"3\",\"content\":\"x\",\"body\":\"\"}");
		push("{\"title\":\"通知\",\"type\":\"1\",\"content\":\"x\"}");
		stored = new DatabaseHelper(app).getDao(PushMessage.class).queryForAll();
		assertEquals(2, stored.size());
		assertEquals("位置：白云山\n类型：山火", stored.get(1).getContent());
		// Only stored pushes raise the counter: one notice plus the fire alarm gives 2.
		assertEquals(2, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("pushMessageCount_1", 0));
	}
}
