package com.lorvavo.mobile.gm;

import android.os.Bundle;

import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.util.AppUpdateCheckUtils;

/**
 * 启动界面
 * Started by the splash screen (and by the last guide page), which both finish themselves. It
 * checks for a new version the way AppUpdateCheckUtils does and then opens MainActivity: with no
 * update (or a failed check) AppUpdateCheckUtils starts MainActivity and finishes this screen; with
 * an update it shows the update dialog on this screen (no skip button for a forced update).
 */
public class BootstrapActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 检查新版本，完成后进入主界面
		AppUpdateCheckUtils updateCheck = AppUpdateCheckUtils.getInstants(this);
		// Set the target before checkUpdate(), which may start MainActivity and finish this screen
		// at once.
		updateCheck.setToActivityClass(MainActivity.class);
		updateCheck.checkUpdate();
	}
}
