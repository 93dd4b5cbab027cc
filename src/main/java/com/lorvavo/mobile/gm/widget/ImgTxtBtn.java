package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Compound button of an image above or beside a text, with an optional unread count badge and a
 * temporary switched look after a click.
 */
public class ImgTxtBtn extends LinearLayout{
	
	private TextView btnTitle;
	private ImageView img;
	private Drawable btnImg;
	
	private String orientation;//控件排列方向 vertical 垂直 horizontal水平
	private Drawable switchImg;//点击切换时的图片
	private Integer delayRestore;//经过多少毫秒恢复正常状态
	private Integer imgWidth;//图片宽度
	private Integer imgHight;//图片高度
	private int textColor;//文字颜色
	private int switchTextColor;//切换状态时文字颜色
	private int backgroundColor;//但按键时背景颜色
	private int textSize;//文字尺寸
	private TextView num;//通知数字
	/**
	 * 用于避免restore操作没有执行的情况
	 */
	private boolean switchStatus=false;

	public ImgTxtBtn(Context context, Bitmap img,String text) {
		super(context, null);
		init(context);

		((TextView) findViewById(R.id.btnTitle)).setText(text);
		((ImageView) findViewById(R.id.btnImg)).setImageBitmap(img);
	}
	
	public ImgTxtBtn(Context context, Bitmap image,String text,Bitmap switchImg,Integer time) {
		super(context, null);
		init(context);

		((TextView) findViewById(R.id.btnTitle)).setText(text);
		((ImageView) findViewById(R.id.btnImg)).setImageBitmap(image);
		// The original-size image shown until the first switch; switchShow later scales it to
		// imgWidth by imgHight.
		this.switchImg = new BitmapDrawable(getResources(), switchImg);
		this.delayRestore = time;
	}
	
	public ImgTxtBtn(Context context, AttributeSet attrs) {
		
		super(context,attrs);
		
		init(context);
		
		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ImgTxtBtn);
		
		btnTitle.setText(ta.getString(R.styleable.ImgTxtBtn_imgTxtBtn_text));
		// Falls back to 13 when the attribute is absent.
		btnTitle.setTextSize(ta.getDimension(R.styleable.ImgTxtBtn_imgTxtBtn_text_size, 13));
		btnImg = ta.getDrawable(R.styleable.ImgTxtBtn_imgTxtBtn_img);

		imgWidth = ta.getInteger(R.styleable.ImgTxtBtn_imgTxtBtn_imgWidth, 30);
		imgHight = ta.getInteger(R.styleable.ImgTxtBtn_imgTxtBtn_imgHight, 30);
		// Only BitmapDrawable images work here; any other drawable type fails the cast.
		if(btnImg!=null)
			img.setImageBitmap(ImgUtils.zoomImage(context, ((BitmapDrawable)btnImg).getBitmap(), imgWidth, imgHight));
		
		switchImg = ta.getDrawable(R.styleable.ImgTxtBtn_imgTxtBtn_switchImg);
		orientation = ta.getString(R.styleable.ImgTxtBtn_imgTxtBtn_orientation);
		textColor = ta.getColor(R.styleable.ImgTxtBtn_imgTxtBtn_textColor, 0xFF4A4A4A);
		switchTextColor = ta.getColor(R.styleable.ImgTxtBtn_imgTxtBtn_switchTextColor, 0xFF4A4A4A);
		backgroundColor = ta.getColor(R.styleable.ImgTxtBtn_imgTxtBtn_backgroundColor, getResources().getColor(R.color.color_toolbar));
		btnTitle.setTextColor(textColor);
		// init already sets "horizontal", but the attribute read just above can reset it to null.
		if(orientation==null)
			orientation="horizontal";
		
		// The delay is read as a string, so a non-numeric value throws NumberFormatException
		// during inflation.
		if(StringUtils.isNotBlank(ta.getString(R.styleable.ImgTxtBtn_imgTxtBtn_delayRestore)))
			delayRestore = Integer.valueOf(ta.getString(R.styleable.ImgTxtBtn_imgTxtBtn_delayRestore));

		
		
