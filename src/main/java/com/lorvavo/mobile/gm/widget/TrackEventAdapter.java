/*
 * Shows a track's events as rows, each with one preview and a creation date. The preview is chosen
 * by priority: a picture if the event has image paths, otherwise a voice icon, otherwise a media
 * icon. Pictures are loaded from local files through Glide.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.domain.Event;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class TrackEventAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private List<Event> events;

	public TrackEventAdapter(Context context, List<Event> events) {
		inflater = LayoutInflater.from(context);
		this.events = events;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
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
			convertView = inflater.inflate(R.layout.track_event_item, null);
			holder = new ViewHolder();
			holder.preview = (ImageView) convertView
					.findViewById(R.id.iv_image);

			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		}

		Event event = events.get(position);
		String imgPath = event.getImg();
		String voicePath = event.getVoice();
		String videoPath = event.getMedia();

		// Image paths are stored comma separated and only the last one is previewed, so
		// "a.jpg,b.jpg" shows b.jpg.
		if (!TextUtils.isEmpty(imgPath)) {
			String[] split = imgPath.split(",");
			imgPath = split[split.length - 1];

			// Glide caches images on disk, shows the error drawable when the file cannot be
			// loaded, and skips the fade animation, so recycled rows swap images at once.
			RequestOptions options = new RequestOptions()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.error(R.drawable.rc_image_error).dontAnimate();
			// Loading through the application context ties the request to the app rather than to
			// the activity hosting this list.
			Glide.with(RouteApp.getContext()).load(new File(imgPath))
					.apply(options).into(holder.preview);
		} else if (!TextUtils.isEmpty(voicePath)) {
			holder.preview.setImageResource(R.drawable.ac_event_voice);

		} else if (!TextUtils.isEmpty(videoPath)) {
			holder.preview.setImageResource(R.drawable.ac_event_media);

		}

		Long time = event.getCreatetime();
		// The creation time is a millisecond timestamp, formatted with the device's default time
		// zone and locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		String date = format.format(time);
		holder.date.setText(date);

		return convertView;
	}

	public class ViewHolder {

		public ImageView preview;
		public TextView date;
	}

}
