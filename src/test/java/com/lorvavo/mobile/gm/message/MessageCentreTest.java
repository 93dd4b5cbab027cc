/*
 * MessageActivity is tested as reached from a notification, together with its list of stored push
 * messages. openFromNotification follows a tap through HomeActivity, which forwards to the centre,
 * and drag fakes a horizontal swipe on a view. pushCount reads the unread counter kept in the
 * "config" preferences under a key ending in the user id 1. Tests seed messages with
 * PushMessageTest.push or directly through the ORMLite DAO, then check the badge, read flags,
 * notifications and spoken text; the last one also listens to the app's local speak start and stop
 * broadcasts to record what is on screen as each utterance plays.
 */
package com.lorvavo.mobile.gm.message;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupWindow;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.BackendTest;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.message.activity.MessageActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message centre that a message notification opens, and its push list. */
public class MessageCentreTest extends BackendTest {
	/**
	 * The application of the current Robolectric run, used for preferences, notifications and the
	 * database.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Every test starts logged in as user 1, with cleared speech state and 800 ms media.
		PushMessageTest.loggedInWithSound();
	}

	/** Taps the notification of the given type: HomeActivity opens, and it opens the message centre. */
	private MessageActivity openFromNotification(int type) {
		// The notification id equals the message type, so the type selects which tap is replayed.
		Intent tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(type).contentIntent).getSavedIntent();
		// HomeActivity is created with the tap as its launch intent; it starts the centre, whose
		// intent is read back and used to build it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(MessageActivity.class, next).setup().get();
	}

	/**
	 * Four events move from (10,10) to (10+dx,10), halfway at 50 ms and released at 150 ms;
	 * coordinates are relative to v.
	 */
	private static void drag(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
	}

	/**
	 * The key ends in the logged-in user's id 1; 0 is returned when no count has been stored.
	 */
	private int pushCount() {
		return app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("pushMessageCount_1", 0);
	}

	@Test
	public void centreShowsTheBadgeAndDraggingItAwayReadsOnlyThisUsersMessages() throws Exception {
		Dao<PushMessage, Integer> dao = new DatabaseHelper(app).getDao(PushMessage.class);
		PushMessage otherUsers = new PushMessage(new JSONObject("{\"type\":\"1\",\"content\":\"别人的\"}"));
		// setId fills the owner column that is queried as "id" below, so this row belongs to user
		// 2 and must stay unread.
		otherUsers.setId(2);
		dao.create(otherUsers);
		// Both pushes belong to user 1, which raises that user's counter to 2.
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"1\",\"content\":\"一\",\"body\":\"\"}");
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"2\",\"content\":\"二\",\"body\":\"\"}");

		MessageActivity centre = openFromNotification(2);
		TextView badge = centre.findViewById(R.id.notice_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		assertEquals("重要通知", ((TextView) centre.findViewById(R.id.tv_title)).getText().toString());

		// The contacts tab moves the pager to page 1 and shows the search bar; the notice tab
		// hides it again.
		centre.findViewById(R.id.contact_list).performClick();
		assertEquals(1, ((android.support.v4.view.ViewPager) centre.findViewById(R.id.main_vp)).getCurrentItem());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.fl_search).getVisibility());
		centre.findViewById(R.id.important_notice).performClick();
		assertEquals(View.GONE, centre.findViewById(R.id.fl_search).getVisibility());

		drag(badge, 5); // dropped back: nothing changes
		assertEquals(2, pushCount());
		// A 400 px drag pulls the badge far enough to clear it, which marks user 1's messages read
		// and zeroes the counter.
		drag(badge, 400);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, pushCount());
		// No unread row of user 1 is left after the drag.
		assertEquals(0, dao.queryBuilder().where().eq("id", 1).and().eq("isRead", false).countOf());
		// The row is reloaded by its generated key, showing user 2's message stayed unread.
		assertFalse(dao.queryForId(otherUsers.getAutoId()).isRead());
	}

	@Test
	public void openingAMessageReadsItAndPlaySpeaksItAndANewOneReloadsTheList() throws Exception {
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"1\",\"content\":\"旧消息\",\"body\":\"\"}");
		PushMessageTest.push("{\"title\":\"巡护通知\",\"type\":\"999\",\"content\":\"明早八点集合\",\"body\":\"\"}");
		Dao<PushMessage, Integer> dao = new DatabaseHelper(app).getDao(PushMessage.class);
		// The older message is marked read directly and the counter set to 1, so only the second
		// push counts as unread.
		PushMessage old = dao.queryForAll().get(0);
		old.setRead(true);
		dao.update(old);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("pushMessageCount_1", 1).commit();

		MessageActivity centre = openFromNotification(999);
		ListView list = centre.findViewById(R.id.lv_push_message);
		// Rows are listed newest first, so the second push is at position 0.
		shadowOf(list).populateItems();
		assertEquals("明早八点集合", ((PushMessage) list.getItemAtPosition(0)).getContent());
		assertEquals("旧消息", ((PushMessage) list.getItemAtPosition(1)).getContent());

		// Opening a row marks it read, zeroes the counter, hides the badge as INVISIBLE, cancels
		// the matching notification and shows the message in a dialog.
		shadowOf(list).performItemClick(0);
		assertTrue(dao.queryForAll().get(1).isRead());
		assertEquals(0, pushCount());
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.notice_num).getVisibility());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(999));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The dialog text ends with a newline and the message content.
		assertTrue(((TextView) shown.findViewById(R.id.content)).getText().toString().endsWith("\n明早八点集合"));
		shown.dismiss();

		// Speech is started asynchronously, so the test polls until the engine reports the older
		// message as spoken.
		list.getChildAt(1).findViewById(R.id.iv_play).performClick();
		Waits.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& "旧消息".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));

		// A push arriving while the centre is open reloads its list, now three rows with the new
		// one on top.
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"2\",\"content\":\"新消息\",\"body\":\"\"}");
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		assertEquals("新消息", ((PushMessage) list.getItemAtPosition(0)).getContent());
	}

	@Test
	public void playedMessagesAreSpokenOneAfterAnotherWhileTheRobotShowsAndTappingItStops() throws Exception {
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"1\",\"content\":\"第一条\",\"body\":\"\"}");
		PushMessageTest.push("{\"title\":\"通知\",\"type\":\"2\",\"content\":\"第二条\",\"body\":\"\"}");
		// Both arrivals are spoken on receipt; two seconds of idle time lets that finish before
		// the centre opens.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the arrivals are spoken
		MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().visible().get();
		List<String> heard = new ArrayList<>();
		IntentFilter speech = new IntentFilter("com.lorvavo.mobile.gm.SPEAK_START");
		speech.addAction("com.lorvavo.mobile.gm.SPEAK_STOP");
		// Registered after the centre exists so the receiver can read its views at each start and
		// stop.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// what the user sees as each utterance starts and stops
				PopupWindow popup = shadowOf(app).getLatestPopupWindow();
				// Records the action's last segment, then " robot" if the robot icon is visible
				// and the popup text if a popup is showing.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (centre.findViewById(R.id.iv_robot).getVisibility() == View.VISIBLE ? " robot" : "")
						+ (popup != null && popup.isShowing() ? " " + ((TextView) popup.getContentView()
						.findViewById(R.id.tv_content)).getText() : ""));
			}
		}, speech);
		ListView list = centre.findViewById(R.id.lv_push_message);
		View robot = centre.findViewById(R.id.iv_robot);
		shadowOf(list).populateItems();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).clearLastSpokenText();
		// Spoken text from the arrivals is already in the list; before marks where this test's
		// speech begins.
		int before = shadowOf(tts).getSpokenTextList().size();

		// newest first: 第二条, then 第一条
		list.getChildAt(1).findViewById(R.id.iv_play).performClick();
		list.getChildAt(0).findViewById(R.id.iv_play).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertEquals("[第一条, 第二条]", spoken.subList(before, spoken.size()).toString());
		// the popup under the robot shows the message being spoken
		assertEquals("[SPEAK_START robot 第一条, SPEAK_STOP, SPEAK_START robot 第二条, SPEAK_STOP]", heard.toString());
		// The robot is hidden again once the queue is empty.
		assertEquals(View.INVISIBLE, robot.getVisibility());

		// queued, then the robot is tapped: nothing more is spoken
		list.getChildAt(0).findViewById(R.id.iv_play).performClick();
		// Tapping the robot stops speech and drops the queued item, so the count stays at two.
		robot.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, shadowOf(tts).getSpokenTextList().size() - before);
	}
}
