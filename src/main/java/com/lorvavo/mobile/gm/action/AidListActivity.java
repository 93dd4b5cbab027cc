package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.service.AidInfoService;
import com.lorvavo.mobile.gm.web.JsFunction;
import com.lorvavo.mobile.gm.web.JsParam;

import java.util.ArrayList;
import java.util.Collection;

public class AidListActivity extends WebUIActivity {

	private AidInfoService aidInfoService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getHead().setRightView(loadView(R.layout.opermenu));
	    findViewById(R.id.addbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(AidListActivity.this, EditAidActivity.class);
				AidListActivity.this.startActivityForResult(intent, 50);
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
				intent.putExtra("aidinfo", infor);
				AidListActivity.this.startActivityForResult(intent, 50);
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
				AidListActivity.this.startActivityForResult(intent, 50);
				return null;
			}
	
			@Override
			public String getName() {
				return "addaid";
			}
	    });
		return functions;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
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
