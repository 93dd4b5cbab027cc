/*
 * Checks event storage through EventService: save, findById, the count of unsynced events, and
 * removeSynced removing only events flagged as synced. It also checks that the push receiver's
 * storeMessage writes a PushMessage only once a login user is stored in preferences.
 */
package com.lorvavo.mobile.gm;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.receiver.AliYunPushReceiver;
import com.lorvavo.mobile.gm.service.EventService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataLayerTest extends AppTest {

	@Test
	public void eventIsSavedAndFoundAgainThroughEventService() {
		EventService service = new EventService(RuntimeEnvironment.getApplication());
		Event event = new Event();
		event.setType(1);
		event.setContent("林下堆放杂物");
		event.setCreatetime(System.currentTimeMillis());
		service.save(event);

		Event found = service.findById(event.getId());
		assertEquals("林下堆放杂物", found.getContent());
		// The first event leaves its sync flag unset, so it alone counts as not synced.
		assertEquals(1, (int) service.countNotSync());

		Event synced = new Event();
		synced.setSyncFlag(1);
		service.save(synced);
		// Only the event whose flag was set to 1 is removed. The unsynced event is still found
		// afterwards.
		assertEquals(1, service.removeSynced());
		assertNull(service.findById(synced.getId()));
		assertEquals("林下堆放杂物", service.findById(event.getId()).getContent());
	}

	@Test
	public void pushMessageIsStoredOnlyForALoggedInUser() throws Exception {
		JSONObject data = new JSONObject("{\"title\":\"巡护通知\",\"type\":\"1\",\"content\":\"明早八点集合\",\"body\":\"\"}");
		AliYunPushReceiver receiver = new AliYunPushReceiver();
		Dao<PushMessage, Integer> dao = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDao(PushMessage.class);

		receiver.storeMessage(data, RuntimeEnvironment.getApplication());
		// No login user is stored yet, so storeMessage writes nothing.
		assertEquals(0, dao.queryForAll().size());

		AppPrefs.putSharedObject(RuntimeEnvironment.getApplication(), "loginUser",
				new LoginUser(JSON.parseObject("{\"id\":7,\"login_name\":\"ranger1\",\"dept_id\":101}")));
		receiver.storeMessage(data, RuntimeEnvironment.getApplication());
		// Rows are queried by isRead false, so the message must be stored as unread.
		List<PushMessage> stored = dao.queryForEq("isRead", false);
		assertEquals(1, stored.size());
		assertEquals("明早八点集合", stored.get(0).getContent());
		// The stored row's id equals 7, the id of the LoginUser put into preferences.
		assertEquals(7, stored.get(0).getId());
	}
}
