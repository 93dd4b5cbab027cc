/*
 * Offline map management screen with two choices. tv_pack_down closes this screen and opens
 * TasksManagerDemoActivity. tv_draw_down posts a SynEvents on the default EventBus and closes,
 * leaving any reaction to registered subscribers. The head button only closes the screen.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.util.SynEvents;
import com.lorvavo.mobile.gm.util.ZipExtractorTask;
import com.lorvavo.mobile.gm.widget.HorizontalProgressBarWithNumber;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 离线地图
 * 
 * */
public class DownloadMapActivity extends LeafActivity {
	HorizontalProgressBarWithNumber progressBar;
	TextView tvContent;
	AsyncWebClient asyncWebClient;
	ZipExtractorTask zipExtractorTask;
	/**
	 * These paths are static, so every onCreate overwrites values shared by all instances. The zip
	 * path is the external storage root followed by the zip_dir string resource.
	 */
	private static String defaultRootPath;
	private static String defaultZipPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asyncWebClient = AsyncWebClient.getInstance();

		progressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.progressBar);
		tvContent = (TextView) findViewById(R.id.tv_content);
		defaultRootPath = Environment.getExternalStorageDirectory().getPath();
		defaultZipPath = defaultRootPath + getResources().getString(R.string.zip_dir);
		findViewById(R.id.tv_pack_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish runs before startActivity, so this screen is not kept in the back stack
				// beneath the task manager.
				finish();
				Intent intent= new Intent(DownloadMapActivity.this,TasksManagerDemoActivity.class);
				startActivity(intent);
			}
		});
		((ImgBtn) findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_draw_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With EventBus's default posting mode, subscribers run synchronously on this
				// thread before finish is called.
				EventBus.getDefault().post(new SynEvents());
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected String getHeadTitle() {
		return "离线地图管理";
	}

	@Override
	protected int getLayOut() {
		return R.layout.download;
	}

}
