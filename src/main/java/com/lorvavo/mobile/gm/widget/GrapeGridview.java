/*
 * GridView that swallows every move event before it reaches the grid, so dragging a finger never
 * scrolls it. Down and up events still pass to GridView, so taps and item clicks work.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GrapeGridview extends GridView{

	public GrapeGridview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GrapeGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeGridview(Context context) {
		super(context);
	}
	/**
	 * 主方法，重写了GridView父类的dispatchTouchEvent()方法，
	 * 当手指按在GridView上移动时，不会响应屏幕滚动事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;// 禁止Gridview进行滑动
		}
		return super.dispatchTouchEvent(ev);
	}
}
