/*
 * Feeds a growing list of RouteImg bitmaps to a Gallery. addImg and remove change the list and
 * call notifyDataSetChanged, so attached views redraw.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
	private List<RouteImg> imgs = new ArrayList<RouteImg>();

	private Context mContext;

	public AlbumAdapter(Context c) {
		this.mContext = c;
	}

	/**
	 * Returns the live list; changes made through it do not notify the adapter.
	 */
	public List<RouteImg> getImgs() {
		return imgs;
	}
	
	public void remove(int index){
		imgs.remove(index);
		notifyDataSetChanged();
	}

	public int getCount() {
		return imgs.size();
	}

	public Object getItem(int position) {
		return imgs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void addImg(RouteImg img) {
		imgs.add(img);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new ImageView on every call and ignores convertView. The bitmap is centered
		// without scaling on a white background.
		ImageView i = new ImageView(mContext);
		i.setBackgroundColor(Color.WHITE);
		i.setImageBitmap(imgs.get(position).getImg());
		i.setScaleType(ImageView.ScaleType.CENTER);
		i.setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.WRAP_CONTENT));
		return i;
	}

}
