/*
 * Fragment base with lifecycle hooks like BaseActivity's. Dependencies are injected in onCreate,
 * Injector.bindComponent runs on every onStart, and onDestroy calls Injector.release and recycles
 * Bitmap values reported by ClassUtils. prompt shows messages in one reused, centred Toast with
 * 18-size text.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.aop.ClassUtils;
import com.lorvavo.mobile.gm.aop.Injector;

import java.util.Collection;
import java.util.List;

public class BaseFragment extends Fragment {
	/**
	 * Created on the first prompt and then reused, so a new message replaces the current text
	 * instead of queueing another toast.
	 */
	Toast toast = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Injector.inject(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Injector.bindComponent(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseService();
		releaseBitmap();
	}

	private void releaseBitmap() {
		List<?> list = ClassUtils.getSpecVal(this, Bitmap.class);
		if(list != null){
			for(Object image : list){
				try {
					if(image != null){
						if(image instanceof Bitmap) 
							((Bitmap)image).recycle();
						else if(image instanceof Collection) {
							Collection<?> collection = (Collection<?>)image;
							for(Object obj : collection){
								((Bitmap)obj).recycle();
							}
						}
					}
				} catch (Exception e) {
				}
			}
			System.gc();
		}
	}
	
	public void prompt(String message){
		if(toast == null){
			toast = Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT);
		}else{
			toast.setText(message);
		}
		// This assumes the toast view is a LinearLayout whose first child is the message TextView;
		// any other layout throws ClassCastException here.
		TextView textView=(TextView)((LinearLayout)toast.getView()).getChildAt(0);  
		textView.setTextSize(18);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public Context getContext(){
		// While detached from an activity, this falls back to the application context so prompt
		// can still build its toast.
		if(this.getActivity() != null){
			return this.getActivity();
		}else {
			return RouteApp.getInstance().getApplicationContext();
		}
	}

	private void releaseService() {
		Injector.release(this);
	}
}
