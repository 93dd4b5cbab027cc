package com.lorvavo.mobile.gm.domain;

import java.io.Serializable;

/**
 * One image on the device, identified by its file path. Not stored.
 */
public class Photo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;//图片路径

	/**
	 * There is no empty constructor. Every Photo starts with a path, which setPath may replace
	 * later.
	 */
	public Photo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
