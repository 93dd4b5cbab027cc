/*
 * Static helpers show a short or long Android toast from either a string resource or a string.
 * Every path ends in the String form of showToast. That method shows nothing for a null context,
 * an Activity that is finishing, or text that is null, empty or whitespace only.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * TOAST封装
 */
public class NToast {

	
	/**
	 * 短时间显示Toast
	 * @param context
	 * @param srId
	 */
	public static void shortToast(Context context, int srId) {
		showToast(context, srId, Toast.LENGTH_SHORT);
	}

	/**
	 * 短时间显示Toast
	 * @param context
	 * @param sMessage
	 */
	public static void shortToast(Context context, String sMessage) {
		// A message of "   " trims to "" and shows nothing; showToast repeats the same check.
		if (TextUtils.isEmpty(sMessage) || "".equals(sMessage.trim())) {
			return;
		} else {
			showToast(context, sMessage, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 长时间显示Toast
	 * @param context
	 * @param srId
	 */
	public static void longToast(Context context, int srId) {
		showToast(context, srId, Toast.LENGTH_LONG);
	}

	/**
	 * 长时间显示Toast
	 * @param context
	 * @param sMessage
	 */
	public static void longToast(Context context, String sMessage) {
		if (TextUtils.isEmpty(sMessage) || "".equals(sMessage.trim())) {
			return;
		} else {
			showToast(context, sMessage, Toast.LENGTH_LONG);
		}
	}

	public static void showToast(Context context, int srId, int duration) {
		if(context == null){
			return;
		}
		
		// Skips the toast when the context is an Activity that is already finishing.
		if(context != null  && context instanceof Activity && ((Activity)context).isFinishing()){
			return;
		}
		
		// The resource id is resolved through Context.getString, which throws
		// Resources.NotFoundException for an unknown id.
		showToast(context, context.getString(srId), duration);
	}

	public static void showToast(Context context, String message, int duration) {
		if(context == null){
			return;
		}
		if(context != null  && context instanceof Activity && ((Activity)context).isFinishing()){
			return;
		}
		if(TextUtils.isEmpty(message) || "".equals(message.trim())){
			return;
		}
		// The duration is passed straight through, and the callers here pass LENGTH_SHORT or
		// LENGTH_LONG.
		Toast.makeText(context, message, duration).show();
	}

}
