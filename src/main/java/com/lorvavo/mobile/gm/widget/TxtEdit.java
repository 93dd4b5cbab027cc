/*
 * Labelled text field built from an inflated layout: a title, an edit box and an optional bottom
 * line. The XML constructor inflates first so its views exist. It then applies the styled
 * attributes for the bottom line, initial text, enabled state, required mark and title. Callers
 * read the value with getText and can attach focus and text-change callbacks that forward to their
 * own listeners.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

public class TxtEdit extends LinearLayout{

	private TextView txtTitle;
	private EditText editContent;
	private String text;
	private boolean bottom;
	private View txteditButtom;
	private String msg;
	private boolean requried;
	private OnTextWatcherListener listener;
	
	public TxtEdit(Context context, AttributeSet attrs) {
		super(context, attrs);

		// init must run before the attributes are applied, because it is what finds txtTitle,
		// editContent and txteditButtom.
		init(context);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TxtEdit);
		// Attribute indexes follow the TxtEdit styleable: 0 is the bottom line (shown by default),
		// 1 the initial text, 2 enabled (default true), 3 required (default false) and 4 the
		// title.
		bottom=a.getBoolean(0, true);
		requried = a.getBoolean(3, false);
		
		text=a.getString(1);
		editContent.setText(text);
		
		editContent.setEnabled(a.getBoolean(2, true));
		
		bottom=a.getBoolean(0, true);
		requried = a.getBoolean(3, false);
		
		if(bottom){
			txteditButtom.setVisibility(View.VISIBLE);
		}else{
			txteditButtom.setVisibility(View.GONE);
		}
		
		// A required field gets a red asterisk appended through HTML, so a title "Name" shows as
		// "Name*" with the star in red.
		if(requried){
			txtTitle.setText(Html.fromHtml(a.getString(4)+"<font color='red'>*</font>"));
			txtTitle.setText(Html.fromHtml(a.getString(4)+"<font color='red'>*</font>"));
		}else{
			txtTitle.setText(a.getString(4));
		}
		
		a.recycle();
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.txtedit, this, true);
		txtTitle=(TextView) this.findViewById(R.id.txt);
		editContent = (EditText) this.findViewById(R.id.edit);
		txteditButtom=findViewById(R.id.bottom_line);
		bottom=true;
	}
	
	public void setText(String text) {
		this.text = text;
		editContent.setText(text);
	}
	
	/**
	 * Colours the asterisk red only when the first asterisk is the last character: "Name*"
	 * qualifies, but "A*B*" does not, since its first star is at index 1.
	 */
	public void setTitle(String title){
		if (title.indexOf("*")==title.length()-1) {
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
			stringBuilder.setSpan(foregroundColorSpan, title.length()-1, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			txtTitle.setText(stringBuilder);
		}else {
			txtTitle.setText(title);
		}
	}

	/**
	 * Reads the current text from the edit box and refreshes the cached field, so the result
	 * includes typing done since setText.
	 */
	public String getText() {
		text=editContent.getText().toString();
		return text;
	}


	/**
	 * Uses setOnFocusChangeListener, so a later call replaces the earlier focus callback.
	 */
	public void addTextFocuseWatcherListener(final OnTextFocuseWatcherListener listener){
		editContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				listener.afterTextFocuseChange(hasFocus);
			}
		});
	}
	
	/**
	 * Text watchers are added, not replaced: each call adds another watcher, while the field keeps
	 * only the latest listener.
	 */
	public void addTextWatcherListener(final OnTextWatcherListener listener){
		this.listener = listener;
		editContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				listener.afterTextChanged(editable);
			}
		});
	}
	
	
	
}
