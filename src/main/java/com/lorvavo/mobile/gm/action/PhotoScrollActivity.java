/*
 * Shows one picture or video, named by a path in the launching intent, and closes the screen when
 * it is tapped. onCreate first calls showImg to fill the view from the intent extras, then
 * initEventListener to hide the header and attach the close-on-tap listeners.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.service.ImgStoreService;

/**
 * 查看图片或视频，点击后关闭
 */
public class PhotoScrollActivity extends  LeafActivity {
    
	@Component(R.id.imgScrollView)
	private ImageView imgScrollView;
	@Component(R.id.vedioview)
	private VideoView vedioview;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, since showImg reads them without a null check.
        showImg();
        initEventListener();
    }

    @Override
    protected int getLayOut() {
        return R.layout.photo_scroll_view;
    }

    @Override
    protected String getHeadTitle() {
        return "巡护照片";
    }
    /***
     * 监听事件
     * */
    private void initEventListener(){
    	// The header is hidden, so the picture or video fills the screen and a tap is the only way
    	// to close it.
    	findViewById(R.id.head).setVisibility(View.GONE);
    	imgScrollView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    	vedioview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void showImg(){
        Intent intent=getIntent();
        // "img" is checked first, so when both extras are set only the picture is shown; with
        // neither, nothing is loaded and the views stay as laid out.
        if ((intent.getExtras().containsKey("img"))&&(intent.getExtras().get("img")!=null)) {
            Bitmap bitmap= ImgStoreService.readImage(intent.getExtras().getString("img"), 500, 500);
            imgScrollView.setImageBitmap(bitmap);
		}else if((intent.getExtras().containsKey("media"))&&(intent.getExtras().get("media")!=null)){
		    // In video mode the image view is hidden, so only the video view is left to take the
		    // closing tap.
		    imgScrollView.setVisibility(View.GONE);//隐藏imgView
		    vedioview.setVisibility(View.VISIBLE);//显示VedioView
		    vedioview.setVideoPath(intent.getExtras().getString("media")); 
		    // The MediaController gives the video its play, pause and seek controls.
		    MediaController mc = new MediaController(this);  
		    vedioview.setMediaController(mc);
		    vedioview.start();  
		    vedioview.requestFocus();
		}
        
	}
    
}
