/*
 * A chat bubble that inflates the chatbox layout into itself and shows text, an image or a voice
 * clip's length. setBackGround chooses the left or right bubble background and also records the
 * direction. setVoice then reads that direction to pick the left or right voice views, so it
 * should come after setBackGround. Images load from a Bitmap, from a server path through Picasso,
 * or from a local file. reset hides all content so the box can be filled again.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.util.MediaUtils;
import com.lorvavo.mobile.gm.util.PicassoAssistant;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChatBox extends LinearLayout {

	private Context context;
	private LinearLayout back;
	private TextView txt;
	private ImageView img;
	private ImageView voiceLeftImg, voiceRightImg;
	private TextView voiceLeftTxt, voiceRightTxt;
	/**
	 * Starts as CHATBOX_LEFT in init and is changed only by setBackGround.
	 */
	private int direction;

	public static final int CHATBOX_LEFT = 0;
	public static final int CHATBOX_RIGHT = 1;

	public ChatBox(Context context, Bitmap img, String txt) {
		super(context, null);
		init(context);
		this.txt.setText(txt);
		this.img.setImageBitmap(img);
	}

	public ChatBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		// Attributes are read by index in the declared order of ChatBox: 0 image, 1 text, 2 voice
		// text, 3 text color, with black as the default color.
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.ChatBox);
		txt.setText(array.getString(1));
		txt.setTextColor(array.getColor(3, context.getResources().getColor(R.color.black)));
		img.setImageDrawable(array.getDrawable(0));
		voiceLeftTxt.setText(array.getString(2));
		voiceRightTxt.setText(array.getString(2));
		array.recycle();
	}

	private void init(Context context) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Attaching to this view makes the later findViewById calls find the layout's children.
		mInflater.inflate(R.layout.chatbox, this, true);
		this.context = context;
		setClickable(true);
		setFocusable(true);
		back = (LinearLayout) findViewById(R.id.back);
		txt = (TextView) findViewById(R.id.txt);
		img = (ImageView) findViewById(R.id.img);
		voiceLeftImg = (ImageView) findViewById(R.id.voice_left_img);
		voiceLeftTxt = (TextView) findViewById(R.id.voice_left_txt);
		voiceRightImg = (ImageView) findViewById(R.id.voice_right_img);
		voiceRightTxt = (TextView) findViewById(R.id.voice_right_txt);
		direction = CHATBOX_LEFT;
	}

	public void setImg(Bitmap bitmap) {
		img.setVisibility(View.VISIBLE);
		img.setImageBitmap(bitmap);
	}
	
	public void setImg(String url){
		img.setVisibility(View.VISIBLE);
		// The path is appended to AsyncWebClient.url_prefix, and Picasso fills the image
		// asynchronously.
		Picasso.with(context).load(AsyncWebClient.url_prefix+url).into(img);
	}

	public void setLocalImg(String url){
		img.setVisibility(View.VISIBLE);
		PicassoAssistant.loadImg(context, new File(url)).into(img, new Callback() {
			@Override
			public void onSuccess() {
				
			}

			@Override
			public void onError() {
				
			}
		});
	}
	
	public void setTxt(String text) {
		// Text replaces the image, so the image is hidden.
		img.setVisibility(View.GONE);
		txt.setVisibility(View.VISIBLE);
		txt.setText(text);
	}

	public void setBackGround(int direction) {
		this.direction = direction;
		if (this.direction == CHATBOX_LEFT)
			back.setBackgroundResource(R.drawable.chatbox_left);
		else
			back.setBackgroundResource(R.drawable.chatbox_right);
	}

	/**
	 * Shows the value from MediaUtils.getVoiceDuration divided by 1000 plus one, followed by a
	 * double quote mark; for an integer duration of 2500 this shows 3".
	 */
	public void setVoice(String path) {
		img.setVisibility(View.GONE);
		if (direction == CHATBOX_LEFT) {
			voiceLeftImg.setVisibility(View.VISIBLE);
			voiceLeftTxt.setVisibility(View.VISIBLE);
			voiceLeftTxt.setText(String.valueOf(MediaUtils
					.getVoiceDuration(context, path) / 1000 + 1)
					+ "\"");
		} else {
			voiceRightImg.setVisibility(View.VISIBLE);
			voiceRightTxt.setVisibility(View.VISIBLE);
			voiceRightTxt.setText(String.valueOf(MediaUtils
					.getVoiceDuration(context, path) / 1000 + 1)
					+ "\"");
		}
	}

	/**
	 * Hides text, image and both voice views and restores the default message drawable. The
	 * background and direction are left unchanged.
	 */
	public void reset(){
		txt.setVisibility(View.GONE);
		voiceLeftImg.setVisibility(View.GONE);
		voiceLeftTxt.setVisibility(View.GONE);
		voiceRightImg.setVisibility(View.GONE);
		voiceRightTxt.setVisibility(View.GONE);
		img.setImageDrawable(context.getResources().getDrawable(R.drawable.message));
		img.setVisibility(View.GONE);
	}
	
}
