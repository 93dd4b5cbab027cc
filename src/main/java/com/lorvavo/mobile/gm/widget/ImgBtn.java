/*
 * Button that shows one image and briefly swaps to a second image when clicked. The constructor
 * inflates the layout, then reads the normal and the replacement drawables from the ImgBtn
 * attributes by index. setOnBtnClickListener runs switchShow before the caller's listener.
 * switchShow posts a restore of the normal image 100 ms later.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

/**
 * 图片按钮
 *
 */
public class ImgBtn extends LinearLayout {
    private ImageView imgView;
    private Drawable img;
    private Drawable replaceImg;
    /**
     * True while the replacement image is meant to be showing; the delayed restore sets it back to
     * false.
     */
    private boolean switchStatus = false; //按钮切换状态

    public ImgBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, because it assigns imgView, which is used just below.
        init(context);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImgBtn);
        // Attribute index 1 holds the replacement image and index 0 the normal one.
        this.replaceImg = ta.getDrawable(1);
        this.img = ta.getDrawable(0);
        imgView.setImageDrawable(img);
        ta.recycle();
    }

    public void setOnBtnClickListener(final OnBtnClickListener listener) {
        // Replaces any click listener set earlier on this view.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchShow();
                listener.onClick(view);
            }
        });
    }


    /**
     * :切换显示
     */
    public void switchShow() {
        if (switchStatus) {
            this.restoreShow();
            switchStatus = false;
        } else {
            imgView.setImageDrawable(replaceImg);
            switchStatus = true;
            // The Handler binds to the calling thread's Looper, so switchShow must be called on a
            // thread that has one, such as the UI thread.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    switchStatus = false;
                    restoreShow();
                }
            };
            handler.postDelayed(runnable, 100);
        }
        if (replaceImg != null){
            imgView.setImageDrawable(replaceImg);
        }
    }

    /**
     * 替换显示，这个需即时按钮改变时才调用，不需要延时器
     */
    public void replaceShow() {
        // Shows the replacement image without any delayed restore.
        imgView.setImageDrawable(replaceImg);
    }

    /**
     * 恢复原状显示
     */
    public void restoreShow() {
        imgView.setImageDrawable(img);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.imgbtn, this,
                true);
        imgView = (ImageView) findViewById(R.id.btnImg);
    }
}
