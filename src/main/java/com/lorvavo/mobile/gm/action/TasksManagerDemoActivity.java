/*
 * Drives one download entry whose identity is the pair url and zipPath, built in onCreate and
 * reused for every FileDownloader lookup. One shared listener updates the text, progress bar and
 * button as the download moves through its states, and its completed callback hands the file to
 * extract. The button action comes from the live status rather than the label, so it pauses a
 * running task and otherwise starts one. The destroyed flag lets callbacks that outlive the screen
 * skip view updates, while logging and unpacking still happen.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ZipExtractorTask;
import com.lorvavo.mobile.gm.widget.HorizontalProgressBarWithNumber;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.util.Locale;

/**
 * 离线地图包下载
 * Downloads the city's offline tile pack (service_url + map_pack_path + city_name + ".zip") with
 * FileDownloader into the zip folder (external storage + zip_dir), then unpacks it with
 * ZipExtractorTask into the tile cache (MapTools.defaultPath), where the map layers read their
 * tiles. The download can be paused and resumed; a download still running when the screen is
 * reopened is picked up again.
 */
public class TasksManagerDemoActivity extends LeafActivity {

	private TextView tvName;
	private TextView tvStatus;
	private HorizontalProgressBarWithNumber progressBar;
	private Button btnAction;

