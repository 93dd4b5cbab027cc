/*
 * Image view that always measures itself as a square of side mWidth and ignores the sizes its
 * parent offers. Only the constructors that take attributes compute mWidth, from the screen width.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvavo.mobile.gm.util.OtherUtils;

public class SquareImageView extends ImageView {
    private Context mContext;

    private int mWidth;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        // This is one third of the screen width after subtracting 4 dp. For example, if dip2px
        // returns 12, a 1080-pixel width gives (1080 - 12) / 3 = 356, with integer division
        // dropping the remainder.
        mWidth = (OtherUtils.getWidthInPx(mContext) - OtherUtils.dip2px(mContext, 4.0F)) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mWidth);
    }
}
