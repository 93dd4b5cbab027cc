/*
 * Each instance keeps one dialog's state in fields, so calling record and play on the same
 * instance makes the later call replace the dialog and views. Recording state lives in three
 * fields: recorder (non-null only while capturing), voicePath (the take's file until kept or
 * discarded) and recorded (set by a stop that wrote data), and startRecording, stopRecording and
 * discardClip keep them in step. Two Runnables on a main-looper Handler refresh the time label
 * every TICK and stop themselves once their recorder or player is gone. Every way the dialog
 * closes runs its dismiss listener, which frees the recorder or player and deletes a take that was
 * not kept.
 */
package com.lorvavo.mobile.gm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.service.LogService;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * 录音/播放对话框
 *
 * record: a dialog that records from the microphone into the app's "voice" folder as AAC in an
 * .m4a file ("开始" starts, "停止" stops, "完成" keeps the clip, "取消" throws it away) and hands
 * the kept file's path to the callback. A clip stops by itself after MAX_SECONDS.
 *
 * play: a dialog that plays a clip at once, with its elapsed and total time; "暂停"/"继续"
 * pause and resume, "关闭" stops. The player and recorder are released whenever the dialog
 * closes.
 */
public class DialogVoice {

	/**
	 * Used twice: 120 / 60 gives the "2" in the start hint, and 120 * 1000 ms is the recorder's
	 * maximum duration.
	 */
	private static final int MAX_SECONDS = 120;
	/**
	 * Refresh period in milliseconds; the label shows whole seconds, so each change appears within
	 * 0.2 s.
	 */
	private static final long TICK = 200;

