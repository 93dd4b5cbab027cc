/*
 * Builds a dialog with a date picker and a 24-hour time picker that starts from initDateTime, and
 * writes the chosen moment back into a TextView. dateTimePicKDialog parses the start value, builds
 * and shows the dialog, and keeps both pickers in fields. The positive button calls selected,
 * which reads the pickers and formats the result with FORMAT, the same pattern used for parsing.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框
 * 以 initDateTime（格式 yyyy年MM月dd日 HH:mm）为初值，点"设置"后把所选时间按同一格式写回目标文本框；
 * 初值为空或格式不对时从当前时间开始。
 */
public class DateTimePickerUtil {

	/**
	 * The same pattern is used for reading and writing, so text the dialog writes can be read back
	 * as a later initial value.
	 */
	private static final String FORMAT = "yyyy年MM月dd日 HH:mm";

	private Activity activity;
	private String initDateTime;
	private Calendar calendar;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePickerUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期时间选择框
	 *
	 * @param inputDate 显示并接收所选时间的文本框
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		// Each call parses initDateTime again, so every dialog starts from the same value rather
		// than from an earlier choice.
		calendar = parse(initDateTime);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		layout.addView(datePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(timePicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Calendar months are 0-based, like DatePicker's, so the month passes through unchanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(initDateTime)
				.setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(selected());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
		return dialog;
	}

	/**
	 * 选择框当前所选时间，格式 yyyy年MM月dd日 HH:mm
	 */
	private String selected() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, which the pickers don't provide, so the
		// result depends only on what was picked.
		c.clear();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return new SimpleDateFormat(FORMAT).format(c.getTime());
	}

	private static Calendar parse(String text) {
		Calendar c = Calendar.getInstance();
		if (text != null && text.trim().length() > 0) {
			try {
				// The text is trimmed before parsing, so surrounding spaces don't make a valid
				// value fall back to the current time.
				c.setTime(new SimpleDateFormat(FORMAT).parse(text.trim()));
			} catch (ParseException e) {
				// 格式不对时使用当前时间
			}
		}
		return c;
	}
}
