/*
 * Serializable point along a track that carries its map position, map overlay, sequence, location
 * type and the images taken there. Images accumulate in one comma-separated string, and release
 * deletes every file named in it.
 */
package com.lorvavo.mobile.gm.widget;

import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.util.FileUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class TrackStep implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private MapPoint position;
	private String img;
	private MapOverlay overlay;
	private Integer sequence;
	
	private Integer locType;
	
	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getLocType() {
		return locType;
	}

	public void setLocType(Integer locType) {
		this.locType = locType;
	}

	public TrackStep(MapPoint position) {
		super();
		this.setPosition(position);
	}

	public String getImg() {
		return img;
	}

	/**
	 * Appends instead of replacing once a value is set: setting "a.jpg" then "b.jpg" leaves
	 * "a.jpg,b.jpg". A blank existing value is simply overwritten.
	 */
	public void setImg(String img) {
		if(StringUtils.isNotBlank(this.img)){
			this.img=this.img+","+img;
			return;
		}
		this.img = img;
	}

	public MapOverlay getOverlay() {
		return overlay;
	}

	public void setOverlay(MapOverlay overlay) {
		this.overlay = overlay;
	}

	public MapPoint getPosition() {
		return position;
	}

	public void setPosition(MapPoint position) {
		this.position = position;
	}
	
	/**
	 * Deletes each comma-separated image file but leaves the img string unchanged, so a second
	 * call tries the same paths again.
	 */
	public void release(){
		if(StringUtils.isNotBlank(img)){
			String[] allImg=img.split(",");
			for(String imgPath:allImg){
				FileUtils.deleteFile(imgPath);
			}
		}
	}
}
