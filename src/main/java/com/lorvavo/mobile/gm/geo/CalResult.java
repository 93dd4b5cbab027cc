package com.lorvavo.mobile.gm.geo;

import java.io.Serializable;

/**
 * 两点间距离与方位角的计算结果
 * Passed in a message bundle ("calrs"), hence Serializable.
 */
public class CalResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 距离（米）
	 */
	private double distance;
	/**
	 * 方位角（度，正北为0，顺时针）
	 */
	private double angle;

	/**
	 * Both values are stored unchecked; nothing here keeps the angle in 0~360 or the distance
	 * non-negative.
	 */
	public CalResult(double distance, double angle) {
		this.distance = distance;
		this.angle = angle;
	}

	public double getDistance() {
		return distance;
	}

	public double getAngle() {
		return angle;
	}
}
