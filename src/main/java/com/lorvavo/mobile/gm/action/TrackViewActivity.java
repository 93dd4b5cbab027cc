/*
 * Shows one recorded patrol track on the map and lets the user inspect, upload, share or delete
 * it. onCreate reads the Track from the intent, loads its nodes and wires the listeners. Once the
 * map reports it has loaded, drawLine fetches nodes in batches of 100 on a background executor and
 * posts start, end, media-marker and polyline messages to handlerTrack, which draws them on the UI
 * thread. drawEvent adds event markers, and tapping a marker opens an info window that launches a
 * media or event viewer. Deletion relies on imgPaths, which is filled as nodes are drawn, and on
 * the events list that drawEvent fills.
 */
package com.lorvavo.mobile.gm.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapGeoInfo;
import com.lorvavo.mobile.gm.map.MapOverlay;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.map.event.OnMapScreenShotListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMakerClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapChangeListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.SectionCallback;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.ButtonUtils;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.util.SyncUtils;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class TrackViewActivity extends MapActivityArcGis {

	private LocationInfo locationInfo;
	/**
	 * File names taken from the comma-separated image, voice and media fields of nodes with type
	 * greater than 0. The list is created lazily by addImgPaths and read when the track is
	 * deleted.
	 */
	private List<String> imgPaths;
	/**
	 * Path of the last composed share image, written by setShareMapImg just before shareMsg reads
	 * it.
	 */
	private String sharedImgPath;
	private Track  track;
	@Component(R.id.upLoad_share)
	private RelativeLayout upLoad_share;
	@Component(R.id.head_delete)
	private ImgBtn head_delete;
	@Component(R.id.upLoad)
	private LinearLayout upLoad;
	@Component(R.id.head_sync)
	private ImgBtn head_sync;
	@Component(R.id.cutline)
	private View cutline;
	private ProgressDialog progressDialog;
	/**
	 * Keeps at most two decimal places and drops trailing zeros, so 3.14159 becomes "3.14" and 2.0
	 * becomes "2". Shared by the info bar and the share image.
	 */
	private static DecimalFormat df = new DecimalFormat("#.##");
	private MapOverlay   line;
	private int count = 0;
	private EventService  eventService;
	private List<Event> events;
	private TrackService  trackService;
	private Collection<TrackNode>  trackNodes;
	/**
	 * Every drawn point in fetch order. The handler reads it in the end-marker case to fit the
	 * camera to the whole route.
	 */
	private  List<MapPoint>  routePoints;
	/**
	 * Built in onCreate with no Looper argument, so it binds to the UI thread's looper. That lets
	 * the background batch callback hand drawing work back to the thread that owns the map.
	 */
	private Handler handlerTrack;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventService = new EventService(this);
		// The activity must be started with a Track in the "loadTrack" extra; without any extras,
		// getExtras() returns null and this line throws.
		track = (Track) getIntent().getExtras().get("loadTrack");
		trackService = new TrackService(this);
		// Nodes are loaded up front only so that the delete action can remove them; drawing
		// fetches them again in batches.
		trackNodes = trackService.findNodes(track.getId());
		progressDialog = new ProgressDialog(this);
		handlerTrack = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: MSG_WHAT_STARTMARKER start marker, MSG_WHAT_ENDMARKER end marker
				// and camera fit, MSG_WHAT_DRAWLINE polyline for one batch, MSG_WHAT_DRAWMARKER
				// media marker for a node.
				switch (msg.what) {
				case Constants.MSG_WHAT_DRAWLINE:  {
					//画线
					line = map.drawPolyline(0xAA1309D5, 8,(List<MapPoint>) msg.obj,false);
					progressDialog.dismiss();
					break;
				}
				case Constants.MSG_WHAT_STARTMARKER: {
					//探测开始
					MapPoint point = (MapPoint) msg.obj;
					map.createMarker(point, null, R.mipmap.track_his_start,
							"", null,false,55,70,true);
					map.centerTo(point);
					break;
				}
				case Constants.MSG_WHAT_ENDMARKER: {
					MapPoint point = (MapPoint) msg.obj;
					map.createMarker(point, null, R.mipmap.track_his_dest,
							"", null,false,55,70,true);
					map.moveCamera(routePoints);
					progressDialog.dismiss();
					break;
				}
				case Constants.MSG_WHAT_DRAWMARKER: {
					TrackNode tn = (TrackNode)msg.obj;
					drawMarker(tn);
					break;
				}
				}
			}	
		};
		// The listeners are registered after track is set, because initEventTrackListener reads
		// track.getIsSync() to hide the delete controls. Drawing itself waits for the map-loaded
		// callback.
		initMapTrackListener();
		initEventTrackListener();
		initTrack();
	}
	public void initTrack() {
		((TextView) findViewById(R.id.title)).setText(track.getName());
		((TextView) findViewById(R.id.track_time)).setText(TimeUtil.transTime1(track.getStartTime(),track.getEndTime()));
		((TextView) findViewById(R.id.track_dis)).setText(df.format(track.getDistance()));
		// The duration in milliseconds is divided by 3,600,000 to get hours. For example,
		// 5,400,000 ms gives 1.5 h, and a distance of 3 then shows a speed of "2".
		double h = (double) (track.getEndTime() - track.getStartTime())/(1000 * 60 * 60);
		String speed ="0";
		// A zero duration would divide by zero, so the speed stays "0".
		if (h != 0) {
			speed = df.format(track.getDistance() / h);
		}
		((TextView) findViewById(R.id.track_speed)).setText(speed);
	}
	public void drawLine() {
		progressDialog.setMessage("巡护路线加载中，请稍后...");
		progressDialog.show();
		routePoints =  new ArrayList<MapPoint>();
		// The total node count is the only way the batch callback can tell which node is the last,
		// because batches arrive separately.
		final int count = trackService.count(track);
        asyncExecute(new AsyncExecutor() {
			@Override
			public void execute() {
				// handleData is called once per batch of up to 100 nodes. Each batch builds its
				// own point list and ends with one polyline message, so 250 nodes give polylines
				// of 100, 100 and 50 points.
				trackService.batchFetchNodes(track,100,new SectionCallback<Collection<TrackNode>>(){

					@Override
					public void handleData(Collection<TrackNode> data) {
						List<MapPoint>  li = new ArrayList<MapPoint>();
						for (TrackNode n : data) {
							// Uses the field i declared further down, not a local, so the count
							// carries across batches. The start marker fires at i == 1 and the end
							// marker at i == count.
							i++;
							MapPoint point = new MapPoint(n.getLng(), n.getLat(), n.getCordType());
						    routePoints.add(point);
						    li.add(point);
							 //探测开始
							 if (i == 1) {
								 Message msg = new Message();
								 msg.what = Constants.MSG_WHAT_STARTMARKER;
								 msg.obj = point;
								 handlerTrack.sendMessage(msg);
							 } 
							 //结束点
							 if(i == count) {
								 Message msg = new Message();
								 msg.what = Constants.MSG_WHAT_ENDMARKER;
								 msg.obj = point;
								 handlerTrack.sendMessage(msg);
							 }
						     // Only nodes with a positive type carry media. Their file names are
						     // collected for deletion and a media marker is drawn for each one.
						     if (n.getType() > 0) {
									addImgPaths(n);
									Message msg = new Message();
									msg.what = Constants.MSG_WHAT_DRAWMARKER;
									msg.obj = n;
									handlerTrack.sendMessage(msg);
								}
						}
						Message msg = new Message();
						msg.what = Constants.MSG_WHAT_DRAWLINE;
						msg.obj = li;
						handlerTrack.sendMessage(msg);
					}
					
				});
			}
        });
	}
	  /**
	   * Uses the photo icon by default. The voice icon is used only when a node has voice and
	   * neither image nor media, and the video icon only when it has media alone. A node with more
	   * than one kind, such as image plus voice, keeps the photo icon. The three file lists are
	   * stored in the marker extras for the info-window click.
	   */
	  public  void drawMarker(TrackNode tn){
			int type = R.mipmap.track_photo_pic;
			if(tn.getVoice()!=null&&tn.getImg()==null&&tn.getMedia()==null){
			 type = R.mipmap.voice_marker;
			}
			if(tn.getMedia()!=null&&tn.getImg()==null&&tn.getVoice()==null){
			 type = R.mipmap.vedio_marker;
			}
			RouteMarker marker = map.createMarker(
					new MapPoint(tn.getLng(), tn.getLat()), tn.getId().toString(),
					type, "", new Point(0, 15), false,55,70,true);
			marker.getExtraInfo().putInt("markerType", Constants.MARKER_TYPE_TRACK);
			marker.getExtraInfo().putString("track_photo", tn.getImg());
			marker.getExtraInfo().putString("track_voice", tn.getVoice());
			marker.getExtraInfo().putString("track_media", tn.getMedia());
	    }
	  
   private void drawEvent(){
	   // The result is kept in the events field because the delete action passes the same list to
	   // removeEvents.
	   events = eventService.findByTrack(track.getId());
		if (events != null) {
			for(Event e :events){
				RouteMarker marker = map.createMarker(new MapPoint(e.getLng(), e.getLat()), e.getId().toString(), R.mipmap.descri_marker,
						"", new Point(0, 15), false,55,70,true);
				// The int is stored through putSerializable as a boxed Integer. The click handlers
				// still read it back with getInt.
				marker.getExtraInfo().putSerializable("markerType",Constants.MARKER_TYPE_TRACK_EVENT);
				marker.getExtraInfo().putSerializable("event",e);
			}
		} 
   }
   private  void addImgPaths(TrackNode data){
	   if (imgPaths == null) {
		   imgPaths = new ArrayList<String>();
	   }
	   // Each field may hold several comma-separated names. For example, "a.jpg,b.jpg" adds two
	   // entries.
	   if (data.getImg() != null) {
			String[] imgNames = data.getImg().split(",");
			for (String img : imgNames) {
				imgPaths.add(img);
			}
	   }
	   if (data.getVoice() != null) {
		    String[] voiceNames = data.getVoice().split(",");
		    for (String voice : voiceNames) {
		    	imgPaths.add(voice);
		    }
		}
	   if (data.getMedia() != null) {
			String[] mediaNames = data.getMedia().split(",");
			for (String media : mediaNames) {
				imgPaths.add(media);
		   }
		}
   }
	private void initMapTrackListener() {
	   map.setOnRouteMapLoaded(new OnRouteMapLoadedListener(){
		@Override
		public void onMapLoaded() {
			   // Both drawing steps wait for this callback, because markers and lines need a
			   // loaded map.
			   drawLine();
			   drawEvent();
		}
	   }); 
		map.setOnMapChangeListener(new OnRouteMapChangeListener() {
			@Override
			public void onMapChange(MapGeoInfo mapGeoInfo) {
			}
		});
		map.setOnMarkerClickListener(new OnRouteMakerClickListener() {
			@Override
			public boolean onMarkerClick(final RouteMarker marker) {
				// Only media and event markers carry markerType. The start and end markers have no
				// extras, so a tap on them closes any open info window. Returning true marks the
				// click as handled.
				if (marker.getExtraInfo().containsKey("markerType")) {
					showInfoWindow(marker, "查看", 120, 120);
				} else {
					map.hideInfoWindow(); 
				}
				return true;
			}
		});
	}
	public void showInfoWindow(final RouteMarker marker, String content,int raduisXPlus, int raduisYPlus) {
		View clickView = createMarkerPopMenu(marker,content);
		map.showInfoWindow(marker, clickView, raduisXPlus, raduisYPlus); 
	}
	
	private View createMarkerPopMenu(final RouteMarker marker, String popwindow) {
		View menu = this.getLayoutInflater().inflate(R.layout.custom_info_window, null);
		TextView onemin = (TextView) menu.findViewById(R.id.content);
		onemin.setText(popwindow);
		onemin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击巡护点，查看详细信息
				if (marker.getExtraInfo().getInt("markerType") == Constants.MARKER_TYPE_TRACK) {
					Intent intent = new Intent(TrackViewActivity.this,MediaNodeViewActivity.class);
					intent.putExtra("img", marker.getExtraInfo().getString("track_photo"));
					intent.putExtra("voice", marker.getExtraInfo().getString("track_voice"));
					intent.putExtra("media", marker.getExtraInfo().getString("track_media"));
					TrackViewActivity.this.startActivityForResult(intent, 0);
					//点击事件
				} else if (marker.getExtraInfo().getInt("markerType") == Constants.MARKER_TYPE_TRACK_EVENT) {
					Intent intent = new Intent(TrackViewActivity.this,EventSetActivity.class);
					intent.putExtra("event", (Event)marker.getExtraInfo().get("event"));
					TrackViewActivity.this.startActivity(intent);
				}
				
			}
		});
		return menu;
	}

	private void initEventTrackListener() {
		((ImgBtn) findViewById(R.id.btn_headbtn))
		.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
	
			}

		});
		head_sync.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the upload and share panel between GONE and VISIBLE.
				if(upLoad_share.getVisibility()==View.GONE){
					upLoad_share.setVisibility(View.VISIBLE);
				}else{
					upLoad_share.setVisibility(View.GONE);
				}
			}

		});
		upLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The body runs only when ButtonUtils.isFastClickTrack returns false for a 3000 ms
				// window.
				if (!ButtonUtils.isFastClickTrack(3*1000)) {
					// When the stored value is 1, or when the key is unset (default 1), a login
					// dialog is shown instead of uploading.
					int isLog = AppPrefs.getSharedInt(TrackViewActivity.this,"user_login", 1);
		            if(isLog==1){
		            	DlgHelper.loginDialog(TrackViewActivity.this);
		            }else{
		    			//同步巡护轨迹
		    			final SyncUtils syncUtils = new SyncUtils(TrackViewActivity.this,"巡护路线上报");
		    			upLoadFile(syncUtils);
		            }
				}

			}
		});
		findViewById(R.id.lineShare).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.upLoad_share).setVisibility(View.GONE);
				// Sharing works in two steps. The map later delivers a screenshot to this
				// listener, which composes the share image and then opens the share chooser with
				// its path.
				map.setMapScreenShotListener(new OnMapScreenShotListener() {
					@Override
					public void onMapScreenShot(Bitmap bitmap) {
						setShareMapImg(bitmap);
						shareMsg("分享到：", sharedImgPath);
					}
				});
			}
		
		});
		//隐藏删除
		if(track.getIsSync()==1){
			head_delete.setVisibility(View.GONE);
			cutline.setVisibility(View.GONE);
		}
		//删除操作
		head_delete.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View v) {

				final PromptDialog dialog = new PromptDialog(TrackViewActivity.this);
				dialog.setMessage("删除路线将会删除该次巡护下所有记录，是否确认？");  // 这里修改弹出窗口中间的文字的。
				dialog.setNegativeButton("取消").setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						v.setBackgroundColor(getResources().getColor( R.color.light_green));
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton("确定").setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setBackgroundColor(getResources().getColor( R.color.light_green));
								dialog.dismiss();
								// 系统删除操作
								if (imgPaths != null && imgPaths.size() > 0) {
									for (String imgPath : imgPaths) {
										ImgStoreService.delImg(imgPath);
									}
								}
								trackService.removeNodes(trackNodes);
								eventService.removeEvents(events);
								trackService.remove(track);
								TrackViewActivity.this.setResult(Constants.TRACKDEL_RESULT_OK,TrackViewActivity.this.getIntent());
								TrackViewActivity.this.finish();
							}
						});
			}
		});
		//加号
		((ImageView) findViewById(R.id.btn_show)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				findViewById(R.id.searchFrame).startAnimation(
						AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.frameshowani));
				findViewById(R.id.searchFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_show).setVisibility(View.GONE);
			}
		});
		ImgBtn dingwei = (ImgBtn) findViewById(R.id.btn_lm);
		dingwei.setOnBtnClickListener(new OnBtnClickListener() {

			@Override
			public void onClick(View v) {
				if (locationInfo != null) {
					map.centerTo(locationInfo.getPoint());
				}
			}
		});
		findViewById(R.id.track_info_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Gives brief press feedback by setting the pressed color and restoring the frame
				// drawable after 20 ms. It then opens the detail screen for the same track.
				v.setBackgroundColor(getResources().getColor( R.color.menu_down_color));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						 v.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame));
					}
				}, 20);

				Intent intent = new Intent(TrackViewActivity.this,TrackDetailActivity.class);
				intent.putExtra("loadTrack", track);
				startActivity(intent);
			}
			
		});
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the EventService created in onCreate.
		eventService.release();
	}
	/**
	 * Node counter shared with the batch callback in drawLine. It starts at 0 and is never reset
	 * in the shown code.
	 */
	int i = 0;
	private void upLoadFile(final SyncUtils syncUtils){
		asyncExecute(new AsyncExecutor(){
			@Override
			public void execute() {
			  // The upload runs on the executor so that it does not block the UI thread. SyncUtils
			  // carries the progress title that was given to it.
			  syncUtils.uploadTrack(track,trackService);	
			}
		});
	}
	@Override
	protected View getMapView() {
		return findViewById(R.id.mapView);
	}

	@Override
	protected int getLayOut() {
		return R.layout.trackview;
	}

	/**
	 * Renders a share card from the shareimg layout, using the map screenshot as its background.
	 * The card repeats the name, time, distance and speed shown in the info bar and adds the time
	 * of the shot.
	 */
	public void setShareMapImg(Bitmap  mapImgPath){
		// 获得屏幕截图
        final String formatTime  = TimeUtil.transTime1(Calendar.getInstance().getTimeInMillis());
	    LayoutInflater factory = LayoutInflater.from(this);
	    View dialogView = factory.inflate(R.layout.shareimg, null);
	    BitmapDrawable bd = new BitmapDrawable(mapImgPath);
	    dialogView.findViewById(R.id.shareImgId).setBackgroundDrawable(bd);
	    ((TextView) dialogView.findViewById(R.id.title)).setText(track.getName());
		((TextView) dialogView.findViewById(R.id.track_time)).setText(TimeUtil.transTime1(track.getStartTime(),track.getEndTime()));
		((TextView) dialogView.findViewById(R.id.track_dis)).setText(df.format(track.getDistance()));
		double h = (double) (track.getEndTime() - track.getStartTime())/(1000 * 60 * 60);
		String speed ="0";
		if (h != 0) {
			speed = df.format(track.getDistance() / h);
		}
		((TextView) dialogView.findViewById(R.id.track_speed)).setText(speed);
		((TextView) dialogView.findViewById(R.id.shotTime)).setText(formatTime);
		Display display = getWindowManager().getDefaultDisplay();
		// The inflated view is never attached to a window, so it is measured to the exact screen
		// size and laid out by hand. Without this its width and height would be 0, and
		// Bitmap.createBitmap would throw.
		dialogView.measure(View.MeasureSpec.makeMeasureSpec(display.getWidth(), View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(display.getHeight(), View.MeasureSpec.EXACTLY));  
		dialogView.layout(0, 0, dialogView.getMeasuredWidth(),dialogView.getMeasuredHeight());  
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		Bitmap bitmap  = Bitmap.createBitmap(dialogView.getWidth(),dialogView.getHeight(), Bitmap.Config.RGB_565 );   
		Canvas canvas = new Canvas(bitmap);  
		dialogView.draw(canvas); 
		int photoQuality = AppPrefs.getSharedInt(this, "route_photoquality", Constants.CONFIG_PHOTOQUALITY_MEDIUM);
		// The compression quality comes from the route_photoquality preference, defaulting to
		// medium. The saved path is kept for shareMsg.
		sharedImgPath = ImgStoreService.compressAndSaveImage(bitmap,photoQuality);
	}
	
	/** 分享功能 
	 * @param activityTitle 选择器标题 * @param imgPath 图片路径，不分享图片则传null
	 */ 
	public void shareMsg(String activityTitle, String imgPath) { 
		 Intent intent = new Intent("android.intent.action.SEND"); 
		 // A null or empty path shares plain text. An existing file is attached as an image
		 // stream. A path that is given but is not an existing file sets neither a type nor a
		 // stream.
		 if (imgPath == null || imgPath.equals("")) { 
		 intent.setType("text/plain"); // 纯文本 
		 } else { 
			 File f = new File(imgPath); 
			 if (f.exists() && f.isFile()) { 
			 intent.setType("image/jpg"); 
			 Uri u = Uri.fromFile(f); 
			 intent.putExtra(Intent.EXTRA_STREAM, u); 
			 } 
		}
		 // The chooser intent is started with FLAG_ACTIVITY_NEW_TASK set on the inner send intent.
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 startActivity(Intent.createChooser(intent, activityTitle)); 
	}
}
