/*
 * Shows a list of tasks in a dialog list. The constructor flattens each Task into a map of display
 * values once, and getView reads those maps back to fill recycled row views. Times are multiplied
 * by 1000 when copied. A task with no route gets an empty route name and a node count of 0. The
 * unread flag decides whether the marker view is shown.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskDialogAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private Context context;

	private List<HashMap<String, Object>> mData;

	public TaskDialogAdapter(Context context, List<Task> tasks) {
		inflater = LayoutInflater.from(context);
		this.context = context;

		if (tasks != null) {
			mData = new ArrayList<HashMap<String, Object>>();
		}
		
		// Each map is keyed by the strings getView reads back, so a key renamed here must be
		// renamed there as well.
		for(Task t:tasks){
			
			ABLogUtil.i("t.toString():"+t.toString());
			
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("id", t.getId());
			map.put("title", t.getName());
			map.put("isRead", t.getIsRead());
			// Multiplying by the long literal 1000L makes the product a long, so a start of 90 is
			// stored as 90000L; getView casts these entries back to Long.
			map.put("startTime" , t.getStart_time()*1000L);
			map.put("endTime", t.getEnd_time()*1000L);
			map.put("route", t.getRoute()!=null?t.getRoute().getName():"");
			map.put("node", t.getRoute()!=null?t.getRoute().getRouteNodes().size():0);

			mData.add(map);
		}

	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
		// below run only once per inflated row.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.taskdialog_item, null);
			holder = new ViewHolder();
			holder.task_id = (TextView) convertView.findViewById(R.id.task_id);
			holder.title = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.isRead = (TextView) convertView.findViewById(R.id.isRead);
			holder.route = (TextView) convertView.findViewById(R.id.route);
			holder.node = (TextView) convertView.findViewById(R.id.node);

			convertView.setTag(holder);
		}

		if (mData != null) {
			holder.task_id.setText(mData.get(position).get("id").toString());
			holder.title.setText(setTitle("任务:"+mData.get(position).get("title")
					.toString()));
			holder.time.setText("时间:"+TimeUtil
					.transTime2(((Long) mData.get(position).get("startTime")),
							((Long) mData.get(position).get("endTime"))));
			holder.route.setText("路线:"+mData.get(position).get("route").toString());
			holder.node.setText("巡检点:"+mData.get(position).get("node").toString()+"个");

			// The flag is compared through its text form, so any value whose string parses to 0
			// shows the unread marker and every other number hides it.
			if (Integer.parseInt(mData.get(position).get("isRead").toString()) == 0) {
				holder.isRead.setVisibility(View.VISIBLE);
			} else {
				holder.isRead.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView task_id;
		public TextView title;
		public TextView time;
		public TextView isRead;
		public TextView route;
		public TextView node;
	}

	/**
	 * Colours the first two characters red; getView passes titles that begin with the
	 * two-character task label, so only that label turns red. Input must have at least two
	 * characters for setSpan to accept the range.
	 */
	public SpannableStringBuilder setTitle(String s) {

		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(s);

		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				Color.RED);
		stringBuilder.setSpan(foregroundColorSpan, 0, 2,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		return stringBuilder;
	}

}
