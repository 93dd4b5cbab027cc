/*
 * Sends distress SMS messages to aid contacts and dials them one after another. Each SMS is
 * followed by a handler message carrying the contact's name. `call(List)` dials the first contact
 * at once. A phone-state listener then waits for each call to end and asks in a dialog whether to
 * dial the next one. `stade` and `callIndex` are shared between `call` and that listener.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.widget.PromptDialog;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsService extends OrmCrudService<AidInfo> {
	/**
	 * Holds the previous call state seen by the listener; it starts at 0, which equals
	 * `CALL_STATE_IDLE`, so only an off-hook-to-idle change counts as a call that ended.
	 */
	private int stade = 0;
	/**
	 * Index of the next contact to dial in the list given to `call`.
	 */
	private int callIndex = 0;
	// AidListActivity makes a new SmsService for each SOS
	private static PhoneStateListener phoneStateListener;

	public SmsService(BaseActivity act, Handler handler) {
		super(act);
		this.handler = handler;
	}

	private Handler handler;

	public void sendSms(Collection<AidInfo> contact, LocationInfo locationInfo) {
		// Sends one SMS per contact through the `LocationInfo` overload, in the collection's
		// iteration order.
		for (AidInfo aid : contact) {
			sendSms(aid.getTel(), aid.getName(), locationInfo);
		}
	}

	public void sendSms(String phoneNumber, String targetName, LocationInfo locationInfo) {
		String msg = null;
		MapPoint pt=locationInfo.getPoint();
		if (pt != null) {
			// Coordinates are rounded to at most five decimals with trailing zeros dropped, e.g.
			// 116.3974283 becomes "116.39743" and 30.5 stays "30.5".
			DecimalFormat df = new DecimalFormat("#.#####");
			msg = "呼救，请立即救援！我（" + AppContext.getLoginUser().getRealName() + "）在" + "(" + df.format(pt.lng)
					+ "，" + df.format(pt.lat) + ")"+locationInfo.getAddress();
		} else {
			// Without a point, a shorter text with no name, coordinates or address is sent.
			msg = "呼救短信，请立即救援我！";
		}
		SmsManager manager = SmsManager.getDefault();
		// Sent and delivery intents are null, so no send status comes back, and the handler
		// message is posted right after this call returns.
		manager.sendTextMessage(phoneNumber, null, msg, null, null);
		// Tells the handler which contact was messaged. The message uses what code
		// MSG_WHAT_SENDSMS.
		Message msgSend = handler.obtainMessage();
		msgSend.obj = targetName;
		msgSend.what = Constants.MSG_WHAT_SENDSMS;
		handler.sendMessage(msgSend);
	}

	public void sendSms(String phoneNumber, String targetName, MapPoint point) {
		String msg = null;
		if (point != null) {
			DecimalFormat df = new DecimalFormat("#.#####");
			// This variant labels longitude and latitude but omits the user's name and the
			// address.
			msg = "呼救短信，请立即救援我，我的位置在经度:" + df.format(point.lng) + "纬度：" + df.format(point.lat);
		} else {
			msg = "呼救短信，请立即救援我！";
		}
		SmsManager manager = SmsManager.getDefault();
		manager.sendTextMessage(phoneNumber, null, msg, null, null);
		Message msgSend = handler.obtainMessage();
		msgSend.obj = targetName;
		msgSend.what = Constants.MSG_WHAT_SENDSMS;
		handler.sendMessage(msgSend);
	}

	public void sendSms(Map phoneList, MapPoint point) {
		for (Iterator iter = phoneList.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			Object key = element.getKey();
			// Each map key is used as the target name and each value as the phone number, both
			// through `toString`.
			sendSms((element.getValue().toString()), key.toString(), point);
		}
	}

	public void call(List<AidInfo> aidInfos) {
		// Counters are reset, so every call list starts over from the first contact; after dialing
		// it, `callIndex` is 1.
		callIndex = 0;
		stade = 0;
		if (aidInfos.size() > 0) {

			call(aidInfos.get(callIndex).getTel());
			callIndex++;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is static, so the one registered by an earlier instance is unregistered
		// before it is replaced; otherwise both would react to call-state changes.
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		phoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						super.onCallStateChanged(state, incomingNumber);
						// a call just ended: offer to call the next contact
						if (state == TelephonyManager.CALL_STATE_IDLE
								&& stade == TelephonyManager.CALL_STATE_OFFHOOK) {
							// With 3 contacts, `callIndex` runs 1, 2, 3 as each dialed call ends,
							// so the dialog appears twice; an empty list gives -1 >= 0, which is
							// false, so no dialog is shown.
							if (aidInfos.size() - 1 >= callIndex) {
								final PromptDialog promptDialog = new PromptDialog(context);
								promptDialog.setCancelable(false);
								promptDialog.setMessage("是否继续向下一位呼救联系人拨打电话？");
								promptDialog.setNegativeButton("取消").setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Cancelling leaves `callIndex` unchanged, so no further
										// contact is dialed.
										v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
										promptDialog.dismiss();
									}
								});
								promptDialog.setPositiveButton("确定").setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										promptDialog.dismiss();
										call(aidInfos.get(callIndex).getTel());
										callIndex++;
									}
								});
							}
						}
						// The state is saved after the check, so the next callback compares
						// against this one.
						stade = state;
					}
				};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void call(String phoneNumber) {
		// `ACTION_CALL` places the call directly instead of opening the dialer.
		Intent callintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		context.startActivity(callintent);
	}

	public void callPhone(Map phoneList) {
		// The map must hold a String under the key "phone".
		String value = (String) phoneList.get("phone");
		Intent callintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value.toString()));
		context.startActivity(callintent);

	}
}
