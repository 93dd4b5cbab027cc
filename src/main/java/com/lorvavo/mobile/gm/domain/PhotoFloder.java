package com.lorvavo.mobile.gm.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A folder of device images: display name, directory path and the photos in it. Not stored.
 */
public class PhotoFloder implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;//文件夹名
	private String dirPath;//文件夹路径
	/**
	 * Serializing a folder also serializes this list and its Photos. The list therefore has to be
	 * a Serializable List implementation.
	 */
	private List<Photo> photoList;//图片

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public List<Photo> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<Photo> photoList) {
		this.photoList = photoList;
	}
}
