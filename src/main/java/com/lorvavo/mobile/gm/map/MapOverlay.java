/*
 * Map overlay exposing its underlying object and a Bundle of extra data.
 */
package com.lorvavo.mobile.gm.map;

import android.os.Bundle;

/**
 * 浮动对象
 * 
 * 
 */
public interface MapOverlay {
    /**
     * 取得对象
     */
    Object getOverlay();

    Bundle getExtraInfo();
}
