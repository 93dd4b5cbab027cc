/*
 * Callback for a grid click, with the click details passed in a Bundle.
 */
package com.lorvavo.mobile.gm.widget;

import android.os.Bundle;

/**
 * 网格点击事件接口
 *
 */
public interface GridClickListener {
    public void onClick(Bundle bundle);
}
