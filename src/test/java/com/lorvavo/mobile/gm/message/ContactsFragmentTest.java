/*
 * The contacts page of MessageActivity and the search screen it opens are tested here. The pull
 * helper fakes a finger drag on the SwipeRefreshLayout and, because the refresh animation never
 * ends without a display, calls the layout's listener itself through reflection. The first test
 * pulls once on the contacts tab and once on the groups tab, comparing list rows with what the
 * ORMLite database holds afterwards. The second seeds users straight into the database, opens
 * SearchActivity through the intent the centre starts, and filters by typed text.
 */
package com.lorvavo.mobile.gm.message;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.BackendTest;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.lorvavo.mobile.gm.message.activity.MessageActivity;
import com.lorvavo.mobile.gm.message.activity.SearchActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.Group;
import com.lorvavo.mobile.gm.message.domain.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The message centre's contacts page: department contacts and groups, pulled from the server. */
public class ContactsFragmentTest extends BackendTest {
	/**
	 * The application of the current Robolectric run, used to open the database and catch started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Logs ranger 1 of department 101 in, whose department name the page header shows before
		// any refresh.
		PushMessageTest.loggedInWithSound();
	}

	/** A finger pulls the page down from its top and lets go. */
	private static void pull(SwipeRefreshLayout swipe) {
		// All events share this down time; their event times step forward 20 ms per move.
		long t = SystemClock.uptimeMillis();
		// The finger lands at the horizontal centre, 20 px below the top edge.
		float x = swipe.getWidth() / 2f;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		// Ten moves of 80 px carry the finger from y=20 to y=820, an 800 px drag meant to exceed
		// the distance that starts a refresh.
		for (int i = 1; i <= 10; i++) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
		}
		// The release point matches the last move, so no extra motion is added at lift-off.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 820, 0));
		// the spinner's move animation does not run without a display: hand on to the page's refresh
		// listener as the animation's end does
		if (swipe.isRefreshing()) {
			try {
				// mListener is a private field of the support SwipeRefreshLayout; if it cannot be
				// found or read, the test fails with an AssertionError wrapping the cause.
				Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
				listener.setAccessible(true);
				((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void pullingRefreshesTheDepartmentsContactsAndTheGroups() throws Exception {
		// visible() attaches the window so views get laid out and pull can read a real width.
		MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().visible().get();
		// This control switches the centre to its contacts page, which holds the swipe layout and
		// lists.
		centre.findViewById(R.id.chat).performClick();
		SwipeRefreshLayout swipe = centre.findViewById(R.id.swipe_refresh);
		ListView users = centre.findViewById(R.id.lv_users);
		assertEquals("从化区护林站", ((TextView) centre.findViewById(R.id.tv_name)).getText().toString());
		// Before any refresh the contacts list is hidden.
		assertEquals(View.GONE, users.getVisibility());

		pull(swipe);
		// Loading runs in the background, so the test waits for both the list to appear and the
		// spinner to stop.
		Waits.until(() -> users.getVisibility() == View.VISIBLE && !swipe.isRefreshing());
		// seed: rangers 1 and 2 are in department 101
		assertEquals(2, new DatabaseHelper(app).getDao(User.class).countOf());
		assertEquals(2, users.getAdapter().getCount());
		// populateItems creates the row views so getChildAt can return them.
		shadowOf(users).populateItems();
		assertEquals("李森", ((TextView) users.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		// The call icon of row 1 opens the dialler with that ranger's number; ACTION_DIAL shows
		// the number without placing the call.
		users.getChildAt(1).findViewById(R.id.iv_call).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());

		// the group tab: both seed groups have ranger 1
		centre.findViewById(R.id.tv_group_chat).performClick();
		ListView groups = centre.findViewById(R.id.lv_group_list);
		assertEquals(View.VISIBLE, centre.findViewById(R.id.ll_group_container).getVisibility());
		// The same swipe layout is reused on the group tab, where a pull reloads groups instead of
		// contacts.
		pull(swipe);
		Waits.until(() -> !swipe.isRefreshing());
		assertEquals(2, new DatabaseHelper(app).getDao(Group.class).countOf());
		assertEquals(2, groups.getAdapter().getCount());
		shadowOf(groups).populateItems();
		assertEquals("从化巡护组", ((TextView) groups.getChildAt(0).findViewById(R.id.tv_group_name)).getText().toString());
	}

	@Test
	public void theCentresSearchBarFindsStoredContactsByName() throws Exception {
		// Rows written through this helper are the ones the activities read, since both open the
		// same app database.
		Dao<User, Integer> dao = new DatabaseHelper(app).getDao(User.class);
		for (String name : new String[] {"张林", "李森", "林小森"}) {
			// The id is countOf() plus one, so the three named users get ids 1, 2 and 3 in order.
			dao.create(new User(JSON.parseObject("{\"id\":" + (dao.countOf() + 1) + ",\"real_name\":\"" + name
					+ "\",\"dept_id\":101,\"phone\":\"13800000001\"}")));
		}
		dao.create(new User(JSON.parseObject("{\"id\":4,\"dept_id\":101}"))); // no real name: never found
		// The centre is not made visible; it serves only to start the search screen.
		MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
		centre.findViewById(R.id.ll_search).performClick();
		// Tapping the search bar starts SearchActivity, and that intent is replayed to build it.
		Intent next = shadowOf(centre).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().visible().get();
		EditText field = search.findViewById(R.id.ac_et_search);
		ListView found = search.findViewById(R.id.lv_found_user);
		assertEquals(View.VISIBLE, search.findViewById(R.id.ll_found_user).getVisibility());

		// The text watcher filters as the text is set; this character matches users 2 and 3,
		// listed in id order, and not user 1 or the nameless user 4.
		field.setText("森");
		shadowOf(found).populateItems();
		assertEquals(2, found.getCount());
		assertEquals("李森", ((TextView) found.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("林小森", ((TextView) found.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		// A new filter replaces the old result: only user 1 matches.
		field.setText("张");
		assertEquals(1, found.getCount());

		// a tap on the clear icon at the field's end empties it and the list
		long t = SystemClock.uptimeMillis();
		// Five pixels in from the right edge at mid-height is where the clear icon sits.
		float x = field.getRight() - 5, y = field.getHeight() / 2f;
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("", field.getText().toString());
		// An empty field leaves the result list empty rather than listing every stored user.
		assertEquals(0, found.getCount());
	}
}
