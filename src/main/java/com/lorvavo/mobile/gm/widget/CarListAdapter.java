/*
 * Lists CarInfo items, one text line per car. Each row inflates item_car once and reuses it
 * through a ViewHolder stored in the view's tag.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.CarInfo;

import java.util.List;

public class CarListAdapter extends BaseAdapter{

	private Context mContext;
	/**
	 * Keeps the caller's list reference; count, items and rows are all read from it.
	 */
	private List<CarInfo> mList;
	
	public CarListAdapter(Context context,List<CarInfo> list){
		this.mContext = context;
		this.mList = list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public CarInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView==null){
			//加载布局文件
			convertView = View.inflate(mContext, R.layout.item_car, null);
			//建立ViewHolder
			holder = new ViewHolder();
			//初始化布局
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_car_name);
			//设置ViewHolder为此convertView的tag
			convertView.setTag(holder);
		}else{
			//获取已保存的ViewHolder实例
			holder = (ViewHolder) convertView.getTag();
		}

		//通过Adapter获取当前的bean对象，设置给布局
		CarInfo bean = mList.get(position);
		// Shows name and display number separated by " : ", for example a car named X with display
		// number 3 reads "X : 3".
		holder.tvName.setText(bean.getName()+" : "+bean.getDisPlayNum());
		
		return convertView;
	}

	class ViewHolder{
		TextView tvName;
	}

}
