/*
 * Shows a list of search results as single-line rows, each showing the result's name. The
 * constructor copies each result's name into a map under the key "name", and getView reads the
 * text back from that map. Because of this copy, later changes to the passed list do not appear.
 * Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.geo.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchReciveAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private List<HashMap<String, Object>> mData;

	private List<SearchResult> list;

	// 上下文
	private Activity activity;

	public SearchReciveAdapter(List<SearchResult> list, Activity context) {
		this.list = list;
		this.activity = context;
		inflater = LayoutInflater.from(activity);

		// mData is created even for a null or empty list, so getCount returns 0 instead of
		// failing.
		mData = new ArrayList<HashMap<String, Object>>();
		if (list != null && list.size() > 0) {

			for (SearchResult search : list) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", search.name);
				mData.add(map);
			}
		}
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the name map for the row, not the SearchResult itself.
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
			convertView = inflater.inflate(R.layout.mapsearchlist_item, null);
			viewHolder = new ViewHolder();

			viewHolder.name = (TextView) convertView.findViewById(R.id.name);

			convertView.setTag(viewHolder);
		}
		if (mData != null) {
			viewHolder.name.setText((String) mData.get(position).get("name"));
		}
		return convertView;
	}

	public class ViewHolder {
		private TextView name;

	}

}
