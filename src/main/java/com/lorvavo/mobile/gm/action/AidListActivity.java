/*
 * Hosts the listaid.html page and returns five script functions from getJsFunctions: loadAid,
 * delaid, editaid, addaid and sos. Adding and editing both open EditAidActivity with the
 * REQUEST_EDITAID code. onActivityResult reloads the page on that code, so the list shows any
 * save. The sos function splits contacts by type into an SMS list and a call list. It then lets
 * the user pick SMS recipients in a dialog before calls are placed.
 */
package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.lorvavo.mobile.gm.AppPrefs;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.AidInfoService;
import com.lorvavo.mobile.gm.service.SmsService;
import com.lorvavo.mobile.gm.widget.AidDataAdapter;
import com.lorvavo.mobile.gm.web.JsFunction;
import com.lorvavo.mobile.gm.web.JsParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AidListActivity extends WebUIActivity {

	private AidInfoService aidInfoService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getHead().setRightView(loadView(R.layout.opermenu));
	    findViewById(R.id.addbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An intent with no aidinfo extra makes EditAidActivity start with no contact, so
				// its form saves a new one.
				Intent intent= new Intent(AidListActivity.this, EditAidActivity.class);
				AidListActivity.this.startActivityForResult(intent, Constants.REQUEST_EDITAID);
			}
		});
	}
	

	@Override
	Collection<JsFunction> getJsFunctions() {
		Collection<JsFunction> functions = new ArrayList<JsFunction>();
		functions.add(new JsFunction(){

			@Override
			public Object execute(JsParam param) {
				return aidInfoService.loadAll();
			}

			@Override
			public String getName() {
				return "loadAid";
			}
	    });
		
		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				// The first script argument is the contact id as a string. Integer.valueOf throws
				// NumberFormatException on non-numeric text, and success is returned only after
				// remove completes.
				AidInfo info = aidInfoService.load(Integer.valueOf((String)param.getArguments().get(0)));
			    aidInfoService.remove(info);
				return "success";
			}
	
			@Override
			public String getName() {
				return "delaid";
			}
	    });
		
		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				Intent intent= new Intent(AidListActivity.this, EditAidActivity.class);
				AidInfo infor = aidInfoService.load(Integer.valueOf((String)param.getArguments().get(0)));
				// The loaded record travels under the key aidinfo, which EditAidActivity reads
				// back in onCreate and hands to the page through its getAid function.
				intent.putExtra("aidinfo", infor);
				AidListActivity.this.startActivityForResult(intent, Constants.REQUEST_EDITAID);
				return null;
			}
	
			@Override
			public String getName() {
				return "editaid";
			}
	    });

		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				Intent intent= new Intent(AidListActivity.this, EditAidActivity.class);
				AidListActivity.this.startActivityForResult(intent, Constants.REQUEST_EDITAID);
				return null;
			}
	
			@Override
			public String getName() {
				return "addaid";
			}
	    });
		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				// sos builds a dialog and shows toasts, so it is posted to the UI thread rather
				// than run on whatever thread the script call arrives on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sos();
					}
				});
				return null;
			}

			@Override
			public String getName() {
				return "sos";
			}
	    });
		return functions;
	}

	/**
	 * 一键呼救：勾选启用短信的联系人（类型1、2）发送带最后位置的呼救短信，再依次拨打启用电话的联系人（类型1、3）。
	 */
	private void sos() {
		// A contact of type 1 lands in both lists, while a null or unknown type lands in neither.
		// For example, types [1, 2, 3, null] give smsList [1, 2] and telList [1, 3].
		List<AidInfo> smsList = new ArrayList<AidInfo>();
		final List<AidInfo> telList = new ArrayList<AidInfo>();
		for (AidInfo aid : aidInfoService.loadAll()) {
			Integer type = aid.getType();
			if (type != null && (type == 1 || type == 2)) {
				smsList.add(aid);
			}
			if (type != null && (type == 1 || type == 3)) {
				telList.add(aid);
			}
		}
		// With both lists empty there is no one to reach, so a toast asks for contacts and no
		// SmsService is created.
		if (smsList.isEmpty() && telList.isEmpty()) {
			prompt("请先添加呼救联系人");
			return;
		}
		// The handler reacts only to MSG_WHAT_SENDSMS and toasts the message's obj as the
		// recipient text. Other message codes are ignored.
		final SmsService smsService = new SmsService(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Constants.MSG_WHAT_SENDSMS) {
					prompt("已向" + msg.obj + "发送呼救短信");
				}
			}
		});
		// With no SMS contacts the selection dialog is skipped and calls start at once.
		if (smsList.isEmpty()) {
			smsService.call(telList);
			return;
		}
		// The last position is stored as two strings. If either is missing, point stays null and
		// is passed to sendSms as null. Double.valueOf throws on non-numeric stored text.
		String lng = AppPrefs.getSharedString(this, "lastLng", null);
		String lat = AppPrefs.getSharedString(this, "lastLat", null);
		final MapPoint point = lng == null || lat == null ? null : new MapPoint(Double.valueOf(lng), Double.valueOf(lat));
		final ListView listView = new ListView(this);
		// The adapter records which SMS contacts the user ticks; getChooseData is read only when
		// the send button is pressed.
		final AidDataAdapter adapter = new AidDataAdapter(this, smsList, 4);
		listView.setAdapter(adapter);
		new AlertDialog.Builder(this).setTitle("发送呼救短信").setView(listView)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Calls follow the SMS step whether or not any recipient was chosen. The
						// cancel button has no listener, so it only dismisses and nobody is
						// called.
						if (adapter.getChooseData() != null) {
							smsService.sendSms(adapter.getChooseData(), point);
						}
						smsService.call(telList);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The reload runs on every return from the editor, whatever the result code, so backing
		// out of the editor also refreshes the list.
		if (requestCode == Constants.REQUEST_EDITAID) {
			this.reload();
		}
	}


	@Override
	protected String getHeadTitle() {
		return "一键呼救";
	}


	@Override
	String getUrl() {
		return "listaid.html";
	}
}
