/*
 * Copies the results in a fixed order at construction and binds each one to a cell showing a day
 * label, the weather, a temperature and the wind. Fields that are null show as empty text, and the
 * day and wind cells pass through small formatting helpers.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.geo.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 天气网格（MainActivity 天气对话框）
 * AMapWeather 返回的列表为预报各天，最后一项为实时天气（没有 day）。
 * 实时天气排在第一格，其后依次为预报各天。
 */
public class WGridAdapter extends BaseAdapter {

	/**
	 * Indexed by weekday number minus one, so 1 is 周一 and 7 is 周日.
	 */
	private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

	private LayoutInflater inflater;

	private List<SearchResult> list = new ArrayList<SearchResult>();

	public WGridAdapter(Context context, List<SearchResult> results) {
		inflater = LayoutInflater.from(context);
		// Two passes keep the original order within each group; null entries are dropped, and if
		// several results lack a day they all come first.
		if (results != null) {
			// 实时天气（day 为空）放在最前面
			for (SearchResult result : results) {
				if (result != null && result.day == null) {
					list.add(result);
				}
			}
			for (SearchResult result : results) {
				if (result != null && result.day != null) {
					list.add(result);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.weather_grid_item, parent, false);
			holder = new ViewHolder();
			holder.day = (TextView) convertView.findViewById(R.id.tv_day);
			holder.weather = (TextView) convertView.findViewById(R.id.tv_weather);
			holder.temp = (TextView) convertView.findViewById(R.id.tv_temp);
			holder.wind = (TextView) convertView.findViewById(R.id.tv_wind);
			convertView.setTag(holder);
		}
		SearchResult result = list.get(position);
		// The live cell shows a single temperature; forecast cells show night then day.
		if (result.day == null) {
			holder.day.setText("实时");
			holder.temp.setText(text(result.temperature) + "℃");
		} else {
			holder.day.setText(dayText(result));
			// 夜间温度 ~ 白天温度
			holder.temp.setText(text(result.nightTemp) + "~" + text(result.temperature) + "℃");
		}
		holder.weather.setText(text(result.weather));
		holder.wind.setText(windText(result));
		return convertView;
	}

	/**
	 * "2024-05-01" 和星期 "3" 显示为 "05-01 周三"
	 */
	private String dayText(SearchResult result) {
		String day = result.day;
		// Only a ten-character value with a dash after four characters loses its first five
		// characters; other formats show unchanged.
		if (day.length() == 10 && day.charAt(4) == '-') {
			day = day.substring(5);
		}
		String week = result.dayWeek;
		if (TextUtils.isEmpty(week)) {
			return day;
		}
		try {
			int w = Integer.parseInt(week.trim());
			// Numbers outside 1 to 7 are shown as given.
			if (w >= 1 && w <= 7) {
				week = WEEK[w - 1];
			}
		} catch (NumberFormatException e) {
			// 非数字的星期原样显示
		}
		return day + " " + week;
	}

	private String windText(SearchResult result) {
		String wind = text(result.wind);
		// 只有方位（如"东南"）时补上"风"，"无风向"、"旋转不定"等原样显示
		if (wind.matches("[东南西北]+")) {
			wind = wind + "风";
		}
		// Example: power "4" becomes "4级", while "4级" stays as it is and an empty power adds
		// nothing.
		String power = text(result.windPower);
		if (!TextUtils.isEmpty(power) && !power.endsWith("级")) {
			power = power + "级";
		}
		return wind + power;
	}

	/**
	 * Null becomes an empty string so concatenation never shows "null".
	 */
	private String text(String s) {
		return s == null ? "" : s;
	}

	static class ViewHolder {
		TextView day;
		TextView weather;
		TextView temp;
		TextView wind;
	}
}
