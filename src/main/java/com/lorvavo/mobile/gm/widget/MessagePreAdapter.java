/*
 * Feeds a list view with one preview row per message stored in a map keyed by integers. Row N
 * shows the message under the Nth key of a key list copied from the map, so rows follow the map's
 * key iteration order. getView reuses rows through a ViewHolder kept in the view tag. It fills
 * name and avatar from the sender loaded through the user service, and content and time from the
 * message.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Message;
import com.lorvavo.mobile.gm.service.UserService;
import com.lorvavo.mobile.gm.util.PicassoAssistant;
import com.lorvavo.mobile.gm.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagePreAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Map<Integer, Message> mdata;
	private Context context;
	private UserService userService;
	/**
	 * Rebuilt only by the constructor and notifyDataChanged, so changes made directly to the map
	 * reach the rows only after notifyDataChanged runs.
	 */
	private List<Integer> key;

	public MessagePreAdapter(Context context, UserService userService,Map<Integer, Message> mdata) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.userService = userService;
		this.mdata = mdata;
		key = new ArrayList<>();
		key.addAll(this.mdata.keySet());
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions beyond the key list yield null, which getView treats as a row with nothing to
		// fill.
		if (key.size() > position) {
			return mdata.get(key.get(position));
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the map key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A recycled row already carries its holder as the tag set below, so the findViewById
		// lookups run once per row view.
		if (convertView != null) {
			vh = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.msg_preview_item, null);
			vh = new ViewHolder();
			vh.userId = (TextView) convertView.findViewById(R.id.user_id);
			vh.userName = (TextView) convertView.findViewById(R.id.name);
			vh.userImg = (ImageView) convertView.findViewById(R.id.userImg);
			vh.content = (TextView) convertView.findViewById(R.id.content);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(vh);
		}
		// A recycled row whose message is missing keeps the old name and content from
		// its last use.
		if (null != mdata) {
			Message msg = (Message) getItem(position);
			if (msg != null) {
				LoginUser friend = userService.load(msg.getUserId());
				if (null != friend) {
					vh.userName.setText(friend.getRealName());
					// A cached image file that exists is used, falling back to the default head
					// drawable if loading fails; otherwise the default head is shown, both made
					// round by CircleTransform.
					if (new File(friend.getCacheImg()).exists()) {
						PicassoAssistant.cacheLoadImg(context, new File(friend.getCacheImg()))
								.error(R.drawable.head)
								.transform(new CircleTransform()).into(vh.userImg);
					} else {
						PicassoAssistant.cacheLoadImg(context, R.drawable.head)
								.transform(new CircleTransform())
								.into(vh.userImg);
					}
				} else {
					vh.userName.setText("");
					PicassoAssistant.cacheLoadImg(context, R.drawable.head)
							.transform(new CircleTransform())
							.into(vh.userImg);
				}
				// Type 0 shows the message text, and types 1 to 3 each show a fixed bracketed
				// label; any other type leaves the content view as it was.
				if (msg.getType() == 0) {
					vh.content.setText(msg.getText());
				} else if (msg.getType() == 1) {
					vh.content.setText("[图片]");
				} else if (msg.getType() == 2) {
					vh.content.setText("[语音]");
				} else if (msg.getType() == 3) {
					vh.content.setText("[视频]");
				}
				vh.time.setText(TimeUtil.transTime2(msg.getCreateTime()));
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView time;
		public TextView userId;
		public TextView userName;
		public ImageView userImg;
		public TextView content;
	}

	public void notifyDataChanged(Map<Integer, Message> mdata) {
		this.mdata = mdata;
		// keep the key list in step with the new data
		key.clear();
		if (this.mdata != null) {
			key.addAll(this.mdata.keySet());
		}
		this.notifyDataSetChanged();
	}

}
