/*
 * Clickable row with an image, a label and three optional counter texts for reported, unreported
 * and unread counts. Every constructor calls init first, which inflates the layout and keeps the
 * counter views that the setters later show, hide or fill. The attribute constructor reads the
 * text, image, colour and preset counter strings by index. setImg loads a path or URL through
 * Glide and rounds the corners with ImgUtils. On click, switchShow paints the pressed colour, the
 * caller's listener runs, and 50 ms later the normal background drawable is restored.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;

/**
 * 清丽简洁无投影的自定义button实现
 *
 */
public class ImgTxtArrowBtn extends RelativeLayout {
    private TextView txt_notsync;
    private TextView txt_sync;
    private TextView notReadNum;
    private int txtColor;
    private Drawable btnImg;
    /**
     * True while the pressed colour is showing; the delayed restore sets it back to false.
     */
    private boolean switchStatus = false; //按钮切换状态
    private ImgUtils imgUtils =new ImgUtils();

    /**
     * Builds the button in code from a bitmap and a label; the counter texts are left as inflated.
     */
    public ImgTxtArrowBtn(Context context, Bitmap img, String text) {
        super(context, null);
        init(context);
        ((TextView) this.findViewById(R.id.txt)).setText(text);
        ((ImageView) this.findViewById(R.id.img)).setImageBitmap(img);
    }

    public ImgTxtArrowBtn(Context context, Bitmap img, String text, Bitmap notImg, Integer notNum) {
        super(context, null);
        init(context);
        ((TextView) this.findViewById(R.id.txt)).setText(text);
        ((ImageView) this.findViewById(R.id.img)).setImageBitmap(img);
    }

    public ImgTxtArrowBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // Attributes are read by index: 0 is the image, 4 the unreported text, 5 the reported
        // text, 6 the label and 7 the label colour.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImgTxtArrowBtn);
        //文本与颜色，图片的设值
        ((TextView) this.findViewById(R.id.txt)).setText(ta.getString(6));
        ((ImageView) this.findViewById(R.id.img)).setImageDrawable(ta.getDrawable(0));
        this.btnImg = ta.getDrawable(0);
        // Without a colour attribute, the label falls back to 0xFF4A4A4A.
        txtColor = ta.getColor(7, 0xFF4A4A4A);
        ((TextView) this.findViewById(R.id.txt)).setTextColor(txtColor);
        //提示数值txt的设值
        txt_sync.setText(ta.getString(5));
        txt_notsync.setText(ta.getString(4));
        // Recycling returns the TypedArray to its pool, so it must come after the last read.
        ta.recycle();
    }

    /**
     * Shows the unread counter with the given number; a count of zero is shown as "0", not hidden.
     */
    public void setNotReadNum(Integer num) {
        LogService.log("notReadNum:"+String.valueOf(notReadNum!=null));
        notReadNum.setVisibility(View.VISIBLE);
        notReadNum.setText(num.toString());
    }

    public void hideNotReadNum() {
        notReadNum.setVisibility(View.GONE);
    }

    public void setSyncText(Integer num) {
        // A zero or negative count hides the text instead of showing a zero.
        if (num > 0) {
            txt_sync.setVisibility(View.VISIBLE);
            txt_sync.setText(num + " 已上报");
        } else {
            txt_sync.setVisibility(View.GONE);
        }
    }

    public void setNotSyncText(Integer num) {
        if (num > 0) {
            String temp = num + " 未上报";
            SpannableStringBuilder style = new SpannableStringBuilder(temp);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            // The red span covers only the number, because indexOf returns the number's length.
            // For 12 the text is "12 未上报", and characters 0 and 1 are coloured.
            style.setSpan(span, 0, temp.indexOf(" 未上报"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            txt_notsync.setText(style);
            txt_notsync.setVisibility(View.VISIBLE);
        } else {
            txt_notsync.setVisibility(View.GONE);
        }
    }

    /**
     * Writes free text into the unreported counter view and shows it, replacing anything
     * setNotSyncText put there.
     */
    public void setNumText(String text) {
        txt_notsync.setText(text);
        txt_notsync.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout into this view and keeps the three counter views. It must run before any
     * setter, since the setters use those fields.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.imgtxtarrowbtn, this, true);
        this.setClickable(true);
        this.setFocusable(true);
        txt_sync = (TextView) this.findViewById(R.id.txt_sync);
        txt_notsync = (TextView) this.findViewById(R.id.txt_notsync);
        notReadNum = (TextView) this.findViewById(R.id.txt_notReadNum);
    }

    /**
     * :切换显示
     */
    public void switchShow() {

        if (switchStatus) {
            this.restoreShow();
            switchStatus = false;
        } else {
            // For the pressed look, a plain colour is set on the inner layout; restoreShow
            // replaces it after 50 ms.
            this.findViewById(R.id.imgTxtArrowBtn).setBackgroundColor(this.getResources().getColor(R.color.menu_down_color));
            switchStatus = true;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    switchStatus = false;
                    restoreShow();
                }
            };
            handler.postDelayed(runnable, 50);
        }
    }

    /**
     * 恢复原状显示
     */
    public void restoreShow() {
        // Sets the normal background drawable, not a colour, so the pressed colour is fully
        // replaced.
        this.findViewById(R.id.imgTxtArrowBtn).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.upbtn));
    }

    public void setOnBtnClickListener(final OnBtnClickListener listener) {
        // switchShow runs before the caller's listener. This replaces any click listener set
        // earlier.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchShow();
                listener.onClick(view);
            }
        });
    }

    public void setText(String text) {
        ((TextView) this.findViewById(R.id.txt)).setText(text);
    }

    public void setImg(final Context context, String url) {
        final ImageView mIvImg = (ImageView) findViewById(R.id.img);
        // A null or empty url loads nothing and leaves the current image in place.
        if (null!=url&&!TextUtils.isEmpty(url)){
            final File file =new File(url);

            // Both branches hand the same url to Glide as a bitmap request. The view then gets the
            // ImgUtils rounded copy, not Glide's bitmap.
            if (file.exists()) {
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                mIvImg.setImageBitmap(imgUtils.makeRoundCorner(bitmap));
                            }
                        });
            } else {
                Glide.with(context)

                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                mIvImg.setImageBitmap(imgUtils.makeRoundCorner(bitmap));

                            }
                        });
            }
        }

    }
    /**
     * Clears the image and the label and leaves the counter texts as they are.
     */
    public void reset(){
        ((ImageView) this.findViewById(R.id.img)).setImageBitmap(null);
        ((TextView) this.findViewById(R.id.txt)).setText("");
    }
}
