/*
 * Custom title bar that inflates its layout into itself and exposes setters for the heading text
 * and the left and right slots. The XML constructor reads the title attribute before inflating so
 * init can show it; the one-argument constructor leaves the title null.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

public class TitleBar extends LinearLayout{
	private String title;
	
	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TitleBar);
		// Index 0 is the first attribute of the TitleBar styleable; it must be read before init,
		// which copies it into the heading.
		title = a.getString(0);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);

		TextView headTitle = (TextView) this.findViewById(R.id.headTitle);
		headTitle.setText(title);
		
	}
	
	public void setText(String text){
		TextView headTitle = (TextView) this.findViewById(R.id.headTitle);
		headTitle.setText(text);
	}
	
	public void hideLeftView(){
		this.findViewById(R.id.btn_headbtn).setVisibility(View.GONE);
	}
	
	/**
	 * Replaces whatever the left container held, so repeated calls keep only the latest view.
	 */
	public void setLeftView(View view){
		ViewGroup vg = (ViewGroup) this.findViewById(R.id.blc);
		vg.removeAllViews();
		vg.addView(view);
	}
	
	public View getLeftView(){
		// Returns the container itself, not the view added by setLeftView.
		return (ViewGroup) this.findViewById(R.id.blc);
	}
	
	public void setRightView(View view){
		ViewGroup vg = (ViewGroup) this.findViewById(R.id.brc);
		vg.removeAllViews();
		vg.addView(view);
	}
}
