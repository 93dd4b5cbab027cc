/*
 * Drives the contacts and aid-contact screens under Robolectric and checks what they show, store
 * and start. The phone-book test works through the add dialog and the delete confirmation. The aid
 * tests call each page's registered JavaScript objects directly through call, doing what the
 * page's script would, and pass results back by hand with receiveResult. The SOS test seeds one
 * aid contact of each type 1, 2 and 3, then follows the text message and the two calls that
 * result. The helpers find, call, assertPageCalls and add are shared by all of these steps.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.AidListActivity;
import com.lorvavo.mobile.gm.action.ContactsActivity;
import com.lorvavo.mobile.gm.action.EditAidActivity;
import com.lorvavo.mobile.gm.web.JsInvoker;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.service.AidInfoService;
import com.lorvavo.mobile.gm.service.ContactsService;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

	@Test
	public void thePhoneBookAddsListsAndDeletesAndRefusesEmptyFields() {
		// setup() takes the activity through create, start and resume, so its views exist and the
		// list has an adapter before the first count.
		ContactsActivity book = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = book.findViewById(R.id.list_man);
		assertEquals(0, list.getAdapter().getCount());

		// Each bad entry leaves exactly one field empty, so each toast shows that the field is
		// checked on its own.
		add(book, "", "13900000009");
		assertEquals("姓名不可为空", ShadowToast.getTextOfLatestToast());
		add(book, "王护林", "");
		assertEquals("电话不可为空", ShadowToast.getTextOfLatestToast());
		add(book, "王护林", "13900000009");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		list = book.findViewById(R.id.list_man);
		assertEquals(1, list.getAdapter().getCount());
		// getView(0, null, list) builds row 0 straight from the adapter, so the bound name and
		// phone can be read without the ListView having laid out any children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("王护林", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("13900000009", ((TextView) row.findViewById(R.id.tv_phone)).getText().toString());

		// Deleting asks for confirmation first; only the dialog's positive button actually removes
		// the row.
		row.findViewById(R.id.tv_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, so the toast and the
		// refreshed count are in place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		// A fresh ContactsService reads the store itself, so this checks the database and not only
		// the adapter.
		assertEquals(0, new ContactsService(book).loadAll().size());
	}

	@Test
	public void theAidPagesListAddEditAndDeleteThroughTheBridge() throws Exception {
		AidListActivity list = Robolectric.buildActivity(AidListActivity.class).setup().get();
		WebView listPage = list.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/listaid.html", shadowOf(listPage).getLastLoadedUrl());
		// For each name this checks two things: the object is registered on the WebView, and the
		// page's HTML contains "name.execute(". A rename on either the Java side or the page side
		// makes it fail.
		assertPageCalls(list, "www/listaid.html", listPage, "loadAid", "delaid", "editaid", "addaid", "sos", "prompt");
		assertEquals("[]", call(listPage, "loadAid", null));

		// add: the header's button opens the edit page
		list.findViewById(R.id.addbtn).performClick();
		// The same intent builds the edit screen here and is handed back in receiveResult further
		// down, as the system would pair a result with its request.
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		EditAidActivity edit = Robolectric.buildActivity(EditAidActivity.class, add).setup().get();
		WebView editPage = edit.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/editaid.html", shadowOf(editPage).getLastLoadedUrl());
		assertPageCalls(edit, "www/editaid.html", editPage, "getAid", "saveAid", "prompt");
		// A new entry's edit page has no contact in its intent, so getAid returns null.
		assertNull(call(editPage, "getAid", null));
		// Both flags are true, and the stored type read back below is 1.
		assertEquals("success", call(editPage, "saveAid", "{\"name\":\"王护林\",\"tel\":\"13900000009\",\"enableTel\":true,\"enableSms\":true}"));
		// A successful saveAid finishes the edit screen.
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(add, 0, null);
		JSONArray aids = new JSONArray(call(listPage, "loadAid", null));
		assertEquals(1, aids.length());
		assertEquals(1, aids.getJSONObject(0).getInt("type"));
		// The id goes back into the bridge as a string, because editaid and delaid take one string
		// argument.
		String id = String.valueOf(aids.getJSONObject(0).getInt("id"));

		// edit: the row opens the edit page with the contact; SMS only
		call(listPage, "editaid", id);
		// editaid starts the edit screen for a result, with the chosen contact in its intent;
		// getAid then returns that contact as JSON.
		Intent change = shadowOf(list).getNextStartedActivityForResult().intent;
		edit = Robolectric.buildActivity(EditAidActivity.class, change).setup().get();
		editPage = edit.findViewById(R.id.webView);
		assertEquals("王护林", new JSONObject(call(editPage, "getAid", null)).getString("name"));
		// Including the id makes this save update the existing contact, so the list still holds
		// one entry. With enableTel false and enableSms true, the type becomes 2.
		assertEquals("success", call(editPage, "saveAid", "{\"id\":" + id + ",\"name\":\"王护林\",\"tel\":\"13900000010\",\"enableTel\":false,\"enableSms\":true}"));
		aids = new JSONArray(call(listPage, "loadAid", null));
		assertEquals(1, aids.length());
		assertEquals(2, aids.getJSONObject(0).getInt("type"));
		assertEquals("13900000010", aids.getJSONObject(0).getString("tel"));

		// delaid removes the contact by id, and the next loadAid returns an empty array.
		assertEquals("success", call(listPage, "delaid", id));
		assertEquals("[]", call(listPage, "loadAid", null));
	}

	@Test
	public void sosTextsAndCallsTheEnabledAidContactsWithThePosition() throws Exception {
		// the map screen runs with a fix
		PatrolTest patrol = new PatrolTest();
		// The main screen is opened and given a position fix first. The SMS checked below must
		// contain both of these coordinates.
		patrol.openMainScreen();
		try {
			patrol.fix(113.8316, 23.2879);
			sosTextsAndCalls();
		} finally {
			// The finally block stops the services even when an assertion inside fails.
			patrol.stopServices();
		}
	}

	private void sosTextsAndCalls() throws Exception {
		AidListActivity list = Robolectric.buildActivity(AidListActivity.class).setup().get();
		AidInfoService aids = new AidInfoService(list);
		// The contacts are saved in the order types 1, 2, 3. The calls below go to type 3 first,
		// then type 1, and never to type 2.
		aids.save(aid("王护林", "13900000001", 1));
		aids.save(aid("李短信", "13900000002", 2));
		aids.save(aid("赵电话", "13900000003", 3));
		// sos takes no argument. The idle afterwards lets the pick dialog show.
		call(list.findViewById(R.id.webView), "sos", null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// The predicate accepts any ListView, so find returns the first ListView in the dialog's
		// window, searching depth first.
		ListView rows = find(pick.getWindow().getDecorView(), ListView.class, any -> true);
		// Three contacts were saved, but the pick dialog lists only two rows.
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Every listed row's checkbox is ticked before confirming.
			rows.getChildAt(i).findViewById(R.id.aidCheckbox).performClick();
		}
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the last sent text is checked, and it must contain both coordinates of the fix.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertTrue(sms.getText(), sms.getText().contains("113.8316") && sms.getText().contains("23.2879"));
		assertTrue(ShadowToast.shownToastCount() >= 2);

		Intent first = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, first.getAction());
		assertEquals("tel:13900000003", first.getDataString()); // newest first
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) list.getSystemService(Context.TELEPHONY_SERVICE));
		// Going OFFHOOK and then IDLE ends the first call. The confirm button on the dialog that
		// follows starts the next call.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		assertEquals("tel:13900000001", shadowOf(list).getNextStartedActivity().getDataString());
	}

	/**
	 * The AidInfo has no id set, so each save adds a new contact.
	 */
	private static AidInfo aid(String name, String tel, int type) {
		AidInfo aid = new AidInfo();
		aid.setName(name);
		aid.setTel(tel);
		aid.setType(type);
		return aid;
	}

	/** The first view of the type under view, depth first, that which accepts. */
	static <T extends View> T find(View view, Class<T> type, Predicate<T> which) {
		// The view is tested before its children, so the outermost match wins. Non-groups end the
		// search at themselves, and the method returns null when nothing matches.
		if (type.isInstance(view) && which.test(type.cast(view))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** What the page's script does: calls a registered JS object's execute. */
	private static String call(WebView page, String object, String arg) {
		// getJavascriptInterface returns the object registered under that name, cast here to the
		// bridge type.
		JsInvoker invoker = (JsInvoker) shadowOf(page).getJavascriptInterface(object);
		// A null arg selects execute() with no arguments; any other value goes to execute(arg).
		return arg == null ? invoker.execute() : invoker.execute(arg);
	}

	private static void assertPageCalls(Activity screen, String asset, WebView page, String... objects) throws Exception {
		String html;
		// try-with-resources closes the asset stream, and the bytes are decoded as UTF-8 before
		// searching for the calls.
		try (InputStream in = screen.getAssets().open(asset)) {
			html = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		}
		for (String object : objects) {
			// The object name is the failure message, so a failing check names the missing object.
			assertNotNull(object, shadowOf(page).getJavascriptInterface(object));
			assertTrue(object, html.contains(object + ".execute("));
		}
	}

	private static void add(ContactsActivity book, String name, String phone) {
		// The header button opens the add dialog, and the latest dialog is that one. Its fields
		// are filled and it is confirmed in one step.
		book.findViewById(R.id.btn_headrbtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getWindow().findViewById(R.id.name)).setText(name);
		((EditText) dialog.getWindow().findViewById(R.id.phone_number)).setText(phone);
		dialog.getWindow().findViewById(R.id.bt_btn_confirm).performClick();
	}
}
