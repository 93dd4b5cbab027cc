/*
 * Records a short 3GP video from the camera and returns its file path to the caller. The first tap
 * on record opens the camera, sets up MediaRecorder, starts recording and starts a one-second
 * countdown Handler. A second tap, or the countdown reaching zero, stops recording and returns the
 * path in the "media" extra with result code 53. The stop button releases the camera and deletes a
 * file being recorded. flag is the shared state that tells onClick whether to start or finish.
 */
package com.lorvavo.mobile.gm.action;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.widget.ImgBtn;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class VideoRecordActivity extends LeafActivity implements
		View.OnClickListener {

	/**
	 * flag holds VIDEO_STOP until the recorder starts and VIDEO_START from then on; a failed stop
	 * puts it back to VIDEO_STOP so no path is returned.
	 */
	private static final int VIDEO_STOP = 0; // 点击事件flag。

	private static final int VIDEO_START = 1; // 点击事件flag。

	@Component(R.id.surfaceView)
	private SurfaceView surfaceView; // 预览view

	@Component(R.id.iv_live)
	private ImgBtn record; // 开始拍摄

	@Component(R.id.stop)
	private ImgBtn stop; // 停止拍摄

	@Component(R.id.time_left)
	private TextView timeLeft;

	private Camera camera; // 系统相机。

	private MediaRecorder mediarecorder; // 录制视频的类

	private Integer flag;

	/**
	 * Output file of the current recording, set when recording starts; it is either returned in
	 * the result or deleted.
	 */
	private String path;

	/**
	 * Seconds left in the countdown shown in timeLeft; it starts at 10 and is not reset within one
	 * activity.
	 */
	private Integer nowTime = 10;

	@Override
	protected int getLayOut() {
		return R.layout.video;
	}

	@Override
	protected String getHeadTitle() {
		return null;
	}

	private Handler handler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 320 by 240 matches the size set on the recorder.
		surfaceView.getHolder().setFixedSize(320, 240); // 设置分辨率
		surfaceView.getHolder().setKeepScreenOn(true);// SurfaceHolder接口，设置屏幕常亮
											
		getHead().setVisibility(View.GONE);
		// Each message lowers nowTime, shows it, and posts the next message a second later. Trace:
		// from 10 the label reads 00：9 after one second and 00：0 after ten; the eleventh message
		// finds 0 and calls onClick(record), which stops and returns the video.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (nowTime > 0) {
					nowTime--;
					timeLeft.setText("00：" + String.valueOf(nowTime));
					handler.sendEmptyMessageDelayed(1, 1000);
				} else {
					onClick(record);
				}
			};
		};

		flag = VIDEO_STOP;

		record.setOnClickListener(VideoRecordActivity.this);
		stop.setOnClickListener(VideoRecordActivity.this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stop:
			// The recorder is released before the camera it records from.
			if (mediarecorder != null) {
				try {
					mediarecorder.stop();
				} catch (RuntimeException e) {
					// Stopped before any frame was captured; the file is deleted below.
				}
				mediarecorder.release();
				mediarecorder = null;
			}
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			finish();
			// finish only schedules closing, so the delete below still runs and a recording in
			// progress is discarded.
			if (flag == VIDEO_START) {
				ImgStoreService.delImg(path);
			}
			break;
		case R.id.iv_live:
			if (flag == VIDEO_START) {
				if (mediarecorder != null) {
					try {
						mediarecorder.stop();
					} catch (RuntimeException e) {
						// Stopped before any frame was captured: the empty file is deleted and not
						// returned.
						ImgStoreService.delImg(path);
						flag = VIDEO_STOP;
					}
					mediarecorder.release();
					mediarecorder = null;
				}
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				// Only a recording that stopped cleanly is handed back; otherwise the activity
				// finishes without setting this result.
				if (flag == VIDEO_START) {
					getIntent().putExtra("media", path);
					this.setResult(53, getIntent());
				}
				finish();
			} else {
				try {

					// unlock hands the camera to MediaRecorder; 90 degrees on both the preview and
					// the orientation hint give portrait video.
					camera = Camera.open();
					camera.setDisplayOrientation(90);
					camera.unlock();
					String path = EnvirUtils.getAppDirectory("mp4");
					CharSequence sysTimeStr = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
					// The file name is a 24-hour timestamp inside the "mp4" folder.
					this.path = path+"/"+sysTimeStr+".3gp";
					File videopath = new File(this.path);
					// The "mp4" directory is created if it is missing, so setOutputFile gets an
					// existing folder.
					if(!videopath.getParentFile().exists()){
						videopath.getParentFile().mkdirs();
					}
					// MediaRecorder needs this order: sources, then output format, then size,
					// frame rate and encoders, then output file and preview, then prepare and
					// start.
					mediarecorder = new MediaRecorder();// 创建mediarecorder对象
					mediarecorder.setCamera(camera);
					// 设置录制视频源为Camera(相机)
					mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediarecorder.setOrientationHint(90);
					mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediarecorder.setVideoSize(320, 240);
					// Five frames per second, with H264 video and AMR_NB audio.
					mediarecorder.setVideoFrameRate(5);
					mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					
					// 设置视频文件输出的路径
					mediarecorder.setOutputFile(this.path);
					// 设置捕获视频图像的预览界面
					mediarecorder.setPreviewDisplay(surfaceView.getHolder()
							.getSurface());
					// 准备、开始

					mediarecorder.prepare();
					mediarecorder.start();
					// The countdown starts only after start succeeded.
					handler.sendEmptyMessageDelayed(1, 1000);
					// 修改标记flag
					flag = VIDEO_START;
					record.replaceShow();
				} catch (IOException e) {
					e.printStackTrace();
					// The camera and recorder are let go, so the next tap can open the camera.
					mediarecorder.release();
					mediarecorder = null;
					camera.release();
					camera = null;
				}
			}

			break;
		default:
			break;
		}

	}

}
