/*
 * Shows one saved track from the "loadTrack" extra: header rows derived from its times and
 * distance, a list of its recorded events, and three galleries of photos, voice clips and videos
 * gathered from its attached nodes. onCreate creates both services before init, because init fills
 * the text rows and then calls initListView and initGallery, which query them. Each gallery item
 * is turned into a RouteImg thumbnail by showImg. Tapping an item opens loadOperateDlg, which
 * either opens a viewer over imgList or plays the voice clip. onDestroy releases both services.
 */
package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.message.widget.NestedListView;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.DialogVoice;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.util.MediaUtils;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.util.TimeUtils;
import com.lorvavo.mobile.gm.widget.Album;
import com.lorvavo.mobile.gm.widget.AlbumAdapter;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.RouteImg;
import com.lorvavo.mobile.gm.widget.TrackEventAdapter;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 功能：巡护详细
 *  */
public class TrackDetailActivity extends LeafActivity {
	private TrackService trackService;

	/**
	 * Read from the intent in onCreate; every header row in init dereferences it, so it must be
	 * non-null before init runs.
	 */
	private Track track;
	private List<Event> events;

	private EventService eventService;

	private NestedListView eventListView;
	private TrackEventAdapter eventAdapter;
	/**
	 * Holds one map per photo (type 1) or video (type 3) path, in node order; voice clips are
	 * never added, so the viewer opened from the dialog can only page through photos and videos.
	 */
	private ArrayList<Map<String, Object>> imgList;

	/**
	 * Keeps at most two decimals and drops trailing zeros, e.g. 3.14159 becomes "3.14" and 2.0
	 * becomes "2".
	 */
	private static DecimalFormat df = new DecimalFormat("#.##");

	/**
	 * Edge length used for every thumbnail: passed to photo scaling and video thumbnails, and used
	 * as the exact square measure spec for the voice tile.
	 */
	private static int gallerySize = 220;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the launching intent carries extras; a missing bundle fails here with a
		// NullPointerException.
		track = (Track)getIntent().getExtras().get("loadTrack");
		this.eventService = new EventService(this);
		this.trackService = new TrackService(this);

