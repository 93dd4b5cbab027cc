package com.lorvavo.mobile.gm.geo;

/**
 * 方向变化监听
 */
public interface DirectionListener {
	/**
	 * @param directX 方位角（度，0~360，正北为0，顺时针）
	 * @param directY 俯仰角（度）
	 */
	void onDirectionChange(float directX, float directY);
}
