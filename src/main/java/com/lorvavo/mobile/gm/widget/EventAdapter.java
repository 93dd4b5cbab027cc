/*
 * Turns the chosen events into display maps once, at construction, holding each event's id, a
 * display name, a formatted creation time and a content line. getView then copies those four
 * values onto a recycled row, so later changes in EventService are not seen by this adapter. With
 * a blank keyword and allLoad false nothing is queried and the list stays empty.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.service.EventService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 事件列表
 * Builds its rows once in the constructor from the logged-in user's events of one type: those
 * whose type name contains the keyword, or all of them when allLoad is true.
 */
public class EventAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private Context context;
	private EventService service;
	private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	public EventAdapter(Context context, EventService service, String keyword,
			boolean allLoad, int type) {
		this.context = context;
		this.service = service;
		inflater = LayoutInflater.from(context);

		// Starts empty so the case with no query still yields zero rows; a null result from the
		// service is also skipped below.
		Collection<Event> events = new ArrayList<Event>();
		// 如果指定关键字，按事件类型名称查询
		if (StringUtils.isNotBlank(keyword)) {
			events = service.findByTitle(keyword, type);
			// 未指定关键字，装载该类别的所有事件
		} else if (allLoad) {
			events = service.findByType(type);
		}

		// Chinese year-month-day labels with a 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		if (events != null) {
			for (Event event : events) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", event.getId());
				String name = StringUtils.defaultString(event.getTypeName());
				// A sync flag of 0 adds the not-reported suffix to the name.
				if (event.getSyncFlag() == 0) {
					name = name + "（未上报）";
				}
				map.put("name", name);
				// The creation time is epoch milliseconds; a missing one shows as an empty string.
				map.put("time", event.getCreatetime() != null
						? format.format(new Date(event.getCreatetime())) : "");
				// Falls back to the address when the content is blank; both missing gives an empty
				// string.
				String content = StringUtils.isNotBlank(event.getContent())
						? event.getContent() : StringUtils.defaultString(event.getAddress());
				map.put("content", content);
				mData.add(map);
			}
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
		// The position doubles as the id; the event's own id travels in the row instead.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Reuses the holder stored in a recycled row's tag, inflating and tagging a new one only
		// when there is none.
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.eventitem, null);
			viewHolder = new ViewHolder();
			viewHolder.event_id = ((TextView) convertView.findViewById(R.id.event_id));
			viewHolder.name = ((TextView) convertView.findViewById(R.id.name));
			viewHolder.time = ((TextView) convertView.findViewById(R.id.time));
			viewHolder.content = ((TextView) convertView.findViewById(R.id.content));
			convertView.setTag(viewHolder);
		}
		HashMap<String, Object> item = mData.get(position);
		// EventListActivity reads the id back from this hidden TextView.
		viewHolder.event_id.setText(String.valueOf(item.get("id")));
		// The constructor stores non-null strings under name, time and content, so these toString
		// calls cannot meet null.
		viewHolder.name.setText(item.get("name").toString());
		viewHolder.time.setText(item.get("time").toString());
		viewHolder.content.setText(item.get("content").toString());
		return convertView;
	}

	public class ViewHolder {
		public TextView event_id;
		public TextView name;
		public TextView time;
		public TextView content;
	}
}
