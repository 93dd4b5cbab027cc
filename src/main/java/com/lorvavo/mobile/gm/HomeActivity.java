/*
 * Hosts a map-tracking fragment as the main screen and routes notification intents, key presses
 * and activity results to it. On creation it adds the fragment, or finds the one the fragment
 * manager recreated after a restore. It then compares the stored app and database version codes to
 * decide whether local tables are wiped. Notification intents are dispatched by their "type"
 * extra: fetch an event and draw or clear a scope circle on the map, open the message list, or
 * hand a parsed entity to TrtcUtils. Helpers post locally held entities as JSON and upload photos
 * one after another before attaching their links. A failure is stored as a local push message and
 * raises the launcher badge count.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.esri.core.geometry.Point;
import com.google.gson.Gson;
import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.action.TrackFragmentArcGis;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EffectEntity;
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;
import com.lorvavo.mobile.gm.domain.PeasantEntity;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrtcEntity;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.message.activity.MessageActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.domain.TrtcPostEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.DataCleanManager;
import com.lorvavo.mobile.gm.util.TrtcUtils;
import com.qiniu.android.http.ResponseInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HomeActivity extends BaseActivity {

	/**
	 * 当前的HomeActivity实例
	 */
	public static Activity sInstance;

	/**
	 * Holds the launching intent until the first onResume handles it and sets it to null; intents
	 * delivered later through onNewIntent do not use this field.
	 */
	Intent intent;
	private FragmentManager fm;
	private Fragment activeFragment;

	View container;
	/**
	 * Written to the saved instance state and read back in init, defaulting to true when the key
	 * is absent.
	 */
	boolean map1Active = true;
	private TrackFragmentArcGis trackFragment;

	public static boolean hasInitMessage = false;// 是否有初始化过消息

	private Handler handler;

	private boolean point;

	private TaskService taskService;
	FragmentTransaction transaction = null;
	/**
	 * Collects uploaded photo links, each followed by a comma; uploadPhoto appends to it and cuts
	 * the last comma once every photo is done.
	 */
	String photo;

	private RouteApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.home);
		intent = getIntent();
		fm = getFragmentManager();
		// Runs before the application object is read and before the version check, so the fragment
		// is in place whatever cleanData decides.
		init(savedInstanceState);

		app = (RouteApp) getApplication();

		// 版本升级后清理数据
		cleanData(this);
	}

	public void init(Bundle savedInstanceState) {
		taskService = new TaskService(this);
		container = findViewById(R.id.container);
		// Copies the container's current layout params and zeroes all four margins, so the map
		// fills its parent.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(container.getLayoutParams());
		lp.setMargins(0, 0, 0, 0);
		container.setLayoutParams(lp);

		// A fresh fragment is added only on first creation; after a restore the fragment manager
		// recreates the old one, and adding another would stack two maps in the container.
		if (savedInstanceState == null) {
			trackFragment = new TrackFragmentArcGis();

			Bundle bundle = new Bundle();
			bundle.putString("com.lorvavo.MapState", null);
			trackFragment.setArguments(bundle);

			getFragmentManager().beginTransaction()
					.add(R.id.container, trackFragment).commit();
		} else {
			map1Active = savedInstanceState.getBoolean("map1Active", true);
		}
		activeFragment = trackFragment;
		// Without extras getExtras() returns null, and the exception is caught and logged, so no
		// track is loaded and stopTrack is not called.
		try {
			trackFragment.track = (Track) getIntent().getExtras().get(
					"loadTrack");
			trackFragment.stopTrack();
		} catch (Exception e) {
			ABLogUtil.i("");
		}
		// After a restore the recreated fragment is looked up by its container id, because the
		// field was not set in the branch above.
		if (savedInstanceState != null) {
			trackFragment = (TrackFragmentArcGis) fm.findFragmentById(R.id.container);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("map1Active", map1Active);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment's return value decides whether the key is consumed, so keys it ignores are
		// not passed on to the base activity here.
		if (activeFragment instanceof TrackFragmentArcGis) {
			return trackFragment.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dropped while no fragment is active.
		if (activeFragment == null)
			return;
		// A node-delete result always goes to the track fragment, whichever fragment is active;
		// every other result goes to the active one.
		if (resultCode == Constants.NODEDEL_RESULT_OK) {
			if (trackFragment != null) {
				trackFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			activeFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onResume() {
		super.onResume();

		// The notification that created this screen is handled once, the same way as one that
		// arrives through onNewIntent; the field is then dropped so a later resume (e.g. back
		// from MessageActivity) does not handle it again.
		if (intent != null) {
			handleNotification(intent);
			intent = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference so it does not point at a destroyed activity.
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Delegates to the track fragment, which must already exist.
	 */
	public MapPoint getPoint() {
		return trackFragment.getPoint();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNotification(intent);
	}

	/**
	 * Dispatches on the "type" extra; intents without it, or with a type not listed, are ignored.
	 */
	private void handleNotification(Intent intent) {
		if (intent.hasExtra("type")) {
			String type = intent.getStringExtra("type");
			// Type 997 carries a JSON body whose eventId is fetched from the server through
			// getEvent.
			if (type.equals("997")) {
				if (intent.hasExtra("body") && intent.getStringExtra("body")!=null) {
					JSONObject json = JSONObject.parseObject(intent
							.getStringExtra("body"));
					getEvent(json.getString("eventId"));
				}
			} else if (type.equals("998")) {
				trackFragment.clearScope();
			}else if(type.equals("1")||type.equals("2")||type.equals("555")||type.equals("999")){
				Intent i = new Intent(HomeActivity.this, MessageActivity.class);
				startActivity(i);
			}else if(type.equals("119")){
				trackFragment.drawFireGuide();
			}else if (type.equals("678")){
				// It needs a logged-in user, otherwise the parsed entity is dropped.
				if (intent.hasExtra("body")&&intent.getStringExtra("body")!=null) {
					String body=intent.getStringExtra("body");
					Gson gson = new Gson();
					TrtcEntity trtcEntity= gson.fromJson(body,TrtcEntity.class);
					if(AppContext.getLoginUser()!=null){
						trtcEntity.userRealName = AppContext.getLoginUser().getRealName();
						// The request is built from the logged-in user's id and passed with the
						// entity to TrtcUtils.
						TrtcPostEntity trtcPostEntity=new TrtcPostEntity();
						trtcPostEntity.fromType = 2;
						trtcPostEntity.reqType = 2;
						trtcPostEntity.fromID = AppContext.getLoginUser().getId();
						TrtcUtils.getUserSignByUserId(HomeActivity.this,trtcPostEntity,trtcEntity);
					}
				}

			}
		}
	}

	private void saveCommand(Map<String, Object> params) {
		// Keeps the event id under "command"; a missing id throws, and getEvent's catch turns that
		// into a log entry and a toast.
		AppPrefs.putSharedString(this, "command", params.get("id").toString());
		ABLogUtil.i(JSON.toJSONString(params));
	}

	@SuppressWarnings("deprecation")
	public void uploadSuccess() {
		trackFragment.track = null;
	}

	/**
	 * Fetches one event by id, then draws or clears the scope circle on the map according to the
	 * event's command state.
	 */
	public void getEvent(String id) {
		AsyncWebClient client = AsyncWebClient.getInstance();
		List<Param> params = new ArrayList<Param>();
		params.add(new Param("eventId", id));
		client.stringRequest("/api/protal/event/singleEvent", params,
				new StringReqCallback() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = JSON
									.parseObject(response);
							JSONObject object = jsonObject.getJSONObject("result");
							if (object != null) {
								saveCommand(object);
								// lat and lng arrive as strings; a missing or non-numeric value
								// throws and ends in the catch below.
								Double lat=Double.parseDouble(object.getString("lat"));
								Double lng=Double.parseDouble(object.getString("lng"));
								Integer radius=0;
								// "raidus" is read first; the other key is tried when reading
								// it throws or when it is absent.
								try {
									radius =object.getInteger("raidus");
								}catch (Exception e){
									radius =object.getInteger("radius");
								}
								if (radius == null) {
									radius =object.getInteger("radius");
								}
								// The event's coordinates are converted from GCJ to a Mercator map
								// point; note MapPoint takes longitude first.
								Point point= ArcGisMap.mercatorFromGCJ(new MapPoint(lng,lat));
								int state = object.getInteger("command_state");
								// Only command_state 1 draws the circle; any other value clears
								// it, and a missing value throws and is caught below.
								if (state ==1) {
									// A radius of zero or less falls back to 2000, e.g. radius -5
									// draws with 2000.
									trackFragment.drawScope(point,(radius<=0?2000:radius));
								}else{
									trackFragment.clearScope();
								}
							}
						} catch (Exception e) {
							// Any parse failure is logged and its message shown as a toast,
							// leaving the map unchanged.
							LogService.log(e);
							SToast.show(HomeActivity.this,e.getMessage());
						}

					}

					@Override
					public void onError(Throwable e) {
						SToast.show(HomeActivity.this,e.getMessage());
					}
				});
	}

	/**
	 * 清理版本升级后的数据
	 * @param context
	 */
	private void cleanData(Context context) {
		// If the version stored here differs from the app's own, the new code is recorded; e.g.
		// stored 3, current 4 and a stored dbVersion unequal to DATABASE_VERSION wipes the tables
		// and records the new database version, while an equal dbVersion only records 4.
		int newVersionCode = DataCleanManager.getVersionCode(context);
		int receVersionCode = AppPrefs.getSharedInt(context,
				"versionCode", 0);
		// The stored code is 0 until this screen first runs, which (MainActivity being the start
		// screen) can be long after install: that first run only records the versions, as the
		// data is this version's own; tables are wiped on an upgrade across a database version.
		if (receVersionCode != newVersionCode) {
			AppPrefs.putSharedInt(context, "versionCode",
					newVersionCode);// 更新旧版本号,接收最新的版本号

			// 比较之前的数据库版本号,确定是否清理数据
			int newDBVersionCode = AppPrefs.getSharedInt(context,
					"dbVersion", 0);//获取数据库版本号 默认为0
			if (newDBVersionCode != Constants.DATABASE_VERSION) {
				//默认清理所有的数据表
				if (receVersionCode != 0) {
					DataCleanManager.cleanDatabases(context);
				}
				AppPrefs.putSharedInt(context, "dbVersion",
						Constants.DATABASE_VERSION);
			}
		}
	}

	/**
	 * 林业病虫害提交
	 *
	 * @param effectEntity
	 */
	@SuppressWarnings("deprecation")
	private void submitEffect(final EffectEntity effectEntity) {

		// Sends the entity as JSON in the form field jsonStr; a success code deletes the local
		// record, any other code stores the server's msg as a failure message.
		final AsyncWebClient client = AsyncWebClient.getInstance();
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("jsonStr", JSON.toJSONString(effectEntity));
		Log.e("vd", JSON.toJSONString(effectEntity));
		client.post("/api/forestpad/effect/save", param, new VolleyCallBack() {
			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject = JSON.parseObject(response);
				if (jsonObject != null) {
					int code = jsonObject.getInteger("code");
					if (code == Constants.JSON_RESULT_OK) {
						effectEntity.delete();

					} else {
						String msg = jsonObject.getString("msg");
						storeMessage(effectEntity, HomeActivity.this, msg);
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				// A network error is stored as a failure message with a fixed text.
				storeMessage(effectEntity, HomeActivity.this, "服务器访问失败");
			}
		});
	}

	/**
	 * 企业提交
	 * @param enterpriseEntityList
	 */
	@SuppressWarnings("deprecation")
	private void submitEnterprise(final List<EnterpriseEntity> enterpriseEntityList) {

		final AsyncWebClient client = AsyncWebClient.getInstance();
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("jsonStr", JSON.toJSONString(enterpriseEntityList));
		Log.e("vd", JSON.toJSONString(enterpriseEntityList));
		client.post("/api/forestpad/enterprise/save", param, new VolleyCallBack() {
			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject = JSON.parseObject(response);
				if (jsonObject != null) {
					int code = jsonObject.getInteger("code");
					if (code == Constants.JSON_RESULT_OK) {//上传成功
						// Each submitted entity is deleted only after a success code.
						for(EnterpriseEntity enterpriseEntity:enterpriseEntityList){
							enterpriseEntity.delete();
						}
					}
				}
			}

			// Errors and non-success codes leave the entities undeleted and store no message.
			@Override
			public void onError(VolleyError error) {
			}
		});
	}

	/**
	 * 农户提交
	 * @param peasantEntityList
	 */
	@SuppressWarnings("deprecation")
	private void submitPeasant(final List<PeasantEntity> peasantEntityList) {

		final AsyncWebClient client = AsyncWebClient.getInstance();
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("jsonStr", JSON.toJSONString(peasantEntityList));
		Log.e("vd", JSON.toJSONString(peasantEntityList));
		client.post("/api/forestpad/peasant/save", param, new VolleyCallBack() {
			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject = JSON.parseObject(response);
				if (jsonObject != null) {
					int code = jsonObject.getInteger("code");
					if (code == Constants.JSON_RESULT_OK) {//上传成功
						for(PeasantEntity peasantEntity :peasantEntityList){
							peasantEntity.delete();
						}
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
			}
		});
	}


	/**
	 * 组织管理提交
	 *
	 * @param organizationManagementEntity
	 */
	@SuppressWarnings("deprecation")
	private void submitOrganization(final OrganizationManagementEntity organizationManagementEntity) {


		final AsyncWebClient client = AsyncWebClient.getInstance();
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("jsonStr", JSON.toJSONString(organizationManagementEntity));
		Log.e("vd", JSON.toJSONString(organizationManagementEntity));
		// The entity is saved locally before the post, so a success code can delete it.
		organizationManagementEntity.save();
		client.post("/api/forestpad/orgmanage/save", param, new VolleyCallBack() {
			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject = JSON.parseObject(response);
				if (jsonObject != null) {
					int code = jsonObject.getInteger("code");
					if (code == Constants.JSON_RESULT_OK) {
						organizationManagementEntity.delete();

					} else {
						String msg = jsonObject.getString("msg");
						storeMessage(organizationManagementEntity, HomeActivity.this, msg);
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				storeMessage(organizationManagementEntity, HomeActivity.this, "服务器访问错误");
			}
		});
	}



	/**
	 * Index of the photo that has already had its one retry; -1 means none yet, and it is shared
	 * across all uploadPhoto chains.
	 */
	private int retryIndex = -1;

	/**
	 * 上传照片
	 *
	 * @param index
	 * @param photos
	 * @param object
	 * @param directory
	 */
	@SuppressWarnings("deprecation")
	private void uploadPhoto(final int index, final List<String> photos, final Object object, final String directory) {

		// Uploads photos[index] and then calls itself with index + 1, so the photos go up strictly
		// one after another; a negative index stops the chain.
		if (index < 0) {
			return;
		}

		// Reaching the list size means every photo is done; only an organization entity then gets
		// its links and is submitted.
		if (index == photos.size()) {//上传结束

			if (object instanceof OrganizationManagementEntity) {//组织管理 把照片附加上
				OrganizationManagementEntity organizationManagementEntity = (OrganizationManagementEntity) object;
				// Cuts the trailing comma, e.g. "a,b," becomes "a,b".
				organizationManagementEntity.setPhotos(photo.substring(0,photo.length() - 1));
				submitOrganization(organizationManagementEntity);

			}



		} else {

			String url = photos.get(index);
			// Links that already start with http are kept as they are without uploading.
			if (url.startsWith("http")) {
				photo += photos.get(index) + ",";
				uploadPhoto(index + 1, photos, object, directory);
			} else {

				RouteApp.upLoadFile(photos.get(index), getImgName(photos.get(index), directory), "", new FileUploaderListener() {
					@Override
					public void onComplete(String key, ResponseInfo info, org.json.JSONObject response) {

						// Only a successful upload advances the chain to the next index.
						if (info.isOK()) {
							Log.e("vd", key);
							// The stored link is the configured base URL followed by the upload
							// key.
							String imgurl = getResources().getString(R.string.qiniu_url) + key;
							photo += imgurl + ",";
							Log.e("vd_photo", photo);
							uploadPhoto(index + 1, photos, object, directory);

						}
					}

					@Override
					public void progress(String key, double complete) {

					}

					@Override
					public void onKeyError(Exception ex) {

						// 同一张图片只重试一次
						if (retryIndex != index) {
							retryIndex = index;
							uploadPhoto(index, photos, object, directory);
						} else {
							storeMessage(object, HomeActivity.this, "图片上传失败");
						}
					}

					@Override
					public boolean isCancelled() {
						return false;
					}
				});
			}
		}
	}

	/**
	 * 获取图片名 如：effect/2017010322245458941665804997756.jpg
	 *
	 * @param path
	 * @return
	 */
	private String getImgName(String path, String currentTimeString) {
		// Keeps the parent folder and prefixes the file name, e.g. "/sdcard/effect/a.jpg" with
		// "123" splits into "", "sdcard", "effect", "a.jpg" and gives "effect/123a.jpg"; a path
		// without any "/" throws.
		String[] arr = path.split("/");
		String imgName = arr[arr.length - 2] + "/" + currentTimeString + arr[arr.length - 1];
		return imgName;
	}

	/**
	 * 保存本地消息
	 *
	 * @param object
	 * @param context
	 * @param msg
	 */
	public void storeMessage(Object object, Context context, String msg) {
		// Only effect and organization entities fill in type, body, title, content and date; any
		// other object is stored with those left unset.
		PushMessage message = new PushMessage();
		if (object instanceof EffectEntity) {
			message.setType("effect");
			message.setBody(JSON.toJSONString(object));
			message.setTitle("小班处治信息上传失败");
			message.setContent(msg);
			message.setDate(System.currentTimeMillis());
		}
		else if (object instanceof OrganizationManagementEntity) {//组织管理
			message.setType("organ");
			message.setBody(JSON.toJSONString(object));
			message.setTitle("组织管理信息上传失败");
			message.setContent(msg);
			message.setDate(System.currentTimeMillis());
		}
		LoginUser user = AppContext.getLoginUser();
		// Without a logged-in user nothing is stored; otherwise the message id is set to the
		// user's id.
		if (user != null) {
			message.setId(user.getId());

			DatabaseHelper helper = new DatabaseHelper(context);
			try {
				helper.getDao(PushMessage.class).create(message);

				// The badge shows the new push count plus the message count, e.g. push 2 and
				// message 3 store 3 and show 6.
				SharedPreferences settings = getSharedPreferences("config", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				int pushMessageCount = settings.getInt("pushMessageCount_" + user.getId(), 0);
				int messageCount = settings.getInt("messageCount_" + user.getId(), 0);
				editor.putInt("pushMessageCount_" + user.getId(), pushMessageCount + 1);
				ShortcutBadger.applyCount(this, pushMessageCount + 1 + messageCount);//桌面图标显示
				editor.commit();
			} catch (SQLException e) {
				// If creating the row fails, the counters and badge stay unchanged.
				LogService.log(e);
			}
		}
	}
}
