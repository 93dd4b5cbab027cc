/*
 * Runs the map home screen: it builds the helper services, wires every button and map listener,
 * and connects to a separate location process. Outgoing requests go through transferProcess, which
 * packs an Intent's extras into a Messenger message for the bound service, or starts the service
 * with the Intent when no messenger is available. Replies come back either through mMessenger or
 * as broadcasts to LocationReceiver, and both end in handleLocation, which updates locationInfo
 * and redraws through uiService. workStatus (idle or tracking), tasks and locationInfo are shared
 * by the button handlers, restore logic and location handling. onCreate must construct the
 * services before the listeners and the track restore run, and binding to the process waits until
 * the map reports it has loaded.
 */
package com.lorvavo.mobile.gm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.EventSetActivity;
import com.lorvavo.mobile.gm.action.MapActivityArcGis;
import com.lorvavo.mobile.gm.action.MediaNodeViewActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TakePhotoActivity;
import com.lorvavo.mobile.gm.action.TrackViewActivity;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.error.ExceptionHandler;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.error.TrackException;
import com.lorvavo.mobile.gm.geo.CalResult;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.geo.SearchResult;
import com.lorvavo.mobile.gm.map.MapGeoInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.MapResultCallback;
import com.lorvavo.mobile.gm.map.MarkerAnimate;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.map.amap.AMapSearcher;
import com.lorvavo.mobile.gm.map.amap.AMapWeather;
import com.lorvavo.mobile.gm.map.event.OnRouteMakerClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapChangeListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapClickListener;
import com.lorvavo.mobile.gm.map.event.OnRouteMapLoadedListener;
import com.lorvavo.mobile.gm.map.event.SearchReciveListener;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LocationService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.service.UpdateService;
import com.lorvavo.mobile.gm.service.tool.LocateUIService;
import com.lorvavo.mobile.gm.service.tool.LocationProcessService;
import com.lorvavo.mobile.gm.service.tool.TraceLocateService;
import com.lorvavo.mobile.gm.service.tool.TrackInfo;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.AnimatUtils;
import com.lorvavo.mobile.gm.util.DataSynEventTask;
import com.lorvavo.mobile.gm.util.DataSynEventTrack;
import com.lorvavo.mobile.gm.util.DialogVoice;
import com.lorvavo.mobile.gm.util.DlgCallback;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.MediaUtils;
import com.lorvavo.mobile.gm.util.SysUtils;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.MyFileDownloadListener;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolYOnTouchListener;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolyEventListener;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolyOnTouchEvent;
import com.lorvavo.mobile.gm.util.SynEvents;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.lorvavo.mobile.gm.widget.GrapeGridview;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.ImgTxtBtn;
import com.lorvavo.mobile.gm.widget.SearchReciveAdapter;
import com.lorvavo.mobile.gm.widget.WGridAdapter;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends MapActivityArcGis{
	/**
	 * Counts completions of the arrival sound; reset to 0 for each route-node broadcast before
	 * playback starts.
	 */
	private int count;
	/**
	 * Holds the task or point marker whose info window was opened most recently from a marker
	 * click.
	 */
	private RouteMarker focusMarker = null;
	private TraceLocateService traceLocateService;
	/**
	 * Dismissed by controlHandler on the task-download success and error messages, so it must be
	 * shown and non-null before either message arrives.
	 */
	private ProgressDialog taskprogress; 
	/**
	 * A point chosen from the search result list; the weather button prefers it over the own fix,
	 * and btn_lm clears it.
	 */
	private MapPoint currentPoint;
	/**
	 * switchWorkStatus only allows moves into or out of the idle state; tracking is the only other
	 * state used here.
	 */
	private static final int ACTIVITY_WORKSTATE_IDLE = 0;
	private static final int ACTIVITY_WORKSTATE_TRACK =  2;
	@Component(R.id.txt_nav)private TextView navTxt;
	@Component(R.id.track_info_bar)private View trackInfoBar;
	@Component(R.id.trackbar)private View trackbar;
	private Handler controlHandler;
	private LocateUIService uiService;
	private LocationService locationService;
	private TaskService taskService;
	private EventService eventService;
	private RouteService routeService;
	/**
	 * Lets the first accepted fix centre the map while idle; updateLocate clears it after that
	 * single use.
	 */
	private boolean firstLoc = true;
	private AppMsgReceiver msgReceiver;
	private LocationReceiver locationReceiver;
	private UpdateService updateService;
	/**
	 * Last accepted fix, filled from the saved coordinates in locLast and from handleLocation;
	 * exit saves it back as lastLng/lastLat.
	 */
	private LocationInfo locationInfo;
	/**工作状态*/
	private Integer workStatus;
	/**
	 * Created lazily by addTask; recordTrack attaches only the first entry, and starting a patrol
	 * is refused when it holds more than one.
	 */
	private List<Task> tasks;//待处理任务
	/**
	 * Pattern "#" prints distances with no decimals, so 123.6 becomes "124" in the navigation
	 * text.
	 */
	private static DecimalFormat df1 = new DecimalFormat("#");
	@Component(R.id.node_count)private TextView nodeCount;
	@Component(R.id.check_mark_listView)private ListView check_mark_listView;
	@Component(R.id.check_mark_buttom)private ImageView check_mark_buttom;
	@Component(R.id.check_mark_top)private ImageView check_mark_top;
	/**
	 * One animator shared by all route-node markers; it is created on first use and then only
	 * retargeted.
	 */
	private MarkerAnimate animate = null;
	/**
	 * City used for the weather lookup and its title; set from the own fix by btn_lm or from a
	 * chosen search result.
	 */
	private String currentCity;
	private int taskCount;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ABLogUtil.i("MainActivity");
		// "sysch" counts launches: the first launch reads 0 and writes 1, and the second reads 1
		// and is the only one that can show the dialog, because later launches read 2 or more.
		SharedPreferences prefs = getSharedPreferences("sysch",Context.MODE_PRIVATE);
		int p = prefs.getInt("sysch", 0);
		if (p == 1) {
			LocateUIService uiService = new LocateUIService();
			// The dialog appears only when LocateUIService reports one of these two system skins.
			if (uiService.isMIUI()||uiService.isFlyme()) {
				final AlertDialog dlg = DlgHelper.loadDlg(this, R.layout.confirmsys, 0.85, 0.5);
				dlg.setCancelable(false);
				Window window = dlg.getWindow();
				TextView textView = (TextView) window.findViewById(R.id.Tlink);
				// The link text is set only with a network connection; without one the user just
				// gets a prompt, and the dialog still shows.
				if (SysUtils.isConntected(MainActivity.this)) {
					textView.setText(Html.fromHtml("<a href=\"http://192.168.0.120:8080/GridManage/mobile/url.html\">www.vendor.example/App/meizhu.html</a>"));
				}else {
					prompt("无网络链接");
				}
				window.findViewById(R.id.kown).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			}
		}
		// The launch counter grows on every start, whether or not the dialog appeared.
		Editor editor = prefs.edit();
		editor.putInt("sysch", p+1);
		editor.commit();
		ExceptionHandler.getInstance().init(this);
		// Must be idle before handlUnEndRecord runs, because the restore moves it to tracking
		// through switchWorkStatus.
		workStatus = ACTIVITY_WORKSTATE_IDLE;
		// Any broadcast with the update action installs the downloaded package; see
		// AppMsgReceiver.
		msgReceiver = new AppMsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorvavo.mobile.gm.appupdate");
		registerReceiver(msgReceiver, intentFilter);
		// Shared by uiService, updateService, locationService and taskService, which report back
		// through it; it is created on the UI thread, so its cases can touch views directly.
		controlHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MSG_WHAT_DISPLAYNAVINFO:
					// Navigation results arrive as a serialized CalResult under the key "calrs".
					CalResult result = (CalResult)msg.getData().getSerializable("calrs");
					displayNavInfo(result);
					break;
				case Constants.MSG_WHAT_CANCELNAV:
					navTxt.setVisibility(View.GONE);
					break;
				case Constants.MSG_WHAT_DOWNLOADSUCCESS_TASK:
					taskprogress.dismiss();
					// arg1 carries the number of newly downloaded tasks, which the prompt shows.
					taskCount=msg.arg1;
					prompt("共"+taskCount+"条新任务");
					break;
				case Constants.MSG_WHAT_DOWNLOADERROR:
					taskprogress.dismiss();
					prompt("网络连接失败");
					break;
				// The last case: it installs the package from the "apk" directory and stops the
				// update service.
				case Constants.MSG_WHAT_DOWNLOADSUCCESS:
					updateService.installApk(new File(EnvirUtils.getAppDirectory("apk") + "/inc.apk"), MainActivity.this);
					stopService(new Intent(MainActivity.this,UpdateService.class));
				}
			}
		};
		// uiService needs the map and controlHandler, and must exist before initEventListener,
		// initMapListener and handlUnEndRecord, all of which use it.
		uiService = new LocateUIService(MainActivity.this,map,controlHandler);
		updateService = new UpdateService(this,controlHandler);
		// Results of the update check come back as controlHandler messages.
		updateService.checkUpdate();
		locationService = new LocationService(this,this.getMap(),controlHandler);
		// Used here only to look up the recording track and its nodes, and to release resources in
		// exit.
		traceLocateService = new TraceLocateService(this,null,null);
		routeService = new RouteService(this);
		taskService = new TaskService(this,controlHandler);
		taskService.setMap(map);
		eventService = new EventService(this);
		initNum();
		initEventListener();
		initMapListener();
		// traceLocate runs only after the map loads, after the last saved fix is drawn and the
		// zoom is set, so incoming fixes always find a ready map.
		map.setOnRouteMapLoaded(new OnRouteMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				locLast();
				switchMyLocDisplay();
				map.zoom(DEFAULT_MAPZOOM);
				traceLocate();
			}
		});
		// MarkerAnimate posts MSG_WHAT_ANIMATEMARKER to this handler, and each message applies one
		// step; animate is always assigned before start is called, so it is non-null here.
		animateHandler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
	    		case Constants.MSG_WHAT_ANIMATEMARKER:
	    			animate.affect();
	    		}
	    	};
	    };
	    // Runs after every service exists, because it redraws an interrupted track through
	    // uiService, traceLocateService, eventService and taskService.
	    handlUnEndRecord();
	    //更新信号状态
	    changeSignalStatus();
	}
	/**
	 * Binds the location process, registers for its broadcasts, then asks it to start locating.
	 */
	private void traceLocate() {
		//轨迹定位
		locationReceiver = new LocationReceiver();
		// The connection result arrives asynchronously in mConnection; until then msgService stays
		// null.
		Intent processSerice = new Intent();
		LocationProcessService.bindProcessService(this,mConnection,processSerice);
		// The same actions can also arrive through mMessenger; the direction action is absent from
		// this filter, so it reaches handleLocation only through mMessenger.
		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		lIntentFilter.addAction("com.lorvavo.mobile.gmcq.broadast.location");
		lIntentFilter.addAction("com.lorvavo.mobile.gmcq.broadast.endrecord");
		lIntentFilter.addAction("com.lorvavo.mobile.gmcq.broadast.routenode");
		lIntentFilter.addAction("com.lorvavo.mobile.gmcq.broadast.trackphoto");
		registerReceiver(locationReceiver, lIntentFilter);
		// The "initlocate" request goes through transferProcess; if the binding has not connected
		// yet, it starts the service with this Intent instead.
		Intent intent = new Intent();
		intent.putExtra("initlocate", "true");
		transferProcess(intent);
	}
	/**
	 * On connect, wraps the binder in a Messenger and sends IPCCONNECTOR with replyTo set, so the
	 * process can send updates to mMessenger; on disconnect, clearing msgService makes
	 * transferProcess fall back to starting the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = new Messenger(service);
			Message msg = Message.obtain(null, Constants.MSG_WHAT_IPCCONNECTOR);
			msg.replyTo = mMessenger;
			try {
				msgService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			msgService = null;
		}
	};
	private Messenger msgService;
	/**
	 * Unpacks replies the same way transferProcess packs requests: the original action is under
	 * "INTENTACTION" and the extras are the message data.
	 */
	private Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.MSG_WHAT_IPCMSGTRANSFER) {
				String action = msg.getData().getString("INTENTACTION");
				handleLocation(action, msg.getData());
			}
		}
	});
	/**
	 * Registration is paired with the unregister in onDestroy; it enables the three onEvent
	 * subscribers below.
	 */
	private void initEventListener() {
		EventBus.getDefault().register(this);
		((ImgBtn) findViewById(R.id.btn_set)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 0, so the result is dispatched by result code in the default branch
				// of onActivityResult.
				startActivityForResult(new Intent(MainActivity.this, SetActivity.class), 0);
			}
		});
		((ImgBtn) findViewById(R.id.btn_weather)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// The weather needs either a point chosen from search or an own fix.
				if (currentPoint==null&&locationInfo==null) {
					prompt("没有定位信息,无法查找");
					return;
				}
				// A chosen search point wins over the own fix, so the weather follows the last
				// place searched until btn_lm clears it.
				nowPoint = currentPoint!=null?currentPoint:locationInfo.getPoint();
				if (SysUtils.isConntected(MainActivity.this)) {
					// Built with currentCity, which stays null until btn_lm or a search result
					// sets it.
					aMapWeather = new AMapWeather(MainActivity.this,currentCity);
					final ProgressDialog wDialog = new ProgressDialog(MainActivity.this);
					wDialog.setMessage("正在加载天气......");
					wDialog.show();
					aMapWeather.search(new MapResultCallback() {
						@Override
						public void onResultSearched(final List<SearchResult> results) {
							// Reads only the first result; a missing city or district gives a
							// prompt, but the dialog is still built below.
							if(results.get(0).city==null||results.get(0).district==null){
								prompt("定位不成功，请稍后再试...");
								wDialog.dismiss();
							}else{
								wDialog.dismiss();
							}
							currentDialog = DlgHelper.loadDlg(MainActivity.this, R.layout.weather, 0.9, 0.42);
							Window window = currentDialog.getWindow();                 
							TextView tvTitle = (TextView) window.findViewById(R.id.gridViewTitle);
							TextView tv=(TextView)window.findViewById(R.id.wCancle);
							// The title prefers currentCity over the city in the result, followed
							// by the district.
							if (currentCity!=null) {
								tvTitle.setText(currentCity+results.get(0).district);
							}else
								tvTitle.setText(results.get(0).city+results.get(0).district);
							GrapeGridview gridview=(GrapeGridview) window.findViewById(R.id.gv);                 
							gridAdapter = new WGridAdapter(MainActivity.this, results);                
							gridview.setAdapter(gridAdapter);
							tv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tints the close button, then dismisses the weather dialog.
									v.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.light_green));
									currentDialog.dismiss();
								}
							});
						}
					}, nowPoint);
				}else {
					prompt("请链接网络");
				}
			}

		});
		((ImgBtn) findViewById(R.id.btn_log)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks the location process for its log through the same transfer path as the
				// other commands.
				Intent intent = new Intent(MainActivity.this,LocationProcessService.class);
				intent.putExtra("log", "true");
				transferProcess(intent);
			}
		});
		((ImgBtn) findViewById(R.id.btn_nearby)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// Nearby search uses uiService's location, which can differ from locationInfo
				// until the next accepted fix.
				if (uiService.getLocation()!=null) {
					DlgHelper.loadNearbyDlg(MainActivity.this, uiService.getLocation());
				}else {
					prompt("没有定位信息,无法查找");
				}
			}
		});
		((ImgBtn) findViewById(R.id.btn_mark)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		((ImgBtn) findViewById(R.id.btn_lm)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns to the own position: takes the city from the own fix and clears the
				// chosen point, so weather uses the fix again.
				if (locationInfo!=null) {
					currentCity=locationInfo.getCityName();
				}
				currentPoint=null;
				uiService.panToCenter();
			}
		});
		//开启搜索
		((ImageView) findViewById(R.id.btn_show)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the search frame with an animation and hides the open button; hiding below
				// also hides the result list.
				findViewById(R.id.searchFrame).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.frameshowani));
				findViewById(R.id.searchFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_show).setVisibility(View.GONE);
			}
		});
		//关闭搜索
		((ImageView) findViewById(R.id.btn_hide)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.searchFrame).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.framehideani));
				findViewById(R.id.searchFrame).setVisibility(View.GONE);	
				findViewById(R.id.btn_show).setVisibility(View.VISIBLE);
				findViewById(R.id.mapsearchlist).setVisibility(View.GONE);
			}
		});
		//地图搜索
		findViewById(R.id.btn_mapsearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv = (TextView) findViewById(R.id.txt_keywords);
				// Accepts only a keyword made entirely of Latin letters and CJK ideographs; "park"
				// passes, "park1" is rejected, and a blank entry is ignored without a prompt.
				Pattern pattern=Pattern.compile("^[a-zA-Z\u4e00-\u9fa5]+$");//正则表达式
				if (StringUtils.isNotBlank(tv.getText().toString())) {
					try {
						Matcher match=pattern.matcher(tv.getText().toString());
						if (match.find()) {
							// Results come back through the SearchReciveListener set in
							// initMapListener; any exception here is reported to the user as an
							// unknown current city.
							map.citySearch(tv.getText().toString(), map.getCurrentCity(), 20);
						} else
							prompt("搜索关键字只能包含中文和字母");
					} catch (Exception e) {
						e.printStackTrace();
						prompt("无法定位当前所在城市");
					}
				}
			}
		});
		//开始巡护
		((ImgBtn) findViewById(R.id.btn_trackstart)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a patrol needs a location marker, enabled GPS, and at most one task.
				if (uiService.locationMarker!=null) {
					if (SysUtils.isGPSEnable(MainActivity.this)) {
						try {
							// More than one task is refused; zero or one opens the mode dialog.
							if (tasks!=null&&tasks.size()>1) {
								prompt("一次只能巡护一个任务");
								return;
							}else{
								AlertDialog dlg = DlgHelper.loadDlg(MainActivity.this, R.layout.trackdialog, 0.80, 0.36);
								final AlertDialog alertDialog=dlg;
								Window window = dlg.getWindow();
								((ImgTxtBtn) window.findViewById(R.id.btn_walk)).setOnBtnClickListener(new OnBtnClickListener() {
									@Override
									public void onClick(View view) {
										// Walk records with type 1 and car with type 2; the "cou"
										// and "co" counters make the operation bar pop up only the
										// first time each mode is used.
										recordTrack(alertDialog, uiService.locationMarker.getPosition(),1);
										SharedPreferences preferences = getSharedPreferences("cou", Context.MODE_APPEND);
										int count = preferences.getInt("cou", 0);
										if (count==0) {
											switchOperBar(true);
										}
										Editor editor = preferences.edit();
										editor.putInt("cou", count+1);
										editor.commit();
									}
								});
								((ImgTxtBtn) window.findViewById(R.id.btn_car)).setOnBtnClickListener(new OnBtnClickListener() {
									@Override
									public void onClick(View view) {
										recordTrack(alertDialog, uiService.locationMarker.getPosition(),2);
										SharedPreferences preferences = getSharedPreferences("co", 4);
										int count = preferences.getInt("co", 0);
										if (count==0) {
											switchOperBar(true);
										}
										Editor editor = preferences.edit();
										editor.putInt("co", count+1);
										editor.commit();
									}
								});
								((Button) window.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View v) {
										// Flashes the cancel button green and resets it to white
										// 20 ms later; the dialog closes right away.
										v.setBackgroundColor(getResources().getColor(R.color.light_green));
										new Handler().postDelayed(new Runnable(){            
									        public void run() { 
									                v.setBackgroundColor(getResources().getColor(R.color.white));
									            } 
									      }, 20);
										alertDialog.dismiss();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						DlgHelper.loadGpsDlg(MainActivity.this, "警告", "需要打开GPS才能巡护，现在打开GPS?").show();
					}
				}else {
					prompt("无定位信息2");
				}
			}
		});
		//结束巡护
		((ImgBtn) findViewById(R.id.btn_trackstop)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// The operation bar is hidden before the end-of-record dialog; what happens next
				// depends on the callback's arguments.
				switchOperBar(false);
				uiService.endRecord(locationInfo,uiService.locationMarker.getPosition(),new DlgCallback() {
					@Override
					public void callback(Object... args) {
						// No arguments means nothing else happens and the state is left as it is.
						LogService.log("args.length:"+args.length);
						if (args.length > 0) {
							LogService.log("args[0]:"+args[0]);
							Intent intent = new Intent();
							intent.putExtra("endrecord", "true");
							// A TrackException still ends the record and goes idle; a non-blank
							// name also sends the name and last fix; a blank name keeps the
							// tracking state.
							if (args[0] instanceof TrackException) {
								transferProcess(intent);
								// setWorkStatus changes the state without the view switching in
								// switchWorkStatus, so the track bars keep their current
								// visibility.
								MainActivity.this.setWorkStatus(ACTIVITY_WORKSTATE_IDLE);
							} else {
								String endName = (String) args[0];
								if (StringUtils.isNotBlank(endName)) {
									intent.putExtra("endlocationinfo", locationInfo);
									intent.putExtra("endname", endName);
									transferProcess(intent);
									MainActivity.this.setWorkStatus(ACTIVITY_WORKSTATE_IDLE);
								}else{
									MainActivity.this.setWorkStatus(ACTIVITY_WORKSTATE_TRACK);
								}
							}
						}
					}
				});
			}


		});
		//拍照
		((ImgBtn) findViewById(R.id.btn_trackphoto)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				// The photo comes back as TRACK_TAKEPHOTO_OK and is handled in onActivityResult as
				// media type 1.
				switchOperBar(false);
				Intent intent = new Intent(MainActivity.this,TakePhotoActivity.class);
				startActivityForResult(intent, Constants.TRACK_RECORD_PHOTO);
			}
		});
		//巡护中拍照
		((ImgBtn) findViewById(R.id.btn_trackphoto_oper)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				switchOperBar(false);
				Intent intent = new Intent(MainActivity.this,TakePhotoActivity.class);
				startActivityForResult(intent, Constants.TRACK_RECORD_PHOTO);
			}
		});
		//录音
		((ImgBtn) findViewById(R.id.btn_trackvoice)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				switchOperBar(false);
				// Voice is sent as media type 2, and only when there is a location and a non-blank
				// path.
				new DialogVoice(MainActivity.this).record(new DlgCallback() {
					@Override
					public void callback(Object... args) {
						String voicePath = (String) args[0];
						if (uiService.getLocation() != null && StringUtils.isNotBlank(voicePath)) {
							try {
								trackMedia(voicePath, 2);
							} catch (Exception e) {
								e.printStackTrace();
								prompt("录音保存失败，请重试");
							}
						}
					}
				});
			}
		});
		//视频采集
		((ImgBtn) findViewById(R.id.btn_trackmedia)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View view) {
				switchOperBar(false);
				// Quality 0 asks the camera app for low-quality video; the result is matched by
				// request code in onActivityResult.
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, Constants.REQUEST_CODE_TAKE_VIDEO);
			}
		});

		((ImgBtn) findViewById(R.id.btn_trackphoto)).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				switchOperBar(true);
				// Returning true consumes the long press, so the photo click does not also fire.
				return true;
			}
		});

		((ImgBtn) findViewById(R.id.btn_track_record)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(final View view) {
				// Opens the event editor for the patrol at the current location; when online it
				// first looks up an address and starts the editor from the lookup callback.
				switchOperBar(false);
				final Intent intent = new Intent(MainActivity.this,EventSetActivity.class);
				intent.putExtra("track_event", true);
				intent.putExtra("mappoint", uiService.getLocation());
				if (SysUtils.isConntected(MainActivity.this)) {
					final ProgressDialog getNameDlg = new ProgressDialog(MainActivity.this);
		    		getNameDlg.setMessage("正在获取地址信息,请稍后...");
		    	 	getNameDlg.show();
		    	 	new AMapSearcher(MainActivity.this).search(new MapResultCallback() {
	    	 			@Override
	    	 			public void onResultSearched(List<SearchResult> results) {
	    	 				getNameDlg.dismiss();
	    	 				// Only the first result's name is used; an empty list or blank name
	    	 				// leaves the address out.
	    	 				if (!results.isEmpty() && StringUtils.isNotBlank(results.get(0).name)) {
	    	 					intent.putExtra("address",results.get(0).name);
	    	 				}
	    	 				startActivityForResult(intent, 0);
	    	 			}
	    	 		}, uiService.getLocation());
				} else {
					startActivityForResult(intent, 0);
				}
			}
		});
		((ImgTxtBtn) findViewById(R.id.btn_event)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a fix the editor opens with no point and no address; with a fix it also
				// gets event_record 5.
				final Intent intent = new Intent(MainActivity.this,EventSetActivity.class);
				if (locationInfo != null) {
					intent.putExtra("mappoint", locationInfo.getPoint());
					intent.putExtra("event_record", 5);
					if (SysUtils.isConntected(MainActivity.this)) {
						final ProgressDialog getNameDlg = new ProgressDialog(MainActivity.this);
						getNameDlg.setMessage("正在获取地址信息,请稍后...");
						getNameDlg.show();
						new AMapSearcher(MainActivity.this).search(new MapResultCallback() {
							@Override
							public void onResultSearched(List<SearchResult> results) {
								getNameDlg.dismiss();
								if (!results.isEmpty() && StringUtils.isNotBlank(results.get(0).name)) {
									intent.putExtra("address", results.get(0).name);
								}
								startActivityForResult(intent, 0);
							}
						}, locationInfo.getPoint());
					} else {
						startActivityForResult(intent, 0);
					}
				} else {
					startActivityForResult(intent, 0);
				}
			}
		});
		((ImgBtn) findViewById(R.id.btn_task)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	/**
	 * Closes the mode dialog, enters tracking, draws the start node and starts the timer locally,
	 * then asks the process to start recording.
	 */
	public void recordTrack(AlertDialog dialog,MapPoint point,int trackType) {
		dialog.dismiss();
		// From idle this always succeeds; a repeat switch to tracking returns early.
		switchWorkStatus(ACTIVITY_WORKSTATE_TRACK);
		Intent intent = new Intent(MainActivity.this,LocationProcessService.class);
		intent.setAction("tracerecording");
		intent.putExtra("tracerecording", "true");
		// The start point sent to the process is the marker's position; both callers pass that
		// same position as point.
		intent.putExtra("mappoint", uiService.locationMarker.getPosition());
		intent.putExtra("tracktype", trackType);
		if (tasks!=null&&tasks.size()>0) {
			intent.putExtra("task", tasks.get(0));
		}
		// The start node and timer are set up before the process is told, so the UI shows the
		// record even while the request is still on its way.
		uiService.createStartNode(point);
		uiService.startTimer();
		transferProcess(intent);
	}
	public void initNum(){
		int notReadNum = taskService.findNotReadNum();
	}

	/**
	 * Shows the distance and compass direction with both values in red.
	 */
	private void displayNavInfo(CalResult result) {
		navTxt.setVisibility(View.VISIBLE);
		// For a distance of 123.4 the text becomes "距离目标:123米  方向:" followed by the direction.
		String sr = "距离目标:"+df1.format(result.getDistance())+"米  方向:"+GeoUtils.getDirection(result.getAngle());
		SpannableStringBuilder builder = new SpannableStringBuilder(sr); 
		ForegroundColorSpan redSpan1 = new ForegroundColorSpan(Color.RED);
		ForegroundColorSpan redSpan2 = new ForegroundColorSpan(Color.RED);
		// The first span runs from just after the first colon up to " 方向:", which starts at the
		// second of the two spaces, so it covers "123米" and the first space; the second span
		// covers the direction text after "方向:".
		builder.setSpan(redSpan1, sr.indexOf(":")+1, sr.indexOf(" 方向:"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(redSpan2, sr.indexOf("方向:")+3, sr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		navTxt.setText(builder);
	}
	private void initMapListener() {
		// A tap on empty map closes any open info window.
		map.setOnClickListener(new OnRouteMapClickListener() {
			@Override
			public void onMapClick(MapPoint point) {
				map.hideInfoWindow();
			}
		});
		map.setOnMarkerClickListener(new OnRouteMakerClickListener() {
			@Override
			public boolean onMarkerClick(RouteMarker marker) {
				// Track markers are handled first: an event subtype opens the event editor, any
				// other subtype opens the media viewer, and a track marker without a subtype is
				// not consumed.
				if(marker.getExtraInfo().getInt("markerType")==Constants.MARKER_TYPE_TRACK){
					if (marker.getExtraInfo().containsKey("trackmarkerType")) {
						if (marker.getExtraInfo().getInt("trackmarkerType") == Constants.MARKER_TYPE_TRACK_EVENT) {
							Intent intent = new Intent(MainActivity.this,EventSetActivity.class);
							intent.putExtra("event", (Event)marker.getExtraInfo().get("event"));
							startActivityForResult(intent, 0);
						} else {
							Intent intent = new Intent(MainActivity.this,MediaNodeViewActivity.class);
							intent.putExtra("img", marker.getExtraInfo().getString("track_photo"));
							intent.putExtra("voice", marker.getExtraInfo().getString("track_voice"));
							intent.putExtra("media", marker.getExtraInfo().getString("track_media"));
							startActivityForResult(intent, 0);
						}
					} else {
						return false;
					}
					return true;
				}else if (uiService.getOperAttr().navLocated) {//如果已开启导航
					if (marker.getExtraInfo().containsKey("markerType")&&marker.getExtraInfo().getInt("markerType")==Constants.MARKER_TYPE_NAV) {
						uiService.showInfoWindow(uiService.locationMarker,"取消导航","",200,90);
						return true;
					}
					return false;
				}
				// Task markers offer navigation only, while point markers offer navigation and
				// details; both record focusMarker.
				if(marker.getExtraInfo()!=null&&marker.getExtraInfo().containsKey("markerType")&&marker.getExtraInfo().getInt("markerType")==Constants.MARKER_TYPE_TASK){
					focusMarker = marker;
					uiService.showInfoWindow(marker,"导航","",100,90);
					return true;
				}
				if (marker.getExtraInfo()!=null&&marker.getExtraInfo().containsKey("markerType")&&marker.getExtraInfo().getInt("markerType")==Constants.MARKER_TYPE_POINT) {
					focusMarker = marker;
					uiService.showInfoWindow(marker, "导航", "详情",200,90);
					return true;
				}
				// Any other marker click is consumed with no action.
				return true;
			}
		});
		map.setOnMapChangeListener(new OnRouteMapChangeListener() {
			@Override
			public void onMapChange(MapGeoInfo geo) {
			}
		});
		map.setSearchReciveListener(new SearchReciveListener() {
			@Override
			public void onSearchFinish(final List<SearchResult> results) {
				// An empty result list only prompts; otherwise the list is shown and a tap
				// recentres the map.
				if (results.size()>0) {
					listView = (ListView) findViewById(R.id.mapsearchlist);   
					adapter = new SearchReciveAdapter(results,MainActivity.this);
					listView.setAdapter(adapter); 
					listView.setVisibility(View.VISIBLE);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The result coordinates are converted from GCJ-02 to WGS-84 before
							// use, and the pair is passed in lng-then-lat order.
							double[] GcjToWgs =  CoordinateTranformer.transformFromGCJToWGS(results.get(position).point.lng,results.get(position).point.lat);
							map.centerTo(new MapPoint(GcjToWgs[0],GcjToWgs[1]));
							// The chosen place sets currentCity and currentPoint, which the
							// weather button then uses.
							currentCity=results.get(position).city;
							currentPoint=new MapPoint(GcjToWgs[0],GcjToWgs[1]);
							prompt("已定位到"+results.get(position).name);
							((TextView) findViewById(R.id.txt_keywords)).setText(results.get(position).name);
							listView.setVisibility(View.GONE);
						}
					});
				}else {
					prompt("没有找到符合条件的地点");
				}
			}
		});
	}
	/**
	 * Rebuilds an interrupted record when the "tracerecording" preference is "true": it resumes
	 * the process, timer, line, media and event markers, then enters tracking.
	 */
	public void handlUnEndRecord() {
		if (AppPrefs.getSharedString(MainActivity.this, "com.lorvavo.mobile.gmg.tracerecording", "false").equals("true")) {
			Track nowTrack = traceLocateService.findRecordingTrack();
			if (nowTrack != null) {
				List<TrackNode> nodes = traceLocateService.findNodes(nowTrack.getId());
				// A track whose node list is null is deleted rather than resumed.
				if (nodes == null) {
					traceLocateService.remove(nowTrack);
					return;
				}
				Intent intent = new Intent(MainActivity.this,LocationProcessService.class);
				intent.putExtra("restore", "true");
				transferProcess(intent);
				uiService.startTimer();
				uiService.createStartNode(new MapPoint(nodes.get(0).getLng(), nodes.get(0).getLat()));
				// Elapsed seconds are computed by integer division; a track that started 90,500 ms
				// ago resumes at 90 s, with its stored distance and its last node as the current
				// point.
				uiService.setResume((int)((Calendar.getInstance().getTimeInMillis()-nowTrack.getStartTime())/1000), nowTrack.getDistance(),
						new MapPoint(nodes.get(nodes.size() - 1).getLng(), nodes.get(nodes.size() - 1).getLat()));
				//绘制线段
				List<MapPoint> pts = new ArrayList<MapPoint>();
				for (TrackNode n : nodes) {
					pts.add(new MapPoint(n.getLng(), n.getLat()));
					// A node with a non-zero type carries media, so it gets a photo marker at its
					// position.
					if(n.getType()!=0){
						uiService.createPhotoMarker(new MapPoint(n.getLng(), n.getLat()), n.getImg(),n.getVoice(),n.getMedia());
					}
				}
				// The restored line is drawn as one polyline through every node, using an ARGB
				// colour with alpha 0xAA and width 8.
				uiService.setLine(map.drawPolyline(0xAA1309D5, 8, pts,true));
				List<Event> events = eventService.findByTrack(nowTrack.getId());
				if (events != null) {
					for (Event e : events) {
						uiService.createEventMarker(e);
					}
				}
				//设置当前位置
				MapPoint point = new MapPoint(nodes.get(nodes.size() - 1).getLng(), nodes.get(nodes.size() - 1).getLat());
				map.centerTo(point);
				uiService.receiverLocation(new LocationInfo(point,0f));
				//更改工作状态
				switchWorkStatus(ACTIVITY_WORKSTATE_TRACK);
				// When the track has a task, tasks is replaced by a list holding just that task,
				// and its route is drawn again.
				if (nowTrack.getTask() != null) {
					tasks = new ArrayList<Task>();
					tasks.add(nowTrack.getTask());
					taskService.drawTask(nowTrack.getTask(), routeService.getNodes(nowTrack.getTask().getRoute().getId()));
				}
			}
		}
	}
	@Override
	protected View getMapView() {
		return findViewById(R.id.mapView);
	}
	/**
	 * Restores the last saved fix; it requires both strings and a valid point, otherwise the map
	 * keeps its default view.
	 */
	private void locLast(){
		if(AppPrefs.getSharedString(this, "lastLng", null)!=null&&AppPrefs.getSharedString(this, "lastLat", null)!=null){
			// Both strings were just checked to be non-null, so the "0" defaults are not used.
			MapPoint point = new MapPoint(Double.parseDouble(AppPrefs.getSharedString(this, "lastLng", "0")), Double.parseDouble(AppPrefs.getSharedString(this, "lastLat", "0")),2);
			if (point.isValid()) {
				locationInfo = new LocationInfo(point, 0f);
				map.centerTo(point);
				uiService.receiverLocation(locationInfo);
			}
		}
	}

	public void guidWindow() {
	}

	/**
	 * Forwards every result to the active fragment first; video is matched by request code, and
	 * everything else by result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(this.activeFragment!=null)
			this.activeFragment.onActivityResult(requestCode, resultCode, data);
		// The default branch covers request code 0 (settings and event editor) and the photo
		// screen.
		switch (requestCode) {
		case Constants.REQUEST_CODE_TAKE_VIDEO://视频采集
			// The video file is copied through ImgStoreService, and the stored path is sent as
			// media type 3; failures only prompt.
			if (data != null&&data.getData() != null) {
				String mediaPath = MediaUtils.getMediaPath(MainActivity.this, data.getData());;
				if (uiService.getLocation()!=null&&StringUtils.isNotBlank(mediaPath)) {
					try {
						mediaPath = ImgStoreService.saveImage(new File(mediaPath));
						trackMedia(mediaPath, 3);
					} catch (Exception e) {
						e.printStackTrace();
						prompt("视频保存失败，请重试");
					}
				}
			}
			break;
		default:
			switch(resultCode){
				case Constants.SETTING_RESULT_OK://设置更新
					switchMyLocDisplay();
					if (data != null && data.getExtras() != null) {
						data.getExtras().containsKey("not_read_num");
					}
					// Settings can report a deleted point node, and its marker is removed from the
					// map.
					if(data!=null&&data.getExtras()!=null&&data.getExtras().containsKey("pointnode_del")){
						String nodeid = data.getExtras().getString("pointnode_del");
						delMarker(nodeid);
					}
					prompt("设置已生效");
					break;
				case Constants.LOGINOUT_RESULT_OK://注销
					findViewById(R.id.before_login).setVisibility(View.VISIBLE);
					findViewById(R.id.after_login).setVisibility(View.GONE);
					break;
				case Constants.TRACK_TAKEPHOTO_OK:
					// The photo path comes from the result extras and is sent as media type 1.
					String path = data.getExtras().getString("track_photo");
					if (uiService.getLocation()!=null&&StringUtils.isNotBlank(path)) {
						trackMedia(path, 1);
					}
					break;
				case Constants.EVENT_RESULT_OK:
					uiService.createEventMarker((Event)data.getExtras().get("event"));
					break;
				case Constants.EXIT_RESULT_OK:
					exit();
					break;
			}
		}
		
	}


	/**
	 * Closes the info window before removing the marker, since it may belong to that marker.
	 */
	public void delMarker(String id){
		map.hideInfoWindow();
		map.removeMarker(id, false);
	}

	private void switchMyLocDisplay(){
		AppPrefs.getSharedString(MainActivity.this, "route_myloc_visible", "show");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen instead of finishing, so the activity and any running record
		// stay alive; a first Menu press is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    /**
     * The same state is a no-op; a move to or from idle is accepted; any other move prompts while
     * tracking and throws RouteException before the views change.
     */
    public void switchWorkStatus(Integer status) {
        if (status == workStatus)
            return;
        // workStatus is updated before the views switch, so a failed switch leaves both unchanged.
        if (status == ACTIVITY_WORKSTATE_IDLE || workStatus == ACTIVITY_WORKSTATE_IDLE) {
            workStatus = status;
        } else {
            if (workStatus == ACTIVITY_WORKSTATE_TRACK)
                prompt("巡护中,无法部署");
            throw new RouteException("switch error");
        }
        // Idle hides only the track info bar; tracking hides trackbar and shows the info bar.
        switch (status) {
            case ACTIVITY_WORKSTATE_IDLE:
                trackInfoBar.setVisibility(View.GONE);
                break;
            case ACTIVITY_WORKSTATE_TRACK:
                trackbar.setVisibility(View.GONE);
                trackInfoBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Saves the last fix, unbinds, then stops the location process and trace service only when no
	 * record is running, so a patrol keeps recording after the screen closes.
	 */
	@Override
	public void exit() {
		if (locationInfo != null) {
			AppPrefs.putSharedString(MainActivity.this, "lastLng", String.valueOf(locationInfo.getPoint().lng));
			AppPrefs.putSharedString(MainActivity.this, "lastLat", String.valueOf(locationInfo.getPoint().lat));
		}
		if (msgService != null) {
			LocationProcessService.unbindProcessService(MainActivity.this, mConnection);
		}
		// While recording, the process stays alive so handlUnEndRecord can restore it on the next
		// launch.
		if (!uiService.isRecording()) {
			LocationProcessService.stopProcessService(MainActivity.this,new Intent());
			traceLocateService.release();
		}
		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
		}
		taskService.release();
		routeService.release();
		eventService.release();
		AppContext.destroy();
		RouteApp.getInstance().exit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering before exit stops any further EventBus deliveries during teardown.
		EventBus.getDefault().unregister(this);
		exit();
	}

	/** A task picked in the settings hub's task list: its route is shown on the map. */
	@Subscribe
	public void onEvent(DataSynEventTask event) {
		addTask(event.getTask());
		taskService.drawTask(event.getTask(), routeService.getNodes(event.getTask().getRoute().getId()));
	}

	/** The offline-map screen's area download: two taps mark the corners, then the tiles are fetched. */
	@Subscribe
	public void onEvent(SynEvents event) {
		// Temporarily replaces the map's touch handling with a polygon tool; the default
		// MapOnTouchListener is put back once the shape is done.
		final MapView mapView = (MapView) getMapView();
		final DrawPolYOnTouchListener areaTool = new DrawPolYOnTouchListener(this, mapView);
		areaTool.setEditMode(DrawPolyOnTouchEvent.EditMode.POLYGON);
		areaTool.addEventListener(new DrawPolyEventListener() {
			@Override
			public void OnDrawPolyEventListener(DrawPolyOnTouchEvent e) {
				// The drawn points are converted from Mercator to GPS coordinates before the
				// download request.
				List<Point> corners = ArcGisMap.gpsFromMercator(e.getPoints());
				areaTool.clear();
				mapView.setOnTouchListener(new MapOnTouchListener(MainActivity.this, mapView));
				// Downloads the image tiles for levels 14 to 17 inside the corner points; this
				// anonymous listener keeps its own done and failed counts.
				map.downloadMap(corners.toArray(new Point[corners.size()]), new int[] { 14, 15, 16, 17 },
						new int[] { ArcGisMap.DOWN_MAP_TYPE_IMAGE }, new MyFileDownloadListener() {
							private int done, failed;
							@Override
							protected void pending(BaseDownloadTask task, int soFar, int total) {
							}
							@Override
							protected void progress(BaseDownloadTask task, int soFar, int total) {
							}
							@Override
							protected void paused(BaseDownloadTask task, int soFar, int total) {
							}
							@Override
							protected void warn(BaseDownloadTask task) {
							}
							@Override
							protected void completed(BaseDownloadTask task) {
								done++;
								report();
							}
							@Override
							protected void error(BaseDownloadTask task, Throwable e) {
								failed++;
								report();
							}
							private void report() {
								// The summary is shown once, when completions plus errors reach
								// the total; with 40 tiles, 38 done and 2 failed, it appears on
								// the 40th callback.
								if (done + failed == getTotal()) {
									prompt("离线地图下载结束：成功" + done + "张，失败" + failed + "张");
								}
							}
						});
			}
		});
		// Installing the tool here means the next map taps go to it instead of the normal map
		// handling.
		mapView.setOnTouchListener(areaTool);
		prompt("请在地图上点选下载区域的左上角和右下角");
	}

	/** A track picked in the settings hub's track list is replayed on the track screen. */
	@Subscribe
	public void onEvent(DataSynEventTrack event) {
		// Opens the track screen with the chosen track under "loadTrack".
		startActivity(new Intent(this, TrackViewActivity.class).putExtra("loadTrack", event.getTrack()));
	}

	/**
	 * Sets the state directly, without the transition checks or view switching in
	 * switchWorkStatus.
	 */
	public void setWorkStatus(int type) {
		workStatus = type;
	}

	public int getWorkStatus() {
		return workStatus;
	}

	/**
	 * Appends the task, and while tracking also sends it to the location process so the running
	 * record includes it.
	 */
	public void addTask(Task task) {
		if (tasks==null) {
			tasks=new ArrayList<Task>();
		}
		tasks.add(task);
		// While idle, the task is only kept locally until recordTrack attaches the first one.
		if (workStatus == ACTIVITY_WORKSTATE_TRACK) {
			Intent intent = new Intent(this,LocationProcessService.class);
			intent.putExtra("addtask", "true");
			intent.putExtra("task", task);
			transferProcess(intent);
		}
	}

	public List<Task> getTasks() {
		return tasks;
	}
	/**
	 * Installs the downloaded package from the "apk" directory whenever the registered update
	 * action is received.
	 */
	class AppMsgReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			updateService.installApk(new File(EnvirUtils.getAppDirectory("apk") + "/inc.apk"), MainActivity.this);
		}
	}
	/**
	 * 更新信号状态
	 */
	private void changeSignalStatus() {
		// Chooses the signal icon from the current connectivity; it runs at startup and again on
		// every connectivity change.
		if (SysUtils.isConntected(MainActivity.this)) {
			((ImageView)findViewById(R.id.net_status)).setImageDrawable(getResources().getDrawable(R.drawable.signal));
		}else {
			((ImageView)findViewById(R.id.net_status)).setImageDrawable(getResources().getDrawable(R.drawable.nosignal));
		}
	}
	 /**
	  * Dispatches by action: connectivity, compass direction, location fix, reached route node, or
	  * track media.
	  */
	 private void handleLocation(String action,Bundle b) {
		 if (action!=null&&action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			 changeSignalStatus();
			 return;
		}
		if (action.equals("com.lorvavo.mobile.gmcq.broadast.direction")) {
			uiService.changeDirection(b.getFloat("directX"), b.getFloat("directY"));
		} else if (action.equals("com.lorvavo.mobile.gmcq.broadast.location")) {
			LocationInfo location = (LocationInfo)b.getSerializable("location");
			// A fix at 0,0 with no satellites is dropped, leaving the current location untouched.
			if (location.getPoint().lng == 0 && location.getPoint().lat == 0 && location.getSatelliteNumber() == 0) {
				return;
			}
			// The first fix is always accepted, and a fix that carries track info is always
			// accepted and extends the drawn line.
			if (locationInfo == null) {
				locationInfo = location;
				updateLocate();
			} else if (b.getSerializable("trackinfo") != null) {
				locationInfo = location;
				updateLocate();
				TrackInfo trackInfo = (TrackInfo) b.getSerializable("trackinfo");
				 if (trackInfo.getTotalDis() != null) {
					 uiService.drawLine(trackInfo.getFirstPt(), trackInfo.getCurrentPt(), trackInfo.getTotalDis());
				}
			} else {
				//重新定位条件：调试模式，或之前有卫星而本次没有卫星，或两次偏差不小于设定距离
				double dis = GeoUtils.distance(locationInfo.getPoint(), location.getPoint());
				// Because && binds tighter, the fix is accepted in debug mode, when satellites
				// were present before and are now gone, or when it moved at least the configured
				// distance; with a threshold of 10 and a distance of 7, it is dropped.
				if (uiService.debug() || uiService.getSatelliteNumber() != 0 && location.getSatelliteNumber() == 0
						|| dis >= AppPrefs.getSharedInt(MainActivity.this, "route_trackdistance", Constants.CONFIG_TRACK_DISTANCE_DEFAULT)) {
					locationInfo = location;
					updateLocate();
				}
			}
		} else if (action.equals("com.lorvavo.mobile.gmcq.broadast.routenode")) {
			// Alerts with the node names, plays the arrival sound and animates each marker whose
			// id matches.
			String ids = b.getString("track_route_name");
			ids.split(",");
			DlgHelper.loadAlertDlg(MainActivity.this, "提示", "你已到达监管点"+ids).show();
			final MediaPlayer mPlayer = MediaPlayer.create(MainActivity.this, R.raw.arriveroutenode);
			mPlayer.start();
			count = 0;
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {					
					count++;
					// Since count starts at 0, the player stops and is released after its first
					// completion.
					if(count>=1){
						mPlayer.stop();
						mPlayer.release();
					}
				}
			});
			@SuppressWarnings("unchecked")
			ArrayList<Integer> newMarkerPrimaryIDs = (ArrayList<Integer>) b.get("track_route_ids");
			// Each id is compared with every marker's id string; because one animator is shared,
			// each match retargets it and calls start again.
			for (int j = 0; j < newMarkerPrimaryIDs.size(); j++) {
				List<Integer> iconIds = new ArrayList<Integer>();
				iconIds.add(R.drawable.icon_marker_0);
				iconIds.add(R.drawable.icon_marker);
				for (RouteMarker m : map.getAllMarker()) {
					if (newMarkerPrimaryIDs.get(j).toString().equals(m.getMarkerId())) {
						if (animate==null) {
							animate = new MarkerAnimate(m,0xFFFCFCFC,0xAAFE6203,animateHandler);
						}else {
							animate.setTargetMarker(m);
						}
					    animate.start();
					}
				}
			}
		} else if(action.equals("com.lorvavo.mobile.gmcq.broadast.trackphoto")) {
			// isNew defaults to true, creating a marker at the current location; otherwise the
			// existing marker is updated. The media type defaults to 1.
			if (b.getBoolean("isNew",true)) {
				uiService.createPhotoMarker(uiService.getLocation(), b.getString("mediaPath"), b.getInt("mediaType", 1));
			}else {
				uiService.updatePhotoMarker(b.getString("mediaPath"), b.getInt("mediaType", 1));
			}
		}
	}
	/**
	 * Hands the accepted fix to uiService, saves it, and recentres: always while tracking, but
	 * only once at the first fix while idle.
	 */
	private void updateLocate() {
		uiService.receiverLocation(locationInfo);
		// the latest fix is kept for the other screens (the aid list's SOS text)
		AppPrefs.putSharedString(MainActivity.this, "lastLng", String.valueOf(locationInfo.getPoint().lng));
		AppPrefs.putSharedString(MainActivity.this, "lastLat", String.valueOf(locationInfo.getPoint().lat));
		// Tracking keeps the map following the user; when idle the user can pan freely after the
		// first centring.
		if (workStatus == ACTIVITY_WORKSTATE_TRACK) {
			map.centerTo(locationInfo.getPoint());
		} else if(firstLoc){
			map.centerTo(locationInfo.getPoint());
			firstLoc = false;
		}
	}
	private WGridAdapter gridAdapter;
	private SearchReciveAdapter adapter;
	private AlertDialog currentDialog;
	private AMapWeather aMapWeather;
	private ListView listView;
	private TextView tv;
	private MapPoint nowPoint;
	private Handler animateHandler;
	private Handler handler;
	 /**
	  * Routes broadcast actions and extras into handleLocation, the same entry point mMessenger
	  * uses.
	  */
	 class LocationReceiver extends BroadcastReceiver {
			@Override
		    public void onReceive(Context context, Intent intent) {
				if (intent!=null) {
					handleLocation(intent.getAction(),intent.getExtras());
				}
		    }
	  }

	@Override
	protected int getLayOut() {
		return R.layout.activity_main;
	}
	/**
	 * The location goes under "takephoto" for every media kind; callers use 1 for photo, 2 for
	 * voice and 3 for video.
	 */
	public void trackMedia(String path,int mediaType) {
		Intent intent = new Intent();
		intent.putExtra("takephoto", uiService.getLocation());
		intent.putExtra("mediatype", mediaType);
		intent.putExtra("imgpath", path);
		transferProcess(intent);
    }

	/**
	 * Shows and animates the bar only when it is hidden; every other call hides it, including a
	 * show request while it is already visible.
	 */
	public void switchOperBar(boolean isshow) {
		View view = findViewById(R.id.operbar);
		// The animation runs only on an actual show, so repeated hides do not animate.
		if (isshow&&view.getVisibility()!=View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimatUtils.animateChildPopMenu(500, 180, 360));
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the extras into the message data and adds the action under "INTENTACTION"; replyTo
	 * lets the process answer through mMessenger.
	 */
	public void transferProcess(Intent intent) {
		if (msgService != null) {
			try {
				Message msg = Message.obtain(null, Constants.MSG_WHAT_IPCMSGTRANSFER);
				msg.setData(intent.getExtras());
				msg.getData().putString("INTENTACTION", intent.getAction());
				msg.replyTo = mMessenger;
				msgService.send(msg);
			} catch (Exception e) {
				// If the send fails, the same Intent is delivered by starting the service instead.
				LocationProcessService.startProcessService(MainActivity.this,intent);
			}
		} else {
			LocationProcessService.startProcessService(MainActivity.this,intent);
		}
	}

	/**
	 * Opens a non-cancelable full-screen dialog with the given layout, sized to the display and
	 * drawn at 0.7 opacity, and stores it in currentDialog.
	 */
	public Window alertWindow(int resId){
		currentDialog = new AlertDialog.Builder(MainActivity.this,R.style.Dialog_Fullscreen).create();
		currentDialog.show();
		currentDialog.setCancelable(false);
		Window dialogWindow = currentDialog.getWindow();
		// Clearing this flag lets the soft keyboard serve input fields inside the dialog layout.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// 设置窗口的内容页面
		dialogWindow.setContentView(resId);

		// 获得屏幕的尺寸
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// 获取对话框当前的参数值
		WindowManager.LayoutParams pm = dialogWindow.getAttributes();
		// 宽度：设置整个布局的宽度(w为屏幕宽度)
		pm.width = d.getWidth();
		// 高度：设置整个布局的高度(h为屏幕高度)
		pm.height = d.getHeight();
		// 透明度的值,"0.0"为完全透明,"1.0"为完全不透明.
		pm.alpha = 0.7f;

		dialogWindow.setAttributes(pm);
		return dialogWindow;
	}
	/**
	 * Returns uiService's location, which is null until a fix or a restored point has been
	 * received.
	 */
	public MapPoint getPoint(){
		return uiService.getLocation();
	}
}
