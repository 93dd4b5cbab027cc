package com.lorvavo.mobile.gm.domain;

import java.io.Serializable;

/**
 * A nearby ranger shown on the map and in the nearby list: id, name, position and avatar bytes.
 * Not stored; passed between screens as a Serializable extra. Unrelated to message.domain.User.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;//用户id
	private String name;//姓名
	private Double lng;//经度
	private Double lat;//纬度
	/**
	 * The array is stored and returned as is, not copied. Its bytes also travel with the object
	 * when it is passed as an extra.
	 */
	private byte[] bytes;//头像

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
