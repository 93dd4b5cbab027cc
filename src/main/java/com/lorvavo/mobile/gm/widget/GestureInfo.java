/*
 * Immutable record of one swipe, fixed in the constructor with its start and end points and its x
 * and y velocities; only the start and end Y have getters.
 */
package com.lorvavo.mobile.gm.widget;

/**
 * 滑动手势信息：起点、终点坐标及横纵向速度
 *
 */
public class GestureInfo {
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private float velocityX;
    private float velocityY;

    public GestureInfo(float startX, float startY, float endX, float endY,
                       float velocityX, float velocityY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndY() {
        return endY;
    }
}
