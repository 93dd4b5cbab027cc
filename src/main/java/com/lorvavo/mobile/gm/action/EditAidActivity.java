/*
 * Backs the editaid.html page for creating or editing one aid contact. onCreate keeps the AidInfo
 * passed under the aidinfo extra, if any, and the page's getAid function returns it, or null for a
 * new contact. saveAid turns the page's JSON into an AidInfo, saves it through aidService and
 * finishes the activity, so the caller's onActivityResult runs.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;

import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.service.AidInfoService;
import com.lorvavo.mobile.gm.web.JsFunction;
import com.lorvavo.mobile.gm.web.JsParam;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class EditAidActivity extends WebUIActivity {
	
	private AidInfo editInfo;
	private AidInfoService aidService;

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 Intent intent = getIntent();
		 if (intent.getExtras() != null && intent.getExtras().containsKey("aidinfo")) {
			AidInfo object = (AidInfo) intent.getExtras().get("aidinfo");
			editInfo = object;
		}
	}


	@Override
	Collection<JsFunction> getJsFunctions() {
		Collection<JsFunction> functions = new ArrayList<JsFunction>();
		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				return editInfo;
			}
	
			@Override
			public String getName() {
				return "getAid";
			}
	    });
		functions.add(new JsFunction(){
			@Override
			public Object execute(JsParam param) {
				try {
					AidInfo info = new AidInfo();
					JSONObject jsonObject = (JSONObject) param.getArguments().get(0);
					
					// With an id the stored record is loaded and updated in place; without one,
					// the new AidInfo is saved. JSONObject.get never returns null for a present
					// key, so has alone decides which path runs.
					if (jsonObject.has("id") && jsonObject.get("id") != null) {
						info = aidService.load(jsonObject.getInt("id"));
					}
					info.setTel(jsonObject.getString("tel"));
					info.setName(jsonObject.getString("name"));
					// Flags are read as strings and parsed with Boolean.valueOf, so only true in
					// any letter case counts. Both flags give type 1, call only gives 3 and SMS
					// only gives 2. With neither flag the type is left unchanged, which is null
					// for a new contact.
					if (jsonObject.has("enableTel") && jsonObject.has("enableSms") && Boolean.valueOf(jsonObject.getString("enableTel")) == true && Boolean.valueOf(jsonObject.getString("enableSms")) == true) {
						info.setType(1);
					} else if (jsonObject.has("enableTel") && Boolean.valueOf(jsonObject.getString("enableTel")) == true) {
						info.setType(3);
					} else if (jsonObject.has("enableSms") && Boolean.valueOf(jsonObject.getString("enableSms")) == true){
						info.setType(2);
					}
					aidService.save(info);
					finish();
					return "success";
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}
			}
	
			@Override
			public String getName() {
				return "saveAid";
			}
	    });
		return functions;
	}


	@Override
	protected String getHeadTitle() {
		return "一键呼救";
	}

	@Override
	public String getUrl() {
		return "editaid.html";
	}

}
