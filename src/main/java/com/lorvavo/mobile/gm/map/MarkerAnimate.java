/*
 * Drives a marker animation from a background thread: start resets the step to 1 and launches run,
 * which posts MSG_WHAT_ANIMATEMARKER to the given handler every 500 ms while the step is at most
 * 20. Each affect call shows the marker's label if hidden, advances the step and sets the
 * marker.animate and marker.lock flags in its extra info. run clears marker.animate when it
 * finishes, and setTargetMarker clears marker.lock on the marker being replaced.
 */
package com.lorvavo.mobile.gm.map;

import android.os.Handler;
import com.lorvavo.mobile.gm.context.Constants;

/**
 * 定位动画
 * 
 */
public class MarkerAnimate implements Runnable {
	
	/**
	 * 字体颜色
	 */
	private int fontColor;
	/**
	 * 卡片颜色
	 */
	private int bgColor;
	/**
	 * 定位图标
	 */
	private RouteMarker targetMarker;
	/**
	 * 动画步骤
	 */
	private Integer animateStep;
	private Thread thread;
	private Handler handler;

	public MarkerAnimate(RouteMarker targetMarker, int fontColor2,
			int bgColor2, Handler handler) {
		this.targetMarker = targetMarker;
		this.fontColor = fontColor2;
		this.bgColor = bgColor2;
		this.handler = handler;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public RouteMarker getTargetMarker() {
		return targetMarker;
	}

	public void setTargetMarker(RouteMarker targetMarker) {
		// marker.lock stays on a marker after run ends; it is only removed here.
		if (this.targetMarker != null)
			this.targetMarker.getExtraInfo().remove("marker.lock");
		this.targetMarker = targetMarker;
	}

	public void affect() {
		if (!this.targetMarker.isLabelShow()) {
			this.targetMarker.showLabel();
		}
		animateStep++;
		this.targetMarker.getExtraInfo().putBoolean("marker.animate", true);
		this.targetMarker.getExtraInfo().putBoolean("marker.lock", true);
	}

	public void start() {
		// Only a thread that is running or sleeping is interrupted, and the interrupt just ends
		// its current sleep early.
		if (thread != null
				&& (thread.getState() == Thread.State.RUNNABLE || thread
						.getState() == Thread.State.TIMED_WAITING)) {
			thread.interrupt();
		}
		// 先设定步骤再启动线程,避免线程读取到未初始化的步骤
		animateStep = 1;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		// Posts MSG_WHAT_ANIMATEMARKER every 500 ms until affect has moved animateStep past 20; if
		// nothing calls affect, the loop never ends.
		while (animateStep <= 20) {
			handler.sendEmptyMessage(Constants.MSG_WHAT_ANIMATEMARKER);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		targetMarker.getExtraInfo().remove("marker.animate");
	}
}
