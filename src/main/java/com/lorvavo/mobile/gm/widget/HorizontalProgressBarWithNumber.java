/*
 * Draws the progress as one horizontal line through the view's middle, broken by the percentage
 * text at the current point: a reached segment, the text, then an unreached segment. The
 * constructor converts the text size from sp and the gap and line heights from dp. onMeasure asks
 * for enough height to fit the thicker line or the text, and onDraw recomputes all positions from
 * getProgress and getMax on every draw.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * 带百分比数字的水平进度条
 * 已完成部分、百分比文字、未完成部分依次画在一条线上，文字跟随进度移动。
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {

	private static final int DEFAULT_REACHED_COLOR = 0xFF2E7D32;
	private static final int DEFAULT_UNREACHED_COLOR = 0xFFD3D6DA;
	private static final int DEFAULT_TEXT_COLOR = 0xFF2E7D32;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int reachedColor = DEFAULT_REACHED_COLOR;
	private int unreachedColor = DEFAULT_UNREACHED_COLOR;
	private int textColor = DEFAULT_TEXT_COLOR;
	private float textSize;
	private float textOffset;
	private float reachedHeight;
	private float unreachedHeight;

	public HorizontalProgressBarWithNumber(Context context) {
		this(context, null);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		// Defaults to the platform's horizontal progress bar style.
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textSize = sp2px(12);
		textOffset = dp2px(6);
		reachedHeight = dp2px(2);
		unreachedHeight = dp2px(2);
		paint.setTextSize(textSize);
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// An exact height is kept; otherwise the wanted height is the vertical padding plus the
		// larger of the two line heights and the text height, capped by the offered size under
		// AT_MOST.
		if (heightMode != MeasureSpec.EXACTLY) {
			float textHeight = paint.descent() - paint.ascent();
			int wanted = (int) (getPaddingTop() + getPaddingBottom()
					+ Math.max(Math.max(reachedHeight, unreachedHeight), Math.abs(textHeight)));
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		// Moves the origin to the left padding and the vertical centre, so every line drawn at y 0
		// runs through the middle.
		canvas.translate(getPaddingLeft(), getHeight() / 2f);

		int max = getMax();
		// A max of 0 gives 0 instead of dividing by zero, and progress above max is clamped.
		// Example: progress 30 of 200 gives 0.15 and the text "15%".
		float radio = max > 0 ? getProgress() * 1.0f / max : 0;
		if (radio > 1) {
			radio = 1;
		}
		float totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		String text = (int) (radio * 100) + "%";
		float textWidth = paint.measureText(text);
		float progressX = radio * totalWidth;
		boolean noNeedUnreached = false;
		// Keeps the text inside the bar. Example: width 300, text 30 wide and 95% progress put the
		// text at 285, which would overflow, so it moves to 270 and no unreached line is drawn.
		if (progressX + textWidth > totalWidth) {
			progressX = totalWidth - textWidth;
			noNeedUnreached = true;
		}

		// 已完成部分
		float endX = progressX - textOffset / 2;
		if (endX > 0) {
			paint.setColor(reachedColor);
			paint.setStrokeWidth(reachedHeight);
			canvas.drawLine(0, 0, endX, 0, paint);
		}

		// 百分比文字
		paint.setColor(textColor);
		// The ascent is negative, so this offset centres the glyphs on the line.
		float textY = -(paint.descent() + paint.ascent()) / 2;
		// Clamped to 0 for a bar narrower than the text, where the text would otherwise start left
		// of the padding.
		canvas.drawText(text, Math.max(progressX, 0), textY, paint);

		// 未完成部分
		if (!noNeedUnreached) {
			// Starts half the gap after the text's right edge.
			float startX = progressX + textOffset / 2 + textWidth;
			paint.setColor(unreachedColor);
			paint.setStrokeWidth(unreachedHeight);
			canvas.drawLine(startX, 0, totalWidth, 0, paint);
		}
		// Undoes the translation so it does not carry into later drawing.
		canvas.restore();
	}

	private float dp2px(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private float sp2px(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
}
