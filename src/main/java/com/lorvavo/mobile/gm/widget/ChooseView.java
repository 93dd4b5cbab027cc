/*
 * A titled choice of two or three radio buttons, with the labels and the visibility of the third
 * option taken from XML attributes. A selection, whether made by tapping or by setIndex, marks the
 * view as checked. The selection is reported to a CheckedListener as index 0, 1 or 2, with this
 * view as the source.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

public class ChooseView extends LinearLayout {
    private String title;
    private String textOne;
    private String textTwo;
    private String textThree;
    
    private boolean isShowThree;

    /**
     * Becomes true on the first selection; nothing in this class sets it back to false.
     */
    private boolean checked = false;
    private int index = -1;
    private CheckedListener checkedListener;

    /**
     * Must run after construction, since it uses the buttons created in initView. Indices 0 to 2
     * check the matching button, which also reaches the group's change listener when the state
     * changes. Any other value is only stored.
     */
    public void setIndex(int index) {
        this.index = index;
        switch (index) {
            case 0:
                checked = true;
                rbOne.setChecked(true);
                break;
            case 1:
                checked = true;
                rbTwo.setChecked(true);
                break;
            case 2:
                checked = true;
                rbThree.setChecked(true);
                break;
            default:
                break;
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCheckedListener(CheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public ChooseView(Context context) {
        this(context, null);
    }

    public ChooseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChooseView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Attributes are read by styleable index: 4 title, 1 first label, 3 second label, 2 third
     * label, 0 show-third flag (default false). With no attrs, all are null or false.
     */
    public ChooseView(Context context, AttributeSet attrs, int defStyleAttr, int defOb) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray attr = this.getResources().obtainAttributes(attrs, R.styleable.ChooseView);
            title = attr.getString(4);
            textOne = attr.getString(1);
            textTwo = attr.getString(3);
            textThree = attr.getString(2);
            isShowThree = attr.getBoolean(0,false);
            attr.recycle();
        }
        // Runs after the attributes are read, because it applies them to the views.
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View contactView = inflate.inflate(R.layout.view_choose, this, true);
        tvTitle = (TextView) contactView.findViewById(R.id.tv_title);
        rg = (RadioGroup) contactView.findViewById(R.id.rg_choose);
        rbOne = (RadioButton) contactView.findViewById(R.id.rb_one);
        rbTwo = (RadioButton) contactView.findViewById(R.id.rb_two);
        rbThree = (RadioButton) contactView.findViewById(R.id.rb_three);
        // Null or empty labels leave the layout's own texts in place.
        if (!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(textOne)){
            rbOne.setText(textOne);
        }
        if (!TextUtils.isEmpty(textTwo)){
            rbTwo.setText(textTwo);
        }
        if (!TextUtils.isEmpty(textThree)){
            rbThree.setText(textThree);
        }
        // The third option is GONE rather than INVISIBLE, so it takes no space when hidden.
        rbThree.setVisibility(isShowThree?VISIBLE:GONE);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each button id maps to index 0, 1 or 2. Any other id, such as when the group is
                // cleared, changes nothing.
                switch (checkedId) {
                    case R.id.rb_one:
                        checked = true;
                        if (checkedListener != null) {
                            checkedListener.checked(ChooseView.this,0);
                        }
                        break;
                    case R.id.rb_two:
                        checked = true;
                        if (checkedListener != null) {
                            checkedListener.checked(ChooseView.this,1);
                        }
                        break;
                    case R.id.rb_three:
                        checked = true;
                        if (checkedListener != null) {
                            checkedListener.checked(ChooseView.this,2);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Receives the ChooseView and the selected index, 0 to 2.
     */
    public interface CheckedListener{
        void checked(View v, int index);
    }

    /**
     * These views are assigned in initView.
     */
    TextView tvTitle;

    RadioGroup rg;

    RadioButton rbOne, rbTwo, rbThree;
}
