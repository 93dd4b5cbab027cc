/*
 * Shows saved Contacts in the list_man ListView and lets the user add one through a dialog. After
 * each save the list is rebuilt from ContactsService. removeContact deletes a contact from the
 * in-memory collection and from the service. The header back button finishes the activity, and the
 * right button, labelled 新增, opens the add dialog.
 */
package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Contacts;
import com.lorvavo.mobile.gm.service.ContactsService;
import com.lorvavo.mobile.gm.widget.ContactsAdapter;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.Collection;

/**
 * 联系人
 * 
 * */
public class ContactsActivity extends LeafActivity {

	private ListView listView;
	private Contacts contact;
	private ContactsService service;
	private ContactsAdapter adapter;
	/**
	 * This is the collection the adapter displays; initListView replaces it with a fresh loadAll
	 * result each time it runs.
	 */
	private Collection<Contacts> contactses;

	/**
	 * These are the fields of the add dialog that is currently open; init rebinds them each time
	 * the dialog is shown.
	 */
	private EditText name;
	private EditText phone;

	private Button bt_btn_cancel;
	private Button bt_btn_confirm;
	private TextView toptitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = new ContactsService(this);
		contactses = service.loadAll();
		initListView();
		initEventListener();
	}

	public void initEventListener() {
		((ImgBtn) findViewById(R.id.btn_headbtn)).setVisibility(View.VISIBLE);
		((ImgBtn) findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((Button) findViewById(R.id.btn_headrbtn)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_headrbtn)).setText("新增");
		((Button) findViewById(R.id.btn_headrbtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The dialog is shown before its content is set, so the custom
						// add_man_details layout set afterwards replaces the default AlertDialog
						// content.
						final AlertDialog alertDialog = new AlertDialog.Builder(
								ContactsActivity.this).create();
						alertDialog.show();
						final Window window = alertDialog.getWindow();
						// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditTexts in the custom layout
						// bring up the soft keyboard.
						window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						window.setContentView(R.layout.add_man_details);
						Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
								.getDefaultDisplay();
						WindowManager.LayoutParams attributes = window
								.getAttributes();
						// The size is a fraction of the display. On a 1080 by 1920 display the
						// window becomes 918 by 768 pixels.
						attributes.width = (int) (display.getWidth() * 0.85);
						attributes.height = (int) (display.getHeight() * 0.4);
						window.setAttributes(attributes);

						init(window);

						window.findViewById(R.id.bt_btn_confirm)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The dialog is dismissed after saveAddItem returns,
										// whether or not the input passed validation.
										saveAddItem();
										alertDialog.dismiss();
									}
								});
						window.findViewById(R.id.bt_btn_cancel)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										alertDialog.dismiss();
									}
								});
					}
				});
	}

	public void init(Window window) {

		name = (EditText) window.findViewById(R.id.name);
		phone = (EditText) window.findViewById(R.id.phone_number);
		bt_btn_confirm = (Button) window.findViewById(R.id.bt_btn_confirm);
		bt_btn_cancel = (Button) window.findViewById(R.id.bt_btn_cancel);
		toptitle = (TextView) window.findViewById(R.id.title);
		toptitle.setText("添加联系人");

	}

	/**
	 * Name is checked before phone, so if both are empty only the name message shows.
	 * TextUtils.isEmpty checks only length, so whitespace counts as input.
	 */
	private void saveAddItem() {
		if (TextUtils.isEmpty(name.getText().toString())) {
			prompt("姓名不可为空");
			return;
		} else if (TextUtils.isEmpty(phone.getText().toString())) {
			prompt("电话不可为空");
			return;
		} else {
			contact = new Contacts();
			contact.setName(name.getText().toString());
			contact.setPhone(phone.getText().toString());
			executeSave();
		}

	}

	/**
	 * A new ContactsService replaces the field before the save. The added contact is then
	 * superseded by initListView, which reloads the whole collection from the service.
	 */
	public void executeSave() {
		service = new ContactsService(this);
		service.save(contact);
		prompt("保存成功");
		contactses.add(contact);
		initListView();
	}

	public void initListView() {
		contactses = service.loadAll();
		listView = (ListView) findViewById(R.id.list_man);
		adapter = new ContactsAdapter(this, service, contactses);
		listView.setAdapter(adapter);
	}

	/**
	 * Both the listed items and the argument need non-null ids for the equals match. The loop
	 * breaks right after removing, which avoids ConcurrentModificationException. The service
	 * delete runs even if no listed item matched.
	 */
	public void removeContact(Contacts contact) {
		for (Contacts item : contactses) {
			if (item.getId().equals(contact.getId())) {
				contactses.remove(item);
				break;
			}
		}
		service.remove(contact);
		prompt("删除成功");
	}

	@Override
	protected String getHeadTitle() {
		return "联系人";
	}

	@Override
	protected int getLayOut() {
		return R.layout.man_details;
	}
}
