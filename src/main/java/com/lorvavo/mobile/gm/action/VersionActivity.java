/*
 * Shows the installed version and a button that checks for an update. onCreate reads versionName
 * from PackageManager, hides the head bar and labels the button, using the "app_update" extra as
 * the label when present. A tap on a connected device builds a Handler and a new UpdateService and
 * calls checkUpdate. The service answers through that Handler, which resets the text, starts
 * UpdateService as a service to download the APK, or installs the downloaded file and stops the
 * service.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.UpdateService;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.util.SysUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionActivity extends LeafActivity {

	private String updateFlag;
	private Handler controlHandler;
	private UpdateService updateService;
	private String versionName;

	@Component(R.id.btn_version)
	private Button btn_version;

	@Component(R.id.version_state)
	private TextView version_state;

	@Component(R.id.version_txt)
	private TextView version_txt;

	@Override
	protected int getLayOut() {
		return R.layout.version;
	}

	@Override
	protected String getHeadTitle() {
		return null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getHead().setVisibility(View.GONE);
		PackageManager pm = getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
			// If the lookup fails, versionName stays null and the label reads "当前版本：null".
			this.versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version_state.setText("当前版本：" + versionName);
		btn_version.setText("检查更新");
		// The extra must be a String when present; it replaces "检查更新" as the button label.
		if (getIntent().getExtras().get("app_update") != null) {
			updateFlag = (String) getIntent().getExtras().get("app_update");
			btn_version.setText(updateFlag);
		}
		initEventListener();
	}

	public void initEventListener() {
		btn_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without a connection, the label is reset and the user is prompted, and the check
				// below is skipped.
				if (!(SysUtils.isConntected(VersionActivity.this) && SysUtils
						.isConntected(VersionActivity.this))) {
					version_state.setText("当前版本：" + versionName);
					prompt("请链接网络...");
				}
				if (SysUtils.isConntected(VersionActivity.this)
						|| SysUtils.isConntected(VersionActivity.this)) {
					// Each tap makes a new Handler and UpdateService, so replies go to the latest
					// pair.
					controlHandler = new Handler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case Constants.MSG_WHAT_NOTUPDATE:
								version_state.setText("当前版本：" + versionName);
								break;
							// 发现新版本：下载更新包，下载完成后由主界面安装
							case Constants.MSG_WHAT_UPDATEAPP:
								try {
									// msg.obj must be a JSONObject carrying "url"; if it has none,
									// the JSONException is logged and no download starts.
									String apkUrl = ((JSONObject) msg.obj).getString("url");
									version_state.setText("发现新版本，正在下载...");
									Intent intent = new Intent(VersionActivity.this, UpdateService.class);
									intent.putExtra("appinstallurl", apkUrl);
									startService(intent);
								} catch (JSONException e) {
									LogService.log(e);
								}
								break;
							// MSG_WHAT_DOWNLOADSUCCESS means the download is done. The APK is read
							// from the app's "apk" directory as inc.apk, then the update service is
							// stopped.
							case Constants.MSG_WHAT_DOWNLOADSUCCESS:
								// updateService here is the instance created on the same tap as
								// this handler.
								updateService.installApk(
										new File(EnvirUtils
												.getAppDirectory("apk")
												+ "/inc.apk"),
										VersionActivity.this);
								stopService(new Intent(VersionActivity.this,
										UpdateService.class));
								break;
							}
						}
					};
					updateService = new UpdateService(VersionActivity.this,
							controlHandler);
					updateService.checkUpdate();
				}
			}
		});

	}
}
