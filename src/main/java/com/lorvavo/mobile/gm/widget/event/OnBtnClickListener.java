/*
 * Single callback that receives the View which was clicked.
 */
package com.lorvavo.mobile.gm.widget.event;

import android.view.View;

/**
 * 按钮点击监听（ImgBtn、ImgTxtBtn、ImgTxtArrowBtn 在切换显示后回调）
 */
public interface OnBtnClickListener {
	void onClick(View v);
}
