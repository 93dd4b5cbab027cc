/*
 * One album entry pairing a thumbnail with the file path it came from and a type code; only the
 * voice duration can change after construction.
 */
package com.lorvavo.mobile.gm.widget;

import android.graphics.Bitmap;

/**
 * 相册（Album）中的一项：缩略图及其对应的文件
 * type：1 照片，2 录音，3 视频
 */
public class RouteImg {
	/** 缩略图 */
	private Bitmap img;
	/** 文件路径 */
	private Object data;
	/** 类型：1 照片，2 录音，3 视频 */
	private int type;
	/** 录音时长（秒） */
	private int voiceTime;

	public RouteImg(Bitmap img, String path, int type) {
		this.img = img;
		this.data = path;
		this.type = type;
	}

	public Bitmap getImg() {
		return img;
	}

	/**
	 * Returns the constructor's path as an Object.
	 */
	public Object getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public int getVoiceTime() {
		return voiceTime;
	}

	public void setVoiceTime(int voiceTime) {
		this.voiceTime = voiceTime;
	}
}
