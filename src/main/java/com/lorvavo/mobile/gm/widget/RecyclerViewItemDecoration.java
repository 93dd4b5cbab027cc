/*
 * Item decoration that gives every item in a RecyclerView the same fixed pixel offset on each
 * side.
 */
package com.lorvavo.mobile.gm.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private int top = 0;
    private int bottom = 0;
    private int left = 0;
    private int right = 0;

    /**
     * The single-value form leaves only a bottom gap between items.
     */
    public RecyclerViewItemDecoration(int space) {
        this.bottom = space;
    }

    /**
     * The argument order is top, bottom, left, right, not the order Rect uses.
     */
    public RecyclerViewItemDecoration(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
        outRect.top = top;
    }
}
