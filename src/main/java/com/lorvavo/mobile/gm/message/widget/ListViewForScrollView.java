package com.lorvavo.mobile.gm.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可放在 ScrollView 中的 ListView
 * It measures itself at the full height of all its rows, so the enclosing ScrollView does the
 * scrolling.
 */
public class ListViewForScrollView extends ListView {

    public ListViewForScrollView(Context context) {
        super(context);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec can hold: the list takes the height of all
        // its rows instead of the height the ScrollView offers.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Every row is laid out at its full height here, so rows are not recycled while scrolling.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