		// Any value other than "horizontal" gives a vertical layout.
		if(orientation.equals("horizontal")){
			//控制控件排列情况
			this.setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout)findViewById(R.id.btnContainer)).setOrientation(LinearLayout.HORIZONTAL);
		}
		else{
			this.setOrientation( LinearLayout.VERTICAL);
			((LinearLayout)findViewById(R.id.btnContainer)).setOrientation(LinearLayout.VERTICAL);
		}
		
		//控制控件垂直对齐方式
		((RelativeLayout)findViewById(R.id.btnlayout)).setGravity(ta.getInt(R.styleable.ImgTxtBtn_imgTxtBtn_childGravity, Gravity.CENTER));
		
		// The TypedArray must be recycled after all attributes are read; reading from it later is
		// not allowed.
		ta.recycle();
	}

	/**
	 * Inflates the layout into this view first; every findViewById after this depends on it.
	 */
	private void init(Context context) {
		
		

		LayoutInflater.from(context).inflate(R.layout.imgtxtbtn, this, true);
		this.setClickable(true);
		this.setFocusable(true);
		
		btnTitle = (TextView) findViewById(R.id.btnTitle);
		img = (ImageView) findViewById(R.id.btnImg);
		
		orientation="horizontal";

		num = (TextView) findViewById(R.id.txt_num);
		
	}
	
	/**
	 * 设置新的消息条数
	 */
	public void setNotReadNum(Integer notReadNum){
		// Zero or negative hides the badge; a null count throws on unboxing.
		if(notReadNum>0){
			num.setVisibility(VISIBLE);
			num.setText(notReadNum.toString());
		}else{
			num.setVisibility(GONE);
		}
		
	}
	
	/**
	 * 隐藏知数字按钮显示
	 */
	public void hideNotReadNum(){
		num.setVisibility(GONE);
	}
	
	public Drawable getSwitchImg() {
		return switchImg;
	}

	public void setSwitchImg(Drawable switchImg) {
		this.switchImg = switchImg;
		((ImageView)findViewById(R.id.btnImg)).setImageDrawable(switchImg);
	}

	/**
	 * 切换显示图片
	 */
	public void switchShow(){
		if(switchImg!=null){
			switchStatus=true;
			btnTitle.setTextColor(switchTextColor);
			
			if(switchImg!=null)
				img.setImageBitmap(ImgUtils.zoomImage(getContext(), ((BitmapDrawable)switchImg).getBitmap(), imgWidth, imgHight));

			// With no delay set, the switched image stays until restoreShow is called.
			if(delayRestore!=null)
				new Handler().postDelayed(new Runnable(){
					public void run(){
						switchStatus=false;
						restoreShow();
					}
				}, delayRestore);
		}else{
			if(delayRestore!=null){
				if(switchStatus){
					restoreBack();
					switchStatus=false;
				}else{
					
					findViewById(R.id.btnContainer).setBackgroundColor(getResources().getColor(R.color.menu_down_color));
					switchStatus=true;
					// The posted restore still runs after an early manual restore, which resets
					// the background again with no visible change.
					new Handler().postDelayed(new Runnable(){
						public void run(){
							switchStatus=false;
							restoreBack();
						}
					}, delayRestore);
				}
					
				
			}
		}

	}
	
	/**
	 * 恢复（切换后用）原样式
	 */
	public void restoreShow(){
		img.setImageBitmap(ImgUtils.zoomImage(getContext(), ((BitmapDrawable)btnImg).getBitmap(), imgWidth, imgHight));
		btnTitle.setTextColor(textColor);
	}
	
	/**
	 * 恢复原样式
	 */
	public void restoreBack(){
		findViewById(R.id.btnContainer).setBackgroundColor(backgroundColor);
	}
	

	public void setOnBtnClickListener(final OnBtnClickListener listener){
		this.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The switch is applied before the listener runs, so the listener sees the
				// switched state.
				switchShow();
				listener.onClick(v);
			}
		});
	}
	

	public void setBtnImg(Drawable btnImg) {
		this.btnImg = btnImg;
		img.setImageBitmap(ImgUtils.zoomImage(getContext(), ((BitmapDrawable)btnImg).getBitmap(), imgWidth, imgHight));
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		btnTitle.setTextColor(textColor);
	}
	

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		btnTitle.setTextSize(textSize);
	}

	public void setImgVisible(int visibility){
		img.setVisibility(visibility);
	}

	/**
	 * 设置按钮文字
	 */
	public void setText(CharSequence text){
		btnTitle.setText(text);
	}
	
	/**
	 * 设置圆角显示图片
	 * @param imgPath
	 */
	public void setImg(String imgPath) {
		// Decodes the file once for the check and again for use; any failure falls back to the
		// default head image at 150 by 150.
		if (StringUtils.isNotBlank(imgPath) && new File(imgPath).exists() && BitmapFactory.decodeFile(imgPath) != null) {
			Bitmap bmTemp = BitmapFactory.decodeFile(imgPath);
		    Bitmap bm = ImgUtils.makeRoundCorner(getContext(),bmTemp, 150, 150);
		    img.setImageBitmap(bm);
		} else {
			Bitmap bitmap=ImgUtils.zoomImage(getContext(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.head), 150,150);
		    img.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * 
	 * @param path 用户转给的圆角图片资源路径
	 */
	public void setUerImg(String path){
		// path is appended to the server prefix; on a load error the default head image is shown.
		Picasso.with(getContext()).load(AsyncWebClient.url_prefix+path).error(R.drawable.head).into(img);
	}
	
	/**
	 * 重置
	 */
	public void reset(){
		img.setImageBitmap(null);
		btnTitle.setText("");
	}


}
