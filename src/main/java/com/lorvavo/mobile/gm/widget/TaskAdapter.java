/*
 * Builds task rows from a single TaskService query made in the constructor, turning each Task into
 * a map of display values that getView then formats. A non-blank param searches by title. A blank
 * param loads all tasks only when loaded is true; otherwise the list stays empty. Each row shows
 * the id, name, time range, route, inspector, node count in red and an unread marker.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TaskAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private Task task;
	private Context context;
	private TaskService service;
	private List<HashMap<String, Object>> mData;

	public TaskAdapter(Context context, TaskService service,
			RouteService routeService, String param, boolean loaded) {
		this.context = context;
		this.service = service;
		inflater = LayoutInflater.from(context);

		// Starts empty so that a blank param with loaded set to false yields zero rows.
		Collection<Task> tasks = new ArrayList<Task>();
		// 如果指定名称
		if (StringUtils.isNotBlank(param)) {
			tasks = service.findByTitle(param);
			// 如果未指定名称，装载所有任务
		} else if (StringUtils.isBlank(param) && loaded) {
			tasks = service.loadAll();
		}

		if (tasks != null) {
			mData = new ArrayList<HashMap<String, Object>>();
		}

		for (Task task : tasks) {
			Route route = task.getRoute();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", task.getId());
			map.put("name", task.getName());
			if (route != null) {
				map.put("route", route.getName());
				// The node count is the number of route nodes. A task without a route shows an
				// empty route name and 0 nodes.
				map.put("node", route.getRouteNodes().size());
			} else {
				map.put("route", "");
				map.put("node", 0);
			}

			// The long literal 1000L makes each product a long, so it boxes to Long. getView
			// relies on this when it casts the values back before passing both to
			// TimeUtil.transTime2.
			map.put("startTime", task.getStart_time() * 1000L);
			map.put("endTime", task.getEnd_time() * 1000L);
			map.put("isRead", task.getIsRead());

			map.put("person", task.getPerson());
			mData.add(map);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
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
			convertView = inflater.inflate(R.layout.taskitem, null);
			viewHolder = new ViewHolder();
			viewHolder.task_id = ((TextView) convertView
					.findViewById(R.id.task_id));
			viewHolder.name = ((TextView) convertView.findViewById(R.id.name));
			viewHolder.time = ((TextView) convertView.findViewById(R.id.time));

			viewHolder.isRead = ((TextView) convertView
					.findViewById(R.id.isRead));

			viewHolder.route = ((TextView) convertView.findViewById(R.id.route));

			viewHolder.person = ((TextView) convertView
					.findViewById(R.id.person));

			viewHolder.node = ((TextView) convertView.findViewById(R.id.node));
			convertView.setTag(viewHolder);
		}
		if (mData != null) {
			viewHolder.task_id.setText(mData.get(position).get("id").toString());
			viewHolder.name.setText("任务:"
					+ mData.get(position).get("name").toString());
			viewHolder.time.setText("时间:"
					+ TimeUtil.transTime2(
							(Long) mData.get(position).get("startTime"),
							(Long) mData.get(position).get("endTime")));
			viewHolder.route.setText("路线:"
					+ mData.get(position).get("route").toString());
			viewHolder.person.setText("巡检人:"
					+ mData.get(position).get("person").toString());
			viewHolder.node.setText(setNode(mData.get(position).get("node")
					.toString()));
			// isRead is parsed from its string form: 0 shows the unread marker and any other
			// number hides it. The else branch is needed because a recycled row may still carry
			// the previous row's visibility.
			if (0 == Integer.parseInt(mData.get(position).get("isRead")
					.toString())) {
				viewHolder.isRead.setVisibility(View.VISIBLE);
			} else {
				viewHolder.isRead.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Colors the number red. "巡检点:" is four characters long, so the span runs from index 4 to the
	 * first "个". For node "12", the text is "巡检点:12个" and indices 4 to 6 are red.
	 * SPAN_EXCLUSIVE_INCLUSIVE also colors any text inserted at the span's end.
	 */
	public SpannableStringBuilder setNode(String node) {
		String str = "巡检点:" + node + "个";
		SpannableStringBuilder spannable = new SpannableStringBuilder(str);
		spannable.setSpan(new ForegroundColorSpan(Color.RED), 4,
				str.indexOf("个"), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return spannable;
	}

	public class ViewHolder {
		public TextView node;
		public TextView task_id;
		public TextView name;
		public TextView time;
		public TextView person;
		public TextView route;
		public TextView isRead;
	}
}