	private final Context context;
	/**
	 * Bound to the main looper so both ticks touch the views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AlertDialog dialog;
	private TextView timeView;
	private TextView stateView;

	private MediaRecorder recorder;
	private String voicePath;
	private long recordStart;
	private boolean recorded;

	private MediaPlayer player;
	private int totalSeconds;

	public DialogVoice(Context context) {
		this.context = context;
	}

	/**
	 * Opens the record dialog; callback.callback(path) runs once a clip has been kept.
	 */
	public void record(final DlgCallback callback) {
		dialog = DlgHelper.loadDlg(context, R.layout.voicedialog, 0.8, 0.32);
		// Back key and outside touches are ignored, so only the buttons end the dialog.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		((TextView) window.findViewById(R.id.name)).setText("录音");
		timeView = (TextView) window.findViewById(R.id.voice_time);
		stateView = (TextView) window.findViewById(R.id.content);
		final Button recordBtn = (Button) window.findViewById(R.id.btn_record);
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		Button done = (Button) window.findViewById(R.id.btn_comfirm);
		timeView.setText(TimeUtils.convertSeconds(0));
		stateView.setText("点击“开始”录音，最长" + MAX_SECONDS / 60 + "分钟");

		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null recorder means idle, so this click starts a take; otherwise it stops the
				// running one.
				if (recorder == null) {
					// A new take replaces the one not yet kept.
					discardClip();
					// On failure startRecording has already shown the error, so the label stays
					// "开始".
					if (startRecording()) {
						recordBtn.setText("停止");
					}
				} else {
					stopRecording();
					recordBtn.setText("重录");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				stopRecording();
				discardClip();
				dialog.dismiss();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				stopRecording();
				// stopRecording runs first so a take still running is finished and can set
				// recorded; a stop that wrote nothing leaves it false.
				if (!recorded || voicePath == null) {
					Toast.makeText(context, "请先录音", Toast.LENGTH_SHORT).show();
					v.setBackgroundColor(context.getResources().getColor(R.color.white));
					return;
				}
				String path = voicePath;
				// Kept: dismissing must not delete it.
				voicePath = null;
				recorded = false;
				dialog.dismiss();
				if (callback != null) {
					callback.callback(path);
				}
			}
		});
		// Runs after every dismissal, including "完成"; stopRecording does nothing when idle and
		// discardClip finds voicePath already null for a kept clip.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				stopRecording();
				discardClip();
			}
		});
	}

	/**
	 * Opens the play dialog for the clip at path; seconds is its length as stored with it, used
	 * when the file itself does not tell.
	 */
	public void play(String path, int seconds) {
		// A negative stored length is shown as 0.
		totalSeconds = Math.max(seconds, 0);
		dialog = DlgHelper.loadDlg(context, R.layout.voicedialog, 0.8, 0.32);
		Window window = dialog.getWindow();
		((TextView) window.findViewById(R.id.name)).setText("播放录音");
		timeView = (TextView) window.findViewById(R.id.voice_time);
		stateView = (TextView) window.findViewById(R.id.content);
		final Button pauseBtn = (Button) window.findViewById(R.id.btn_record);
		Button close = (Button) window.findViewById(R.id.btn_cancel);
		window.findViewById(R.id.btn_comfirm).setVisibility(View.GONE);
		close.setText("关闭");
		pauseBtn.setText("暂停");
		showPlayTime(0);

		// Set before the early returns below, so closing after a failed open still releases the
		// player.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				releasePlayer();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				dialog.dismiss();
			}
		});

		// The dialog stays open with the message; only "关闭" works.
		if (path == null || !new File(path).exists()) {
			stateView.setText("录音文件不存在");
			pauseBtn.setEnabled(false);
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.prepare();
			// The file's length wins when known, e.g. 65400 ms gives 65 s; zero or unknown keeps
			// the stored seconds.
			if (player.getDuration() > 0) {
				totalSeconds = player.getDuration() / 1000;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stops ticking and shows the full length, since the last tick may have shown
					// less.
					handler.removeCallbacks(playTick);
					showPlayTime(totalSeconds);
					stateView.setText("播放完毕");
					pauseBtn.setText("重播");
				}
			});
			player.start();
			stateView.setText("正在播放");
			handler.post(playTick);
		} catch (Exception e) {
			LogService.log(e);
			// The pause listener is never attached on this path, and the button is disabled too.
			releasePlayer();
			stateView.setText("无法播放该录音");
			pauseBtn.setEnabled(false);
			return;
		}

		pauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// player is null once the dialog has been dismissed.
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
					handler.removeCallbacks(playTick);
					stateView.setText("已暂停");
					pauseBtn.setText("继续");
				} else {
					// After the end, start() plays again from the beginning.
					player.start();
					stateView.setText("正在播放");
					pauseBtn.setText("暂停");
					handler.post(playTick);
				}
			}
		});
	}

	private boolean startRecording() {
		File dir = new File(EnvirUtils.getAppDirectory("voice"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named from local time to the second.
		String name = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".m4a";
		voicePath = new File(dir, name).getPath();
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 16 kHz at 32 kbit/s: a full 120 s take is about 32000 * 120 / 8 = 480000 bytes.
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(32000);
			recorder.setOutputFile(voicePath);
			recorder.setMaxDuration(MAX_SECONDS * 1000);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
						// The click listener's button is not reachable here, so it is found again
						// by id in the dialog.
						Button recordBtn = (Button) dialog.getWindow().findViewById(R.id.btn_record);
						recordBtn.setText("重录");
					}
				}
			});
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogService.log(e);
			releaseRecorder();
			// The partial file is removed and the path cleared, so nothing later refers to it.
			new File(voicePath).delete();
			voicePath = null;
			stateView.setText("无法录音，请检查麦克风权限");
			return false;
		}
		// Timing starts only after start() succeeded.
		recordStart = SystemClock.elapsedRealtime();
		recorded = false;
		stateView.setText("正在录音...");
		timeView.setText(TimeUtils.convertSeconds(0));
		handler.post(recordTick);
		return true;
	}

	private void stopRecording() {
		// Removed before the null check so a pending tick is cancelled even when idle.
		handler.removeCallbacks(recordTick);
		if (recorder == null) {
			return;
		}
		// Measured before stop(); truncated, so 5.9 s shows as 5.
		int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
		try {
			recorder.stop();
			recorded = true;
		} catch (RuntimeException e) {
			// stop() right after start() has no data to write; the take is unusable.
			LogService.log(e);
			recorded = false;
		}
		releaseRecorder();
		if (recorded) {
			timeView.setText(TimeUtils.convertSeconds(seconds));
			stateView.setText("录音完成，点击“完成”保存");
		} else {
			// The unusable file is deleted and recorded stays false, so "完成" asks for a new take.
			discardClip();
			stateView.setText("录音时间太短，请重录");
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			// reset before release returns the recorder to its idle state first.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/** Deletes the clip recorded in this dialog that was not kept. */
	private void discardClip() {
		// The delete result is not checked; the path is cleared either way.
		if (voicePath != null) {
			new File(voicePath).delete();
			voicePath = null;
		}
		recorded = false;
	}

	private void releasePlayer() {
		handler.removeCallbacks(playTick);
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
				// already stopped
			}
			player.release();
			player = null;
		}
	}

	private void showPlayTime(int seconds) {
		// Shows elapsed and total as two parts separated by " / ".
		timeView.setText(TimeUtils.convertSeconds(seconds) + " / " + TimeUtils.convertSeconds(totalSeconds));
	}

	private final Runnable recordTick = new Runnable() {
		@Override
		public void run() {
			// The chain ends by itself once stopRecording has released the recorder.
			if (recorder == null) {
				return;
			}
			// Elapsed time from recordStart, e.g. 7400 ms shows 7 s.
			timeView.setText(TimeUtils.convertSeconds((int) ((SystemClock.elapsedRealtime() - recordStart) / 1000)));
			handler.postDelayed(this, TICK);
		}
	};

	private final Runnable playTick = new Runnable() {
		@Override
		public void run() {
			if (player == null) {
				return;
			}
			try {
				// A player in a state that rejects getCurrentPosition ends the chain instead of
				// rescheduling.
				showPlayTime(player.getCurrentPosition() / 1000);
			} catch (IllegalStateException e) {
				return;
			}
			handler.postDelayed(this, TICK);
		}
	};
}
