/*
 * Lets the user take one patrol photo with the device camera app and hands its saved path back to
 * the calling screen. takePhoto sends the capture intent, pointing the camera at a shared temp
 * file, and onActivityResult decodes that file into the photo field, shows it and only then
 * reveals the rotate and confirm buttons. The photo field is shared by the viewer, the rotate
 * button (a quarter turn per tap), the confirm button (compress, save, return the path under
 * "track_photo" with TRACK_TAKEPHOTO_OK) and onDestroy, which recycles it.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;

public class TakePhotoActivity extends LeafActivity {
	
	private ImageView imgViewer;
	private ImageButton rotatebtn;
	private Button confirmbtn;
	/**
	 * Current decoded shot; null until onActivityResult decodes the temp file, and each rotation
	 * replaces it.
	 */
	private Bitmap photo;
	
	@Override
	protected int getLayOut(){
		return R.layout.takephoto;
	}

	@Override
	protected String getHeadTitle() {
		return "巡护拍照";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imgViewer = (ImageView)findViewById(R.id.imgview);
		
		rotatebtn = (ImageButton)findViewById(R.id.rotatebtn);
		// Both buttons start hidden and only appear after a photo has been decoded, so the user
		// cannot confirm or rotate an empty viewer.
		rotatebtn.setVisibility(View.GONE);
		((ImgBtn)findViewById(R.id.btn_headbtn)).setVisibility(View.VISIBLE);
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		confirmbtn = (Button)findViewById(R.id.btn_headrbtn);
		confirmbtn.setVisibility(View.GONE);
		confirmbtn.setText("确定");
		confirmbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo != null) {
					// The saved quality comes from the "route_photoquality" preference, falling
					// back to the medium setting; a null path means the save failed and the screen
					// stays open.
					String imgPath = ImgStoreService.compressAndSaveImage(photo, AppPrefs.getSharedInt(TakePhotoActivity.this, "route_photoquality", Constants.CONFIG_PHOTOQUALITY_MEDIUM));
					if (imgPath != null) {
						// The path is put on the intent that started this screen, and that same
						// intent is returned as the result data.
						getIntent().putExtra("track_photo", imgPath);
						setResult(Constants.TRACK_TAKEPHOTO_OK,getIntent());
						finish();
					}
					else {
						prompt("照片保存失败");
					}
				}
				else{
					prompt("请拍摄一张照片");
				}
			}
		});
		
		rotatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo != null) {
					// Each tap turns the picture 90 degrees, so four taps bring it back to the
					// original orientation.
					photo = ImgUtils.rotateImage(photo, 90);
					imgViewer.setImageBitmap(photo);
				}
			}
		});
		
		if (savedInstanceState == null) {
			// Only a fresh start opens the camera, so a recreated screen does not launch a second
			// capture.
			takePhoto();
		} else {
			// recreated, e.g. after a rotation: the shot still in the temp file is shown again
			onActivityResult(Constants.REQUST_PHOTO_IMG, RESULT_OK, null);
		}
	}
	
	private void takePhoto(){
		File file = new File(ImgStoreService.getTempImgPath());
		// Removes any earlier shot, so the file onActivityResult later reads can only come from
		// this capture.
		if (file.exists()) file.delete();
		
		Uri imageUri = null;
	    // From API 24 a plain file URI may not be passed to another app, so a FileProvider content
	    // URI is built; its authority, package name plus ".img.fileprovider", has to match a
	    // provider declared for the app.
	    if (Build.VERSION.SDK_INT >= 24) {
	    	// the camera writes into the temp folder, which must exist
	    	ImgStoreService.createTempImg();
	    	imageUri = FileProvider.getUriForFile(this, this.getApplication().getPackageName() + ".img.fileprovider", new File(ImgStoreService.getTempImgPath()));
	    }
	    else{
	    	imageUri = ImgStoreService.createTempImg();
	    }
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= 24){
	        // Lets the receiving camera app open the content URI granted through this intent.
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    }
	    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//将拍取的照片保存到指定URI
		startActivityForResult(intent, Constants.REQUST_PHOTO_IMG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code, result code and data are not checked: whether a temp file exists alone
		// decides if there is a photo, which is also why onCreate can call this with null data.
		File file = new File(ImgStoreService.getTempImgPath());
		if (!file.exists()) return;
		
        // Decodes with the default sample size, so a large camera image is read at reduced
        // resolution.
        photo = ImgStoreService.readImage(file.getPath(), Constants.DEFAULT_IMGSAMPLE_SIZE);
		
		if (photo != null) {
			ImgUtils.imageZoom(photo, AppPrefs.getSharedInt(TakePhotoActivity.this, "route_photoquality", Constants.CONFIG_PHOTOQUALITY_MEDIUM));
			imgViewer.setImageBitmap(photo);
			rotatebtn.setVisibility(View.VISIBLE);
			confirmbtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                &&event.getAction()==KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	@Override
	public void onDestroy(){
		// Frees the bitmap's pixel memory; the bitmap must not be drawn after this.
		if (photo != null) {
			photo.recycle();
		}
	
		super.onDestroy();
	}
}