		// The services must already exist here, since init reaches eventService and trackService
		// through its list and gallery steps.
		init();
		initEventListner();
	}


	private void init(){
		((TextView)findViewById(R.id.headTitle)).setText(track.getName());
		((TextView)findViewById(R.id.start_time)).setText("开始时间:  " + TimeUtil.transTime1(track.getStartTime()));
		((TextView)findViewById(R.id.end_time)).setText("结束时间:  " + TimeUtil.transTime1(track.getEndTime()));
		((TextView)findViewById(R.id.distance)).setText("总里程:   " + df.format(track.getDistance()) + "km");
		((TextView)findViewById(R.id.time)).setText("时长:    " + TimeUtil.transTime1(track.getStartTime(), track.getEndTime()));
		// Held as a double so the hour conversion below keeps its fraction.
		double timeDiff = track.getEndTime() - track.getStartTime();//毫秒
		// For example 5,400,000 ms becomes 1.5 h, and a 3 km track then shows a speed of 2 km/h;
		// when start equals end the difference is 0 and the speed row shows "0" instead of
		// dividing.
		timeDiff = timeDiff/3600000;//转成小时
		((TextView)findViewById(R.id.speed)).setText("速度:" + (timeDiff != 0 ? df.format(track.getDistance() / timeDiff) : "0") + "km/h");
		// The task is optional; when it is absent the row is hidden rather than left empty.
		if(track.getTask() != null)
			((TextView)findViewById(R.id.task)).setText("任务:" + track.getTask().getName());
		else
			((TextView)findViewById(R.id.task)).setVisibility(View.GONE);
		// Focus is requested on the first header row so that it, rather than a later view, holds
		// focus when the screen opens.
		TextView tv = (TextView)findViewById(R.id.start_time);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		tv.requestFocus();
		
		initListView();
		initGallery();
	}
	
	private void initEventListner(){
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}


	private void initListView(){
		events = eventService.findByTrack(track.getId());
		((TextView)findViewById(R.id.event_txt)).setText("事件:    " + events.size() + "个");
		eventListView = (NestedListView)findViewById(R.id.eventlist);
		// With no events the list is hidden and neither adapter nor click listener is set, so
		// eventAdapter stays null.
		if(events.size() <= 0){
			eventListView.setVisibility(View.GONE);
		}else{
			eventAdapter = new TrackEventAdapter(this, events);
			eventListView.setAdapter(eventAdapter);
			eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> adapterView,View view, int i, long l) {
		        	// Only one attachment kind opens, checked in the order image, voice, video; of
		        	// a comma-separated value only the last entry is used, e.g. "a.jpg,b.jpg"
		        	// opens "b.jpg". An event with none of the three does nothing.
		        	Event event = (Event) eventAdapter.getItem(i);
		        	String img = event.getImg();
		        	String voice = event.getVoice();
		        	String media = event.getMedia();
		        	if (!TextUtils.isEmpty(img)) {
		        		String[] temp = img.split(",");
		        		String str = temp[temp.length-1];
		    			Intent intent = new Intent(TrackDetailActivity.this, ImgEventActivity.class);
		    			intent.putExtra("url", str);
		    			startActivity(intent);
			        }else if (!TextUtils.isEmpty(voice)) {
			        	String[] temp = voice.split(",");
			        	String str = temp[temp.length-1];
			    		Intent intent = new Intent(TrackDetailActivity.this, MediaEventActivity.class);
			    		// The "type" extra tells MediaEventActivity whether the url is a voice
			    		// clip or a video, since both go to the same screen.
			    		intent.putExtra("type", "event_voice");
			        	intent.putExtra("url", str);
			        	startActivity(intent);
					}else if (!TextUtils.isEmpty(media)) {
						String[] temp = media.split(",");
						String str = temp[temp.length-1];
						Intent intent = new Intent(TrackDetailActivity.this, MediaEventActivity.class);
						intent.putExtra("type", "event_media");
			        	intent.putExtra("url", str);
						startActivity(intent);
					}
		        }
		    });
		}
		
	}

	

	private void initGallery() {
		imgList = new ArrayList<>();
		List<String> imgs = new ArrayList<>();
		List<String> voices = new ArrayList<>();
		List<String> medias = new ArrayList<>();

		// Each node's img, voice and media fields may hold several comma-separated paths; blank
		// fields are skipped by isNotBlank.
		List<TrackNode> nodes = trackService.findAttachNode(track.getId());
		for (TrackNode node : nodes) {
			if (StringUtils.isNotBlank(node.getImg())) {
				String[] temp = node.getImg().split(",");
				for(String img : temp){
					imgs.add(img);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", 1);
					map.put("path", img);
					imgList.add(map);
				}
			}
			if (StringUtils.isNotBlank(node.getVoice())) {
				String[] temp = node.getVoice().split(",");
				for(String voice : temp){
					voices.add(voice);
				}
			}
			if (StringUtils.isNotBlank(node.getMedia())) {
				String[] temp = node.getMedia().split(",");
				for(String media : temp){
					medias.add(media);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", 3);
					map.put("path", media);
					imgList.add(map);
				}
			}
		}

		((TextView)findViewById(R.id.photo_txt)).setText("照片:    " + imgs.size() + "张");
		// The count label above uses every listed path, but showImg adds only files that exist, so
		// the gallery can show fewer items than the label.
		if(imgs.size() > 0){
			Album gallery = (Album)findViewById(R.id.photo_gallery);
			final AlbumAdapter adapter = new AlbumAdapter(this);
			// Each gallery gets its own adapter, and its click listener reads the RouteImg back
			// from that same adapter.
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> adapterView,View view, int i, long l) {
		        	RouteImg routeImg = (RouteImg)adapter.getItem(i);
		        	loadOperateDlg(routeImg);
		        }
		    });
			registerForContextMenu(gallery);
			for(String img : imgs){
				showImg(gallery, adapter, img, 1, 0);
			}
		}

		((TextView)findViewById(R.id.voice_txt)).setText("语音:    " + voices.size() + "个");
		if(voices.size() > 0){
			Album gallery = (Album)findViewById(R.id.voice_gallery);
			final AlbumAdapter adapter = new AlbumAdapter(this);
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					RouteImg routeImg = (RouteImg)adapter.getItem(i);
					loadOperateDlg(routeImg);
				}
			});
			registerForContextMenu(gallery);
			for(String voice : voices){
				// 语音时长，毫秒转成秒
				int voiceTime = MediaUtils.getVoiceDuration(this, voice).intValue()/1000;
					
				// Integer division truncates, e.g. 4,700 ms gives 4 s; a clip under one second
				// gives 0, and showImg then leaves the voice time unset.
				showImg(gallery, adapter, voice, 2,voiceTime);
			}
		}

		((TextView)findViewById(R.id.vedio_txt)).setText("视频:    " + medias.size() + "个");
		if(medias.size() > 0){
			Album gallery = (Album)findViewById(R.id.vedio_gallery);
			final AlbumAdapter adapter = new AlbumAdapter(this);
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					RouteImg routeImg = (RouteImg)adapter.getItem(i);
					loadOperateDlg(routeImg);
				}
			});
			registerForContextMenu(gallery);
			for(String media : medias){
				showImg(gallery, adapter, media, 3, 0);
			}
		}

	}
	
    /**
     * 显示 图片操作对话框
     */
	public AlertDialog loadOperateDlg(final RouteImg routeImg) {
		// BUILD THE DIALOG
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is set, because AlertDialog installs its
		// own layout when first shown and would replace an earlier setContentView.
		alertDialog.show();
		final Window window = alertDialog.getWindow();
		window.setContentView(R.layout.viewdialog);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Sizes the dialog against the default display, e.g. a 1080×1920 screen gives 756×307.
		layoutParams.width = (int) (display.getWidth() * 0.7);
		layoutParams.height = (int) (display.getHeight() * 0.16);
		window.setAttributes(layoutParams);

		final TextView title = (TextView) window.findViewById(R.id.title);
		final TextView view = (TextView) window.findViewById(R.id.view);
		// Types 1, 2 and 3 match the codes used in initGallery; any other type keeps the layout's
		// default texts.
		if(routeImg.getType() == 1){
			title.setText("图片操作");
			view.setText("查看");
		}else if(routeImg.getType() == 2){
			title.setText("音频操作");
			view.setText("播放");
		}else if(routeImg.getType() == 3){
			title.setText("视频操作");
			view.setText("播放");
		}
        
        //照相查看  
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Photos and videos both open PhotoViewActivity with the whole imgList plus the
				// chosen path and type, so the viewer can start at the selected item.
				if (routeImg.getType() == 1 || routeImg.getType() == 3) {
					Intent intent = new Intent(TrackDetailActivity.this, PhotoViewActivity.class);
					intent.putExtra("routeImgs", imgList);
					intent.putExtra("img", routeImg.getData().toString());
					intent.putExtra("imgType", routeImg.getType());
					startActivityForResult(intent, 0);
					alertDialog.dismiss();
				} else if (routeImg.getType() == 2) {
					// Voice clips play in place using the duration stored on the RouteImg by
					// showImg.
					DialogVoice d=new DialogVoice(TrackDetailActivity.this);
					d.play(routeImg.getData().toString(), routeImg.getVoiceTime());
					alertDialog.dismiss();
				}             
				             
			}
		});
		return alertDialog;
	}
	
	
	/**
	 * Picks the thumbnail source by type, and only when the file exists: a scaled photo, a video
	 * frame, or a rendered duration tile. A missing file or a null bitmap skips the item silently.
	 */
	private void showImg(Album gallery, AlbumAdapter adapter, String img, int type,int voiceTime){
		Bitmap bitmap = null;
		if(type == 1 && ImgStoreService.exists(img))
			bitmap = ImgUtils.imageZoomByWH(ImgStoreService.readImage(img, Constants.CONFIG_PHOTOQUALITY_ORIGIN), gallerySize);
		if(type == 3 && ImgStoreService.exists(img))
			bitmap = MediaUtils.createVideoThumbnail(img,gallerySize, gallerySize);
		if(type == 2 && ImgStoreService.exists(img))
			bitmap = voiceImg(voiceTime);
		// Each added item makes the gallery visible and selects the last entry, so after a loop
		// the most recently added item is selected.
		if(bitmap != null){
			RouteImg routeImg = new RouteImg(bitmap, img, type);
			if (voiceTime > 0) {
				routeImg.setVoiceTime(voiceTime);
			}
			adapter.addImg(routeImg);
			gallery.setVisibility(View.VISIBLE);
			gallery.setSelection(adapter.getCount() - 1);

		}
	}

	/**
	 * Draws the voicebitmap layout offscreen as a gallerySize square showing the duration, into an
	 * RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap voiceImg(int voiceTime) {
		View view = LayoutInflater.from(this).inflate(R.layout.voicebitmap,null);

		TextView time = (TextView) view.findViewById(R.id.voice_time);
		time.setText(TimeUtils.convertSeconds(voiceTime));

		view.measure(View.MeasureSpec.makeMeasureSpec(TrackDetailActivity.gallerySize, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(TrackDetailActivity.gallerySize,
						View.MeasureSpec.EXACTLY));
		// Layout is required so getWidth and getHeight return the measured size; without it both
		// are zero and createBitmap cannot build the bitmap.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both services are created in onCreate and released only here, after the superclass
		// teardown.
		trackService.release();
		eventService.release();
	}


	@Override
	protected int getLayOut() {
		return R.layout.trackdetail;
	}


	@Override
	protected String getHeadTitle() {
		// Returns null because init sets the header title from the track name instead.
		return null;
	}
}
