/*
 * Callback that receives the fling details collected by GestureHelper.
 */
package com.lorvavo.mobile.gm.widget;

/**
 * 滑动手势事件接口
 *
 */
public interface GestureListener {
    public void onFling(GestureInfo info);
}
