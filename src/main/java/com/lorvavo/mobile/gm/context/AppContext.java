/*
 * Static, process-wide state: a property map keyed by string, a list of open activities used as a
 * stack, version values, and the logged-in user read through AppPrefs.
 */
package com.lorvavo.mobile.gm.context;

import android.app.Activity;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.domain.LoginUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContext {
	public static final String ACCOUNTCONTEXT_KEY = "com.lorvavo.mobile.gm.account";
	public static final String UNITCONTEXT_KEY = "com.lorvavo.mobile.gm.unit";

	private static final Map<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Callers keep it in order with addView and removeView; the last entry is treated as the
	 * current activity, and an empty list makes currentActivity return null.
	 */
	private static List<Activity> viewStack = new ArrayList<Activity>();
	
	public AppContext(){
		
	}
	
	public static Activity currentActivity(){
		if(AppContext.viewStack.size() >0){
			return AppContext.viewStack.get(AppContext.viewStack.size()-1);
		}
		return null;
	}
	
	public static void addView(Activity activity){
		AppContext.viewStack.add(activity);
	}
	
	public static void removeView(Activity activity){
		AppContext.viewStack.remove(activity);
	}
	
	/**
	 * Finishes every activity in the list, printing any exception so the rest still finish; the
	 * list itself is not cleared here.
	 */
	public static void destroy(){
		for(Activity activity:AppContext.viewStack){
			try{
				activity.finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static Object getProperty(String key) {
		return properties.get(key);
	}
	
	public static void resetProperty(String key) {
		properties.remove(key);
	}
	
	public static void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Returns the live map, so changes made through it are seen by every caller.
	 */
	public static Map<String, Object> getProperties() {
		return properties;
	}
	
	/** version number app */
	public static String version = "1.2";
	
	public static int app_seq = 2;
	
	public static LoginUser getLoginUser(){
		Object obj = AppPrefs.getSharedObject(RouteApp.getInstance(),"loginUser",null);
		LoginUser loginUser = null;
		if(obj!=null){
			loginUser = (LoginUser)obj;
		}
		return loginUser;
	}
	
	
}
