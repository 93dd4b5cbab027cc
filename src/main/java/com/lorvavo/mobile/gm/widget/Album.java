/*
 * A Gallery that can be declared in XML layouts and adds no behaviour of its own.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class Album extends Gallery {
	public Album(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
