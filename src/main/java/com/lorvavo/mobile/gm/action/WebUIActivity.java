/*
 * Base for screens that show a web page: the header button closes the screen, and a WebBridge is
 * built over the webView, given each JavaScript function a subclass supplies, then loaded with the
 * subclass's URL.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.web.JsFunction;
import com.lorvavo.mobile.gm.web.WebBridge;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.Collection;

public abstract class WebUIActivity  extends LeafActivity {
	
	protected WebBridge webBridge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		webBridge = new WebBridge(this, (WebView)findViewById(R.id.webView), getUrl());
		
		// A null collection means no functions are added; every function is added before load() is
		// called.
		Collection<JsFunction> jsFunctions = getJsFunctions();
		if(jsFunctions != null ){
			for(JsFunction function:jsFunctions){
				webBridge.addFunction(function, null);
			}
		}
		
		webBridge.load();
	}
	
	protected void reload(){
		webBridge.reload();
	}
	
	abstract String getUrl();
	
	abstract Collection<JsFunction> getJsFunctions();

	@Override
	protected int getLayOut() {
		return R.layout.webui;
	}
}
