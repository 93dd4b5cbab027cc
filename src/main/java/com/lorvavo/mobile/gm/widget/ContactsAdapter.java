/*
 * Shows contacts in a list and handles the actions on each row. The adapter keeps its own list,
 * copied from the collection it was given. notifyDataSetChanged copies that list again before
 * redrawing, so changes to the collection show up after the call. A row click opens an edit dialog
 * that saves through service, and the delete button asks for confirmation before calling
 * activity.removeContact.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.ContactsActivity;
import com.lorvavo.mobile.gm.domain.Contacts;
import com.lorvavo.mobile.gm.service.ContactsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 联系人列表
 * Each row shows a contact's name and phone. Tapping the row edits it, the phone icon opens the
 * dialer and "删除" removes it through the activity after a confirmation. The rows follow the
 * activity's collection, which removeContact changes.
 */
public class ContactsAdapter extends BaseAdapter {

	private ContactsActivity activity;
	private ContactsService service;
	/**
	 * The collection passed in; items is the copy made by refresh, and it is what the rows read,
	 * so positions refer to items.
	 */
	private Collection<Contacts> contacts;
	private List<Contacts> items = new ArrayList<Contacts>();
	private LayoutInflater inflater;

	public ContactsAdapter(ContactsActivity activity, ContactsService service,
			Collection<Contacts> contacts) {
		this.activity = activity;
		this.service = service;
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(activity);
		refresh();
	}

	/**
	 * Empties items first so repeated refreshes don't duplicate rows; a null collection gives an
	 * empty list.
	 */
	private void refresh() {
		items.clear();
		if (contacts != null) {
			items.addAll(contacts);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		refresh();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes when rows before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the tag, which saves the findViewById lookups.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.contacts_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.call = (ImageView) convertView.findViewById(R.id.iv_call);
			holder.delete = (TextView) convertView.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		}
		final Contacts contact = items.get(position);
		holder.name.setText(contact.getName());
		holder.phone.setText(contact.getPhone());
		// Listeners are set again on every bind because a recycled row may still carry those of
		// another contact.
		holder.call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(contact.getPhone())) {
					activity.prompt("电话为空");
					return;
				}
				// ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getPhone()));
				activity.startActivity(intent);
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(contact);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(contact);
			}
		});
		return convertView;
	}

	private void confirmDelete(final Contacts contact) {
		new AlertDialog.Builder(activity)
				.setTitle("删除联系人")
				.setMessage("确定删除联系人" + contact.getName() + "？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.removeContact(contact);
						// The refresh comes after removeContact, so the rows are rebuilt from the
						// collection as it stands afterwards.
						notifyDataSetChanged();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * 修改联系人：与新增使用同一个对话框，保存后刷新列表
	 */
	private void edit(final Contacts contact) {
		// The custom layout is set on the window only after show(), and the lookups below rely on
		// it being in place.
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText fields in the dialog bring up the soft
		// keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(R.layout.add_man_details);
		((TextView) window.findViewById(R.id.title)).setText("修改联系人");
		final EditText name = (EditText) window.findViewById(R.id.name);
		final EditText phone = (EditText) window.findViewById(R.id.phone_number);
		name.setText(contact.getName());
		phone.setText(contact.getPhone());
		window.findViewById(R.id.bt_btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only zero-length fields are refused, and the dialog stays open so the user can
				// correct them.
				if (TextUtils.isEmpty(name.getText().toString())) {
					activity.prompt("姓名不可为空");
					return;
				}
				if (TextUtils.isEmpty(phone.getText().toString())) {
					activity.prompt("电话不可为空");
					return;
				}
				// The contact object itself is changed, and items holds that same instance, so the
				// row shows the new values after notifyDataSetChanged.
				contact.setName(name.getText().toString());
				contact.setPhone(phone.getText().toString());
				service.save(contact);
				activity.prompt("保存成功");
				alertDialog.dismiss();
				notifyDataSetChanged();
			}
		});
		window.findViewById(R.id.bt_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	static class ViewHolder {
		TextView name;
		TextView phone;
		ImageView call;
		TextView delete;
	}
}
