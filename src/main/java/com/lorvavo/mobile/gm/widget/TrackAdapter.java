/*
 * Lists recorded tracks with summary figures. The constructor picks which tracks to load, then
 * asks the track service for each track's attached nodes and the event service for its events. It
 * stores only their counts in one map per row. getView formats those maps into recycled rows. All
 * service queries run in the constructor, so a new adapter is needed to reflect changed data.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.TimeUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TrackAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private Context context;

	private List<HashMap<String, Object>> mData;
	
	private TrackService service;
	
	private EventService eventService;
	
	
	/**
	 * Prints at most two decimal places and drops trailing zeros, so 3.14159 shows as 3.14 and 2.0
	 * as 2.
	 */
	private static DecimalFormat df = new DecimalFormat("#.##");
	
	/**
	 * A non-blank name filters tracks by name. A blank name loads every track only when allLoad is
	 * true; otherwise the list stays empty and no rows are shown.
	 */
	public TrackAdapter(Context context,TrackService service,EventService eventService,String name,boolean allLoad) {
		inflater = LayoutInflater.from(context);
		this.context=context;
		this.service = service;
		List<Track> tracks = new ArrayList<Track>();
		if(StringUtils.isNotBlank(name)){
			tracks = this.service.findByName(name);
		}
		else if(StringUtils.isBlank(name)&&allLoad){
			tracks = this.service.loadAll();
		}
		
		LogService.log("tracks:"+tracks.size());
		
		if (tracks != null) {
			mData = new ArrayList<HashMap<String, Object>>();
		}

		mData = new ArrayList<HashMap<String, Object>>();

		for (Track t : tracks) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("id", t.getId());
			map.put("name", t.getName());
			map.put("startTime", t.getStartTime());
			map.put("endTime", t.getEndTime());
			map.put("dis", t.getDistance());
			// A missing type counts as 1, so only tracks stored with type 2 get the car icon in
			// getView.
			map.put("type", t.getType()==null?1:t.getType());
			List<TrackNode> nodes = this.service.findAttachNode(t.getId());
			// Only the number of attached nodes is kept; getView shows it as the picture count.
			map.put("img", nodes==null?0:nodes.size());
			map.put("sync", t.getIsSync());
			this.eventService=eventService;
			
			ABLogUtil.i("eventService==null:"+(eventService==null));
			ABLogUtil.i("track.getId()==null:"+(t.getId()==null));
			
			// Events are fetched per track, one query per row, and only their count is stored.
			List<Event> events = eventService.findByTrack(t.getId());
			map.put("event",events==null?0:events.size());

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
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.trackitem, null);
			holder = new ViewHolder();
			holder.id = (TextView) convertView
					.findViewById(R.id.track_id);
			holder.name = (TextView) convertView
					.findViewById(R.id.name);
			holder.notSync = (RelativeLayout) convertView
					.findViewById(R.id.notSync);
			holder.time = (TextView) convertView
					.findViewById(R.id.time);
			holder.dis = (TextView) convertView
					.findViewById(R.id.dis);
			holder.img = (TextView) convertView
					.findViewById(R.id.img);
			holder.startTime = (TextView) convertView
					.findViewById(R.id.start_time);
			holder.endTime = (TextView) convertView
					.findViewById(R.id.end_time);
			
			holder.event = (TextView) convertView
					.findViewById(R.id.event);
			
			holder.typeimg = (ImageView) convertView.findViewById(R.id.typeimg);
			
			convertView.setTag(holder);
		}

		if (mData != null) {
			holder.id.setText(mData.get(position).get("id").toString());
			holder.name.setText((String) mData.get(position).get("name"));
			// Sync value 1 hides the not-synced badge; any other value shows it.
			if (((Integer) mData.get(position).get("sync")) == 1) {
				holder.notSync.setVisibility(View.GONE);
			} else {
				holder.notSync.setVisibility(View.VISIBLE);
			}
			holder.dis.setText("里程:"+df.format(mData.get(position).get("dis"))+"km");
			// The duration and the start and end labels all come from the same two stored
			// millisecond values.
			holder.time.setText("时长:"+setTime((Long) mData.get(position).get("startTime"),(Long) mData.get(position).get("endTime")));
			holder.img.setText("图片:" + mData.get(position).get("img")+"张");
			holder.startTime.setText("开始:"
					+ TimeUtil.transTime1((Long) mData.get(position).get("startTime")));
			holder.endTime.setText("结束:"
					+ TimeUtil.transTime1((Long) mData.get(position).get("endTime")));
			holder.event.setText("事件:"+mData.get(position).get("event")+"个");
			if (((Integer) mData.get(position).get("type")) == 2) {
				holder.typeimg.setImageDrawable(context.getResources().getDrawable(R.drawable.car));
			} else {
				holder.typeimg.setImageDrawable(context.getResources().getDrawable(R.drawable.walk));
			}
		}

		return convertView;
	}

	/**
	 * Formats the gap between two millisecond times as hours:minutes, dropping seconds. For s=0
	 * and e=5,400,000 the gap gives h=1 and m=30, so the result is "01:30".
	 */
	public String setTime(Long s , Long e){
		String a = "";
		
		Long t = e - s;
		
		Long h = t / (60 * 60 * 1000);
		
		Long m = t % (60 * 60 * 1000) / (60 * 1000);
		// Only values below 10 go through String.format for zero padding, so a 12-hour gap prints
		// its hours as plain "12".
		a = (h<10?String.format("%02d", h):h)+":"+(m<10?String.format("%02d", m):m);
		
		return a;
	}
	public class ViewHolder {
		public TextView id;
		public TextView name;
		public RelativeLayout notSync;
		public TextView time;
		public TextView dis;
		public TextView img;
		public TextView startTime;
		public TextView endTime;
		public TextView event;
		public ImageView typeimg;
	}

}
