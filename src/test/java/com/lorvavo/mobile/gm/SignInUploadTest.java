/*
 * Stores one sign-in with isSync 0 and one already marked synced, broadcasts a connectivity
 * change, and polls the ORMLite table until no unsynced row is left. The server must then hold
 * exactly one signState request, carrying the first record's user, task and time.
 */
package com.lorvavo.mobile.gm;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.LocalSignInTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

/** Sign-in records not yet synced go to the server when the network comes back, and are marked synced. */
public class SignInUploadTest extends AppTest {

	@Test
	public void aNetworkChangeSendsTheUnsyncedSignInsAndMarksThemSynced() throws Exception {
		BackendServer server = startBackend();
		try {
			Application app = RuntimeEnvironment.getApplication();
			logIn();
			Dao<LocalSignInTask, Integer> signIns = new DatabaseHelper(app).getDao(LocalSignInTask.class);
			// The record that must be sent: the request is expected to carry task_id 2, uid 1 and
			// this sign time.
			signIns.create(new LocalSignInTask(2, 1, "2026-12-14 08:30:00", 1));
			LocalSignInTask sent = new LocalSignInTask(1, 1, "2026-12-13 09:00:00", 1);
			sent.setIsSync(1);
			signIns.create(sent);

			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Waits.until(() -> signIns.queryBuilder().where().eq("isSync", 0).countOf() == 0);

			List<JSONObject> received = server.received("/api/signin/signState");
			assertEquals(1, received.size());
			assertEquals(1, received.get(0).getIntValue("uid"));
			assertEquals(2, received.get(0).getIntValue("task_id"));
			assertEquals("2026-12-14 08:30:00", received.get(0).getString("sign_time"));
		} finally {
			// This test starts its own backend, so it is stopped in finally even when an assertion
			// fails.
			server.stop();
		}
	}
}
