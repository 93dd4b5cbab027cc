package com.lorvavo.mobile.gm;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.ContactsActivity;
import com.lorvavo.mobile.gm.service.ContactsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

	@Test
	public void thePhoneBookAddsListsAndDeletesAndRefusesEmptyFields() {
		ContactsActivity book = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = book.findViewById(R.id.list_man);
		assertEquals(0, list.getAdapter().getCount());

		add(book, "", "13900000009");
		assertEquals("姓名不可为空", ShadowToast.getTextOfLatestToast());
		add(book, "王护林", "");
		assertEquals("电话不可为空", ShadowToast.getTextOfLatestToast());
		add(book, "王护林", "13900000009");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		list = book.findViewById(R.id.list_man);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("王护林", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("13900000009", ((TextView) row.findViewById(R.id.tv_phone)).getText().toString());

		row.findViewById(R.id.tv_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new ContactsService(book).loadAll().size());
	}

	private static void add(ContactsActivity book, String name, String phone) {
		book.findViewById(R.id.btn_headrbtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getWindow().findViewById(R.id.name)).setText(name);
		((EditText) dialog.getWindow().findViewById(R.id.phone_number)).setText(phone);
		dialog.getWindow().findViewById(R.id.bt_btn_confirm).performClick();
	}
}
