/*
 * Turns raw touch events into either a click or a drag of a bitmap copy of the badge. The fields
 * dragging, overlayHost, dragDrawable and startLocation form the drag state: startDrag sets it
 * once the finger passes touchSlop, moveDrag reads it on each move, and endDrag clears it on
 * release or cancel. The drag-out decision uses only the distance between the press point and the
 * release point.
 */
package com.lorvavo.mobile.gm.message.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * 未读数提示红点，可拖拽清除
 * Pressing the badge lifts a copy of it into the window overlay that follows the finger. Released
 * farther than the drag-out distance from where it started, it calls onDragOut (the host hides
 * the badge and clears the count); released nearer it drops back. A press without movement is a
 * normal click.
 */
public class DragPointView extends TextView {

    private OnDragListencer dragListencer;

    /**
     * Raw screen coordinates of the press. Every move and the release are measured from them.
     */
    private float downX, downY;
    /**
     * Decides on release whether to check for a drag-out or to fire a click.
     */
    private boolean dragging;
    private int touchSlop;
    /**
     * 60dp in pixels. At density 3 this is 180px, so a release counts as a drag-out only if it is
     * more than 180px from the press.
     */
    private float dragOutDistance;

    private View overlayHost;
    private BitmapDrawable dragDrawable;
    /**
     * The badge's top-left corner in root-view coordinates at the start of the drag. moveDrag adds
     * the finger offset to it.
     */
    private int[] startLocation = new int[2];

    public DragPointView(Context context) {
        this(context, null);
    }

    public DragPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // An 18dp minimum in both directions keeps a one-digit count round on the oval background.
        // The side padding only widens the badge for longer text.
        int size = dp2px(18);
        setMinWidth(size);
        setMinHeight(size);
        setMinimumWidth(size);
        setMinimumHeight(size);
        int padding = dp2px(3);
        setPadding(padding, 0, padding, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragOutDistance = dp2px(60);
    }

    public void setDragListencer(OnDragListencer dragListencer) {
        this.dragListencer = dragListencer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // 拖动期间不让父容器（如 ViewPager）抢走触摸事件
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true on the press claims the gesture, so the move, up and cancel
                // events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Example: with touchSlop 24px, a move of dx 15 and dy 20 gives a distance of 25
                // and starts the drag. Smaller movements still end as a click.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    startDrag();
                }
                if (dragging) {
                    moveDrag(dx, dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (dragging) {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    endDrag();
                    // Measured from the press point, not from the path taken, so dragging far away
                    // and back before release drops the badge back.
                    if (Math.hypot(dx, dy) > dragOutDistance && dragListencer != null) {
                        dragListencer.onDragOut();
                    }
                } else {
                    performClick();
                }
                return true;
            }
            // A cancel, for example when an ancestor takes the gesture, restores the badge without
            // calling onDragOut or firing a click.
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (dragging) {
                    endDrag();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 把红点的图像放到根视图的浮层中，原位置的红点暂时透明
     */
    private void startDrag() {
        // If the view has not been laid out, dragging stays true but dragDrawable stays null, so
        // moveDrag does nothing until release.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Snapshots the badge while it is still opaque, so the copy shows the current count.
        draw(new Canvas(bitmap));
        dragDrawable = new BitmapDrawable(getResources(), bitmap);
        overlayHost = getRootView();
        int[] hostLocation = new int[2];
        overlayHost.getLocationInWindow(hostLocation);
        getLocationInWindow(startLocation);
        // Converts window coordinates to the root view's own space, which is where its overlay
        // draws.
        startLocation[0] -= hostLocation[0];
        startLocation[1] -= hostLocation[1];
        dragDrawable.setBounds(startLocation[0], startLocation[1],
                startLocation[0] + getWidth(), startLocation[1] + getHeight());
        overlayHost.getOverlay().add(dragDrawable);
        // While transparent, the badge keeps its place in the layout and still receives touches.
        // endDrag makes it opaque again.
        setAlpha(0f);
    }

    private void moveDrag(float dx, float dy) {
        if (dragDrawable == null) {
            return;
        }
        // Float offsets are truncated, so a dx of 12.7 moves the copy by 12px.
        int left = startLocation[0] + (int) dx;
        int top = startLocation[1] + (int) dy;
        dragDrawable.setBounds(left, top, left + getWidth(), top + getHeight());
        overlayHost.invalidate();
    }

    private void endDrag() {
        dragging = false;
        if (dragDrawable != null && overlayHost != null) {
            overlayHost.getOverlay().remove(dragDrawable);
        }
        dragDrawable = null;
        overlayHost = null;
        // Runs before onDragOut, so the listener finds the badge opaque and must hide it itself.
        setAlpha(1f);
    }

    private int dp2px(float dp) {
        // Truncates toward zero: 18dp at density 2.625 is 47.25, which gives 47px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 红点被拖出后回调
     */
    public interface OnDragListencer {
        /**
         * Called from the release in onTouchEvent, after the copy has been removed from the
         * overlay.
         */
        void onDragOut();
    }
}