	private String url;
	private String zipPath;
	/**
	 * Id of the task this screen last started or attached to; pause uses it.
	 */
	private int downloadId;
	/**
	 * Set in onDestroy; the listener callbacks and the unpack result check it before touching
	 * views.
	 */
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String city = getResources().getString(R.string.city_name);
		// url and zipPath must stay the same between runs, because restoreState finds an earlier
		// task by this pair.
		url = getResources().getString(R.string.service_url) + getResources().getString(R.string.map_pack_path) + city + ".zip";
		zipPath = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.zip_dir) + city + ".zip";

		tvName = (TextView) findViewById(R.id.tv_pack_name);
		tvStatus = (TextView) findViewById(R.id.tv_pack_status);
		progressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.pb_pack);
		btnAction = (Button) findViewById(R.id.btn_pack_action);
		tvName.setText(city + " 离线地图包");
		progressBar.setMax(100);

		((ImgBtn) findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction();
			}
		});
		restoreState();
	}

	/**
	 * Shows what FileDownloader knows about the pack; a running download gets this screen's
	 * listener.
	 */
	private void restoreState() {
		byte status = FileDownloader.getImpl().getStatus(url, zipPath);
		if (isRunning(status)) {
			// replaceListener attaches this screen's listener to the existing task and returns its
			// id, so later pause calls reach that task.
			downloadId = FileDownloader.getImpl().replaceListener(url, zipPath, listener);
			showProgress("下载中", FileDownloader.getImpl().getSoFar(downloadId), FileDownloader.getImpl().getTotal(downloadId));
			btnAction.setText("暂停");
		} else if (status == FileDownloadStatus.paused) {
			downloadId = FileDownloader.getImpl().replaceListener(url, zipPath, listener);
			showProgress("已暂停", FileDownloader.getImpl().getSoFar(downloadId), FileDownloader.getImpl().getTotal(downloadId));
			btnAction.setText("继续");
		} else if (status == FileDownloadStatus.completed && new File(zipPath).exists()) {
			progressBar.setProgress(100);
			tvStatus.setText("已下载");
			btnAction.setText("重新下载");
		} else {
			progressBar.setProgress(0);
			tvStatus.setText("未下载");
			btnAction.setText("下载");
		}
	}

	private static boolean isRunning(byte status) {
		return status == FileDownloadStatus.pending || status == FileDownloadStatus.started
				|| status == FileDownloadStatus.connected || status == FileDownloadStatus.progress
				|| status == FileDownloadStatus.retry || status == FileDownloadStatus.toLaunchPool
				|| status == FileDownloadStatus.toFileDownloadService;
	}

	private void onAction() {
		byte status = FileDownloader.getImpl().getStatus(url, zipPath);
		if (isRunning(status)) {
			// The paused callback, not this method, then updates the text and button.
			FileDownloader.getImpl().pause(downloadId);
			return;
		}
		// A finished pack is fetched again from the start.
		boolean force = status == FileDownloadStatus.completed;
		start(force);
	}

	private void start(boolean force) {
		// The zip folder is created first so the download has somewhere to write.
		new File(zipPath).getParentFile().mkdirs();
		// Two automatic retries happen before error is reported, and progress callbacks are
		// limited to about 100 over the whole download.
		downloadId = FileDownloader.getImpl().create(url)
				.setPath(zipPath)
				.setForceReDownload(force)
				.setAutoRetryTimes(2)
				.setCallbackProgressTimes(100)
				.setListener(listener)
				.start();
		tvStatus.setText("等待下载");
		btnAction.setText("暂停");
	}

	private void showProgress(String state, long soFar, long total) {
		if (total > 0) {
			// The long is multiplied before dividing, so 5242880 of 10485760 bytes gives 50 and
			// shows "5.0M/10.0M".
			progressBar.setProgress((int) (soFar * 100 / total));
			tvStatus.setText(String.format(Locale.CHINA, "%s %.1fM/%.1fM", state, soFar / 1048576f, total / 1048576f));
		} else {
			// An unknown size (total zero or less) shows only the state.
			tvStatus.setText(state);
		}
	}

	/**
	 * 解压到瓦片缓存目录; existing tiles are replaced by the pack's.
	 */
	private void extract() {
		// The unpacking still runs when the screen was closed during the download.
		Context context = destroyed ? getApplicationContext() : this;
		new File(MapTools.defaultPath).mkdirs();
		new ZipExtractorTask(zipPath, MapTools.defaultPath, context, true) {
			@Override
			protected void onPostExecute(Long result) {
				super.onPostExecute(result);
				// The button was disabled in completed and is re-enabled only here, so a new
				// download cannot start while the pack is being unpacked.
				if (!destroyed) {
					tvStatus.setText(result >= 0 ? "已完成" : "解压失败");
					btnAction.setEnabled(true);
				}
			}
		}.execute();
	}

	private final FileDownloadListener listener = new FileDownloadSampleListener() {
		@Override
		protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if (destroyed) return;
			tvStatus.setText("等待下载");
			btnAction.setText("暂停");
		}

		@Override
		protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
			if (destroyed) return;
			// The long getters are used so packs larger than an int can hold still show correct
			// sizes.
			showProgress("下载中", task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
		}

		@Override
		protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if (destroyed) return;
			showProgress("下载中", task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
			btnAction.setText("暂停");
		}

		@Override
		protected void completed(BaseDownloadTask task) {
			LogService.log("map pack downloaded: " + task.getTargetFilePath());
			if (!destroyed) {
				progressBar.setProgress(100);
				tvStatus.setText("下载完成，正在解压");
				btnAction.setText("重新下载");
				btnAction.setEnabled(false);
			}
			// extract is called even when the screen is gone, so a download that finishes after
			// leaving is still unpacked.
			extract();
		}

		@Override
		protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if (destroyed) return;
			showProgress("已暂停", task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
			btnAction.setText("继续");
		}

		@Override
		protected void error(BaseDownloadTask task, Throwable e) {
			// Errors are logged before the destroyed check, so they are recorded even without a
			// screen.
			LogService.log(e);
			if (destroyed) return;
			tvStatus.setText("下载失败，请检查网络后重试");
			btnAction.setText("重试");
		}

		@Override
		protected void warn(BaseDownloadTask task) {
			// The same pack is already being downloaded by another task.
			if (destroyed) return;
			tvStatus.setText("下载中");
		}
	};

	@Override
	protected void onDestroy() {
		// The flag is set before the activity tears down, so callbacks arriving afterwards already
		// see it.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected String getHeadTitle() {
		return "离线地图包下载";
	}

	@Override
	protected int getLayOut() {
		return R.layout.tasks_manager;
	}

}
