/*
 * Shows pictures and videos as a strip of thumbnails, with the chosen one shown large above it.
 * onCreate reads the item list from the "routeImgs" extra and the starting path from "img" into
 * currentpath, then calls initGallery. initGallery builds a thumbnail for each item that exists,
 * selects the one whose path equals currentpath and shows it. A tap on a thumbnail sets
 * currentpath and calls showCurrent again. currentpath is the state that the gallery and the large
 * view share, and showCurrent must only run after it is set.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.util.MediaUtils;
import com.lorvavo.mobile.gm.widget.Album;
import com.lorvavo.mobile.gm.widget.AlbumAdapter;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.RouteImg;

import java.util.List;
import java.util.Map;

/**
 * 查看巡护事件图片.
 */
public class PhotoViewActivity extends  LeafActivity{

    /**
     * Path of the item in the large view; showCurrent reads it rather than taking a path argument.
     */
    private String currentpath;
    
    @Override
    protected String getHeadTitle() {
        return "";
    }

    @Component( R.id.gallery)
    private Album gallery;
    
    private AlbumAdapter galleryAdapter;
    
    @Component( R.id.imgView)
    private ImageView imgZoomView;
    
    @Component(R.id.videoView)
    private VideoView videoView;
    
    /**
     * Each map holds a "path" value and a "type" value, where type 1 is a picture and type 3 is a
     * video; it stays null when the intent has no "routeImgs".
     */
    private List<Map<String,Object>> list;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header button is made visible and used to close the screen.
        ImgBtn headbtn =(ImgBtn)this.findViewById(R.id.btn_headbtn);
        headbtn.setVisibility(View.VISIBLE);
        headbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
      
        Intent intent=getIntent();
        if (intent.getExtras().containsKey("routeImgs")) {
        	list=(List<Map<String,Object>>)intent.getExtras().get("routeImgs");
        }
        // If this path matches no item that gets a thumbnail, the large view stays empty until a
        // thumbnail is tapped.
        currentpath =  intent.getExtras().getString("img");
        this.initGallery();
        
    }
    
    // type: 1 图片, 3 视频
    private void showCurrent(int type){
    	
    	// A type other than 1 or 3 changes nothing, so the previous item stays on screen.
    	if (type==1) {
    		this.getHead().setText("图片");
			videoView.setVisibility(View.GONE);
			imgZoomView.setVisibility(View.VISIBLE);
			Bitmap bitmap = ImgStoreService.readImage(currentpath, 0);
			
			imgZoomView.setImageBitmap(bitmap);
			
			
		}else if (type==3) {
			this.getHead().setText("视频");
			imgZoomView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			// The video starts playing as soon as it is chosen, with a MediaController for its
			// controls.
			videoView.setVideoPath(currentpath);
		    MediaController mc = new MediaController(this);  
		    videoView.setMediaController(mc);
		    videoView.start();  
		    videoView.requestFocus();
		}
    }
    
    private void initGallery(){
        
        galleryAdapter = new AlbumAdapter(this);
        // Attached first, so a selection made while the list fills is kept.
        gallery.setAdapter(galleryAdapter);
        
        if(list!=null){
            
            for(int i=0;i<list.size();i++){
            	
            	Bitmap bitmap=null;
            	// The type is parsed from its string form, so "3" gives 3; a non-numeric value
            	// throws NumberFormatException.
            	String path =list.get(i).get("path").toString();
            	int type =Integer.parseInt(list.get(i).get("type").toString());
            	// A file that does not exist leaves bitmap null, so that item gets no thumbnail.
            	if ((type==1)&&ImgStoreService.exists(path)) {
            		bitmap = ImgStoreService.readImage(path, Constants.CONFIG_PHOTOQUALITY_ORIGIN);
            		bitmap = ImgUtils.imageZoomByWH(bitmap, 120);
				}
            	if ((type==3)&&ImgStoreService.exists(path)) {
            		// Video thumbnails are built by MediaUtils at 120 by 120.
            		bitmap=MediaUtils.createVideoThumbnail(path, 120,120);
				}
                
                // Only entries with a thumbnail are added, so the selection is the adapter's
                // position, not the list index.
                if(bitmap != null){
                    
                    RouteImg img = new RouteImg(bitmap,path,type);
                    galleryAdapter.addImg(img);

                    if(path.equals(currentpath)){
                    	
                        // For example, if the first two items get no thumbnail and the third
                        // matches currentpath, getCount() is 1 and position 0 is selected.
                        gallery.setSelection(galleryAdapter.getCount() - 1);
                        // The large view is filled as soon as the current item is added.
                        this.showCurrent(type);
                    }
                    
                }
            }
        }
        
        // The click handler reads each item back from the adapter by position, which matches the
        // order the thumbnails were added.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                RouteImg item = (RouteImg) galleryAdapter.getItem(position);
                // The item's data is its path, which becomes the new current path before the large
                // view is refreshed.
                currentpath = item.getData().toString();
                showCurrent(item.getType());
            }
        });
        
        //加上长按相应的context menu
        registerForContextMenu(gallery);
    }

    @Override
    protected int getLayOut() {
        return R.layout.photoview;
    }
}
