/*
 * Runs on the IntentService worker thread and uploads task-completion data at most once every 24
 * hours. It proceeds only when the "user_login" preference is 0 and a logged-in user exists.
 * saveTaskComplete runs before uploadTaskComplete.
 */
package com.lorvavo.mobile.gm.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.context.AppContext;

public class UploadTaskCompleteIntentService extends IntentService {

	public UploadTaskCompleteIntentService() {
		super("UploadTaskCompleteIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		uploadTaskComplete();
	}
	
	private void uploadTaskComplete(){
		int login = AppPrefs.getSharedInt(this, "user_login", 1);
		if(login != 0){
			return;
		}
		
		if(AppContext.getLoginUser() == null){
			return ;
		}
		
		long lastUploadTime = AppPrefs.getSharedLong(this, "task_complete_upload_time", 0);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms; the default stored time of 0 always passes this
		// test.
		if(System.currentTimeMillis() - lastUploadTime > 24 * 60 * 60 * 1000){
			TaskCompleteService taskCompleteService = new TaskCompleteService(this);
			taskCompleteService.saveTaskComplete();
			taskCompleteService.uploadTaskComplete();
		}
	}

}
