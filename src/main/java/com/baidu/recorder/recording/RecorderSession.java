package com.baidu.recorder.recording;

import com.baidu.recorder.api.SessionStateListener;
import com.baidu.recorder.jni.BRecorderJNI;

public class RecorderSession implements RecorderControl {

	private boolean audioEnabled = true;
	private boolean opened = false;
	private BRecorderJNI recorder;
	private double fps = 0;
	private int frameCount = 0;
	private long lastFpsTime = 0;

	private void setOpened(boolean opened) {
		this.opened = opened;
	}

	public RecorderSession() {
		recorder = new BRecorderJNI();
	}

	/**
	 * 用于是否初始化成功
	 *
	 * @return 已经初始化则返回true，否则返回false
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * 关闭编码器
	 *
	 * @return 原生层的返回值；未打开或录制器不存在时返回-1
	 */
	@Override
	public int close() {
		int ret = -1;
		if (recorder != null) {
			if (isOpened())
				ret = recorder.close();
		}
		// The flag is cleared even when the native close was skipped, so a second close returns -1
		// without reaching the native layer.
		setOpened(false);
		return ret;
	}

	/**
	 * 初始化编码器
	 *
	 * @param filePath 初始化参数
	 * @return 原生层的返回值；录制器不存在时返回-1
	 */
	@Override
	public int open(String filePath) {
		int ret = -1;
		if (recorder != null)
			ret = recorder.open(filePath, audioEnabled);
		setOpened(true);
		return ret;
	}

	/**
	 * 推送视频数据（编码）
	 *
	 * @param buffer 视频数据
	 * @param pts    时间戳
	 * @param dts    时间戳
	 * @return 原生层的返回值；录制器不存在时返回-1
	 */
	@Override
	public int pushVideoFrame(final byte[] buffer, long pts, long dts) {
		
		// Frames are counted whether or not the native recorder exists, so the local rate reflects
		// calls to this method rather than frames the encoder accepted.
		long now = System.currentTimeMillis();
		frameCount++;
		
		// 每隔2秒统计一次推送帧率，间隔达到4秒则清零重新统计
		if((now - lastFpsTime) >= 4*1000) {
			// The first push lands here because lastFpsTime starts at 0. So does any push after a
			// gap of 4 s or more. The stale window is dropped, and fps reads 0 until the next 2 s
			// window closes.
			fps = 0;
			frameCount = 0;
			lastFpsTime = now;
		}else if((now - lastFpsTime) >= 2*1000) {
			// The count includes the current frame: 50 frames over 2500 ms gives 50*1000/2500 = 20
			// fps.
			fps = (double)frameCount*1000 / (double)(now - lastFpsTime);
			frameCount = 0;
			lastFpsTime = now;
		}

		int ret = -1;
		if (recorder != null) {
			ret = recorder.supplyVideoFrame(buffer, (long)pts, (long)dts);
		}
		return ret;
	}

	/**
	 * 设置视频参数
	 *
	 * @param encWidth     编码宽度
	 * @param encHeight    编码高度
	 * @param encIterator  分辨率选择的优先级
	 * @param reportAction 分辨率选择后的处理方式
	 */
	@Override
	public void setVideoOptions(final int encWidth, final int encHeight,
								int encIterator, long reportAction) {
		if (recorder != null)
			recorder.setVideoOptions(encWidth, encHeight, encIterator,
					reportAction);
	}

	/**
	 * 设置音频参数
	 *
	 * @param chancelCount  通道数
	 * @param samplerate    采样率
	 * @param bitrate       码率
	 * @param audioEncodeer 音频编码器类型
	 */
	@Override
	public void setAudioOptions(int chancelCount, int samplerate, long bitrate, long audioEncodeer) {
		if (recorder != null)
			recorder.setAudioOptions(chancelCount, samplerate, bitrate,
					audioEncodeer);
	}

	/**
	 *
	 * 推送音频数据到编码器
	 * @param buffer 音频数据
	 * @param pts 时间戳
	 * @param dts 时间戳
	 * @return 原生层的返回值；录制器不存在时返回-1
	 */

	@Override
	public int pushAudioSamples(byte[] buffer, long pts, long dts) {

		if (recorder != null)
			return recorder.supplyAudioSamples(buffer, pts, dts);
		return -1;
	}

	/**
	 * 设置动态码率(所修改的码率只指视频编码码率)
	 *
	 * @param bitrate 视频编码码率
	 */
	public void setVideoBitrate(long bitrate) {
		if (recorder != null)
			recorder.changeVideoBitrate(bitrate);
	}

	/**
	 * 释放录制器
	 */
	@Override
	public void release() {
		if (recorder != null)
			recorder.release();
	}

	/**
	 * 设置Listener
	 *
	 * @param l 会话状态监听器
	 */
	@Override
	public void setListener(final SessionStateListener l) {
		if (recorder != null)
			recorder.setListener(l);
	}

	/**
	 * 获取当前上传码率（Kbps）
	 */
	public double getUploadBandwidthKbps() {
		if (recorder == null)
			return 0;
		return recorder.getCurrentUploadBandwidthKbps();
	}

	/**
	 * 获取当前上传帧率
	 */
	public double getUploadFps() {
		if (recorder == null)
			return 0;
		return recorder.getCurrentUploadFps();
	}
	
	/**
	 * 获取本地统计的视频推送帧率
	 */
	public double getFps() {
		return fps;
	}
}
