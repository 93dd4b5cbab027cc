/*
 * Shows users as image-and-text buttons; a click opens UserActivity for that user. Rows are
 * recycled through a ViewHolder and reset before rebinding. notifyDataChange refills the list the
 * adapter was given, which the caller shares.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.UserActivity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.List;

public class UserAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private Context context;

	private List<LoginUser> users;

	public UserAdapter(Context context, List<LoginUser> users) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Resetting clears state left on the button by the previous user before new data is bound.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// 重置ViewHolder
			resetViewHolder(holder);
		} else {

			convertView = inflater.inflate(R.layout.useritem, null);
			holder = new ViewHolder();
			holder.imgTxtBtn = (ImgTxtBtn) convertView
					.findViewById(R.id.imgTxtBtn);
			convertView.setTag(holder);
		}

		if (users != null) {

			// The real name and, on a new line, the department in red parentheses are rendered
			// from HTML.
			holder.imgTxtBtn.setText(Html.fromHtml(users.get(position).getRealName()+"<br/><font color='red'>(" +
					""+users.get(position).getDeptName()+")</font>"));
			holder.imgTxtBtn.setImg(users.get(position).getCacheImg());

			// A new listener is set on every bind, so a click always uses the position of the user
			// the row currently shows.
			holder.imgTxtBtn.setOnBtnClickListener(new OnBtnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserActivity.class);
					// Passing the LoginUser as an extra requires it to be Serializable or
					// Parcelable.
					intent.putExtra("user", users.get(position));
					context.startActivity(intent);
				}
			});

		}

		return convertView;
	}

	public class ViewHolder {
		public ImgTxtBtn imgTxtBtn;
	}

	/**
	 * 重置ViewHolder
	 * 
	 * @param holder
	 */
	public void resetViewHolder(ViewHolder holder) {
		holder.imgTxtBtn.reset();
	}

	/**
	 * Clears and refills the adapter's own list in place; passing that same list would empty it
	 * before addAll, leaving no rows.
	 */
	public void notifyDataChange(List<LoginUser> users) {
		this.users.clear();
		this.users.addAll(users);
		super.notifyDataSetChanged();
	}
}
