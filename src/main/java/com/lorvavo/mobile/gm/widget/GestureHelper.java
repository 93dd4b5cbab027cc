/*
 * Turns raw touches on chosen views into fling reports. relation attaches one shared touch
 * listener that feeds each MotionEvent to a GestureDetector, which calls back into this object.
 * onFling then forwards the start and end points and both velocities to the GestureListener as a
 * GestureInfo. The other gesture callbacks do nothing or return false.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动手势帮助类
 *
 */
public class GestureHelper implements GestureDetector.OnGestureListener {

    private GestureDetector detector;
    private GestureListener listener;
    private View.OnTouchListener touchListener;
    private Context context;

    public GestureHelper(Context context, GestureListener listener) {
        this.context = context;
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    /**
     * 设置所在视图的触摸事件
     */
    public void relation(View[] views) {
        // One listener is created lazily and reused for all views. It returns false, so each view
        // still runs its own touch handling.
        if (touchListener == null) {
            this.touchListener = new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            };
        }
        for (View v : views) {
            // A clickable view takes the down event, so the later move and up events reach the
            // listener and a fling can be detected.
            v.setClickable(true);
            v.setOnTouchListener(touchListener);
        }
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * 滑动事件，将滑动信息交给监听器
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {
        GestureInfo info = new GestureInfo(e1.getX(), e1.getY(), e2.getX(),
                e2.getY(), v, v1);
        listener.onFling(info);
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float v1) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
