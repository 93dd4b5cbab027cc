/*
 * A popup menu of measuring actions (coverage, distance, discern, area, animalDiscern and
 * cutting), built from pop_measure. Each item dismisses the popup and then calls the matching
 * OnCallBackListener method. The content is measured once at construction, so the show methods can
 * offset the popup by its own width or height before it is laid out. The show paths dim the host
 * window to half alpha, and the dismiss listener restores full alpha. The context passed in must
 * therefore be an Activity.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;

public class PopupWindowMeasure extends PopupWindow {
    private Context context;
    private LinearLayout llCoverage, llDiscern, llDistance, llArea, llAnimalDiscern, llCutting;
    private View lineOne, lineTwo, viewCutting;
    private OnCallBackListener onCallBackListener;
    private DisplayMetrics metrics;

    public interface OnCallBackListener {
        void coverage();

        void distance();

        void discern();

        void area();

        void animalDiscern();

        void cutting();
    }

    /**
     * The listener may be null here and set later through setOnCallBackListener, because each
     * click checks it for null.
     */
    public PopupWindowMeasure(Context context, OnCallBackListener onCallBackListener) {
        super(context);
        this.context = context;
        this.onCallBackListener = onCallBackListener;
        initPopupWindow();
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_measure, null);
        llCoverage = contentView.findViewById(R.id.ll_coverage);
        llDiscern = contentView.findViewById(R.id.ll_discern);
        llDistance = contentView.findViewById(R.id.ll_distance);
        llArea = contentView.findViewById(R.id.ll_area);
        llAnimalDiscern = contentView.findViewById(R.id.ll_animal_discern);
        lineOne = contentView.findViewById(R.id.view_one);
        lineTwo = contentView.findViewById(R.id.view_two);
        llCutting = contentView.findViewById(R.id.ll_cutting);
        viewCutting = contentView.findViewById(R.id.view_cutting);
        initView();
        // UNSPECIFIED specs let the content report its natural size. This fills viewWidth and
        // viewHeight, which showPopupWindowLeft and showAtDropDownCenter rely on.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        viewWidth = contentView.getMeasuredWidth();
        viewHeight = contentView.getMeasuredHeight();
        int weight = getDisplayMetrics(context).widthPixels;
        int height = getDisplayMetrics(context).heightPixels;
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focusable and outside-touchable, together with the transparent background set below, let
        // a tap outside or the back key dismiss the popup, which then triggers the alpha restore.
        setOutsideTouchable(true);
        update();
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
    }

    private void initView() {
        // The cutting item and its divider appear only when RouteApp.cityName equals "JG".
        // cityName must be non-null here, or equals throws.
        if (RouteApp.cityName.equals("JG")) {
            llCutting.setVisibility(View.VISIBLE);
            viewCutting.setVisibility(View.VISIBLE);
        } else {
            llCutting.setVisibility(View.GONE);
            viewCutting.setVisibility(View.GONE);
        }
        llCoverage.setOnClickListener(listener);
        llDistance.setOnClickListener(listener);
        llDiscern.setOnClickListener(listener);
        llArea.setOnClickListener(listener);
        llAnimalDiscern.setOnClickListener(listener);
        llCutting.setOnClickListener(listener);
    }

    /**
     * 弹出窗体相关准备-获得长宽
     */
    int viewWidth, viewHeight;

    /**
     * Toggle: when hidden, shows below parent, shifted right by half of the parent's layout-param
     * width and down 18 px; when showing, dismisses it. A MATCH_PARENT (-1) or WRAP_CONTENT (-2)
     * width divides to 0 or -1, so the shift only has effect for a fixed width.
     */
    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {// 显示在某view正下方
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 18);
            backgroundAlpha(0.5f);
        } else {
            this.dismiss();
        }
    }

    /**
     * Toggle that shows the popup centred over the Activity's decor view, or dismisses it if
     * already showing.
     */
    public void showPopupWindowUp() {
        if (!this.isShowing()) {
            this.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            backgroundAlpha(0.5f);
        } else {
            this.dismiss();
        }
    }

    /**
     * Not a toggle: moves the popup 156 dp left of parent's left edge and raises it by its
     * measured height, so its bottom lines up with parent's bottom.
     */
    public void showPopupWindowLeft(View parent) {
        Log.e("vd", viewHeight + "****");
        this.showAsDropDown(parent, -ConvertUtils.dp2px(156), -viewHeight);
        backgroundAlpha(0.5f);
    }

    /**
     * Centres the popup under v at x = left + width/2 - viewWidth/2 and y = bottom of v. For
     * example, v at x 100 with width 200 and a 150 px popup gives x 125. A GONE view goes to the
     * screen origin without dimming.
     */
    public void showAtDropDownCenter(View v) {
        if (v.getVisibility() == View.GONE) {
            showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
        } else {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            showAtLocation(v, Gravity.NO_GRAVITY,
                    location[0] + v.getWidth() / 2 - viewWidth / 2,
                    location[1] + v.getHeight());
            backgroundAlpha(0.5f);
        }
    }

    /**
     * Alpha applies to the whole Activity window: 0.5f dims it and 1f restores full opacity.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((Activity) context).getWindow().setAttributes(lp);
    }

    public void setOnCallBackListener(OnCallBackListener onCallBackListener) {
        this.onCallBackListener = onCallBackListener;
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every branch dismisses first, so the dim is undone before the chosen action runs.
            switch (v.getId()) {
                case R.id.ll_coverage:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.coverage();
                    }
                    break;
                case R.id.ll_distance:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.distance();
                    }
                    break;
                case R.id.ll_discern:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.discern();
                    }
                    break;
                case R.id.ll_area:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.area();
                    }
                    break;
                case R.id.ll_animal_discern:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.animalDiscern();
                    }
                    break;
                case R.id.ll_cutting:
                    PopupWindowMeasure.this.dismiss();
                    if (onCallBackListener != null) {
                        onCallBackListener.cutting();
                    }
                    break;
            }
        }
    };

    /**
     * Caches the first metrics read; later calls return that same object without querying the
     * display again.
     */
    private DisplayMetrics getDisplayMetrics(Context context) {
        if (metrics != null)
            return metrics;
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
