/*
 * Holds one immutable form field as a key and value, and toString joins them as key=value without
 * encoding.
 */
package com.lorvavo.mobile.gm.net;

/**
 * 请求参数(表单字段)
 */
public class Param {
	private final String key;
	private final String value;

	public Param(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
