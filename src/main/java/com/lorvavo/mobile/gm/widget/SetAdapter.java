/*
 * Lists options as radio buttons in a dialog and stores the chosen position as the int preference
 * "route_photoquality". The stored value is (position + 1) * 100, and the constructor reverses
 * that to find which row starts checked. A click saves the choice, updates the check marks and
 * dismisses the dialog.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.SetActivity;

import java.util.ArrayList;

public class SetAdapter extends BaseAdapter {

	private RadioButton lastRadio;
	private LayoutInflater inflater = null;
	// 数据集合
	private ArrayList<String> data;

	private int selectedIndex = 0;

	private SetActivity context;

	private AlertDialog currentDialog;

	public SetAdapter(SetActivity context, ArrayList<String> data,
			AlertDialog currentDialog) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.currentDialog = currentDialog;
		int q = AppPrefs.getSharedInt(context, "route_photoquality", 100);
		// This reverses the stored encoding: the default 100 gives index 0, and 300 gives index 2.
		// A stored value below 100 gives -1 or less, which matches no row.
		this.selectedIndex = (q / 100) - 1;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.radioitem, null);
			viewHolder = new ViewHolder();

			viewHolder.itemRadio = ((RadioButton) convertView
					.findViewById(R.id.itemradio));
			convertView.setTag(viewHolder);
		}
		if (data != null) {
			// The button is cleared first because a recycled view keeps the checked state of the
			// row it showed before.
			viewHolder.itemRadio.setChecked(false);
			if (position == selectedIndex) {
				viewHolder.itemRadio.setChecked(true);
			}

			viewHolder.itemRadio.setText(data.get(position).toString());
			viewHolder.itemRadio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Position 2 is saved as 300, which the constructor reads back as index 2 the
					// next time the adapter is built.
					AppPrefs.putSharedInt(context, "route_photoquality", (position+1)*100);

					if (lastRadio != null) {
						lastRadio.setChecked(false);
					}
					RadioButton v1 = ((RadioButton) v);
					v1.setChecked(true);

					lastRadio = v1;

					currentDialog.dismiss();
				}
			});
		}
		return convertView;
	}

	public class ViewHolder {
		private RadioButton itemRadio;
	}
}
