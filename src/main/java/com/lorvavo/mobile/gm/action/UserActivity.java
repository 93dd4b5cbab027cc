/*
 * Shows a user's profile with head image, real name, phone, department and email, and lets the
 * logged-in user replace the head image or log out. onCreate takes the user from the "user" extra
 * or from AppContext, and sets isAppLoginUser when that user's id matches the login user's. It
 * then fills the views, wires the listeners and builds the Handler that all upload callbacks post
 * to. A new image flows through onActivityResult: the picker result goes to crop, and the cropped
 * file is compressed, shown and sent by RouteApp.upLoadFile. The stored key is then posted to the
 * server as the icon URL. Logout clears saved login prefs and empties five local tables before
 * finishing.
 */
package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.message.domain.UserManager;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.FileUploader;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.util.crop_pic.CropImage;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.TxtEdit;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;
import com.j256.ormlite.dao.Dao;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserActivity extends LeafActivity {
	/**
	 * Progress target for uploads; the handler sets its value from MSG_WHAT_DOWNLOADPROCESS
	 * messages and dismisses it on network or upload failure.
	 */
	private ProgressDialog progressDialog;

	private AlertDialog currentDialog;

	/**
	 * Created in onCreate with no Looper argument, so it runs on the main thread; upload callbacks
	 * post MSG_WHAT_* messages here instead of touching views directly.
	 */
	private Handler handler;
	/**
	 * Request code for the photo picker; onActivityResult tells it apart from
	 * Constants.PHOTO_REQUEST_CUT, which is used for the crop step.
	 */
	private final static int PICK_PHOTO = 1;
	/**
	 * The profile on screen; the upload path writes cacheImg and headImg into it and saves it
	 * under the "loginUser" pref.
	 */
	private LoginUser user;
	private ImageView mIvHeadImg; // 头像ImageView对象
	private Button btn_headrbtn;
	private AsyncWebClient wc;

	private ImgUtils imgUtils = new ImgUtils();

	/**
	 * True only when the shown user's id equals the login user's; otherwise the logout button is
	 * hidden and tapping the head image does nothing.
	 */
	private boolean isAppLoginUser = false;

	@Override
	protected int getLayOut() {
		return R.layout.userdetail;
	}

	@Override
	protected String getHeadTitle() {
		return "我的帐号";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wc = AsyncWebClient.getInstance();
		Intent intent = getIntent();
		// A caller may pass a LoginUser under the "user" extra to show that user; without it the
		// login user is shown.
		if (intent.getExtras() != null
				&& intent.getExtras().containsKey("user")) {
			user = (LoginUser) intent.getExtras().get("user");
		} else {
			user = AppContext.getLoginUser();
		}
		if (user.getId() == AppContext.getLoginUser().getId()) {
			isAppLoginUser = true;
		}
		// The views are set up before the handler exists; the handler is only used by upload
		// callbacks that start later from onActivityResult.
		init();
		initEventListener();
		progressDialog = new ProgressDialog(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 网络连接失败
				case Constants.MSG_WHAT_DOWNLOADERROR:
					progressDialog.dismiss();
					Toast.makeText(UserActivity.this, "网络连接失败",
							Toast.LENGTH_SHORT).show();
					break;
				// 上传成功，提示后继续执行进度处理
				case Constants.MSG_WHAT_DOWNLOADSUCCESS:
					Toast.makeText(UserActivity.this, "上传成功", Toast.LENGTH_SHORT)
							.show();
				// Case MSG_WHAT_DOWNLOADSUCCESS has no break, so a success also runs this progress
				// step and sets progress from arg1. The success messages leave arg1 at 0, so the
				// bar shows 1.
				case Constants.MSG_WHAT_DOWNLOADPROCESS:
					int rate = msg.arg1;
					// Example: a callback percent of 42.7 arrives as arg1 42 and sets 42; 99 is
					// held at 95; 0 or a negative value sets 1.
					if (rate > 0) {
						// 进度最多显示到95
						if (rate > 95) {
							progressDialog.setProgress(95);
						} else {
							progressDialog.setProgress(rate);
						}
					} else {
						progressDialog.setProgress(1);
					}
					break;
				// Sent by the storage upload, the server post or its error path; the dialog is
				// closed and a failure toast shown.
				case Constants.MSG_WHAT_DOWNLOADFAILED:
					progressDialog.dismiss();
					Toast.makeText(UserActivity.this, "上传失败", Toast.LENGTH_SHORT)
							.show();
					// 上传失败
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Fills the views from user; called once from onCreate before any listener is set.
	 */
	private void init() {
		if (!isAppLoginUser) {
			findViewById(R.id.login_out).setVisibility(View.GONE);
		}
		mIvHeadImg = (ImageView) findViewById(R.id.imgSet);
		String headImg = user.getHeadImg();
		// Glide receives the string as given, whether it is a local file path or a URL, and the
		// loaded bitmap is rounded by makeRoundCorner before it is set.
		if (!TextUtils.isEmpty(headImg)) {
			if(new File(headImg).exists()){
				Glide.with(this)
			    .asBitmap()
			    .load(headImg)
			    .into(new SimpleTarget<Bitmap>() {
			        @Override
			        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
			        	mIvHeadImg.setImageBitmap(imgUtils.makeRoundCorner(resource));
			        }
			    });
			}else{
					Glide.with(this)
				    .asBitmap()
				    .load(headImg)
				    .into(new SimpleTarget<Bitmap>() {
				        @Override
				        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				        	mIvHeadImg.setImageBitmap(imgUtils.makeRoundCorner(resource));
				        }
				    });
			}
		}
		((TxtEdit) findViewById(R.id.realName)).setText(user.getRealName().equals("null") ? ""
				: user.getRealName());
		((TxtEdit) findViewById(R.id.phone))
				.setText(user.getPhone().equals("null") ? "" : user.getPhone());
		((TxtEdit) findViewById(R.id.dept)).setText(user.getDeptName().equals(
				"null") ? "" : user.getDeptName());
		((TxtEdit) findViewById(R.id.email))
				.setText(StringUtils.isBlank(user.getEmail())
						|| (StringUtils.isNotBlank(user.getEmail()) && user
								.getEmail().equals("null")) ? "" : user
						.getEmail());
	}

	/**
	 * Sets the back button, the head image tap and the logout button.
	 */
	private void initEventListener() {
		((ImgBtn) findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {
					public void onClick(View btn) {
						finish();
					}
				});
		findViewById(R.id.headImg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks PhotoPickerActivity for one image with the camera option shown; the result
				// returns under PICK_PHOTO.
				if (isAppLoginUser) {
					Intent intent = new Intent(UserActivity.this,
							PhotoPickerActivity.class);
					intent.putExtra("is_show_camera", true);
					intent.putExtra("select_mode", 1);
					intent.putExtra("max_num", 1);
					startActivityForResult(intent, PICK_PHOTO);
				}
			}
		});
		// Logout sets "user_login" to 1 and clears the "loginUser" and "ry_token" prefs before
		// touching the databases, so the prefs are reset even if the table cleanup fails.
		findViewById(R.id.login_out).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ShortcutBadger.removeCount(UserActivity.this);
						AppPrefs.putSharedInt(UserActivity.this, "user_login",
								1);
						AppPrefs.putSharedObject(UserActivity.this,
								"loginUser", null);
						AppPrefs.putSharedString(UserActivity.this, "ry_token",
								null);
						try {
							// Two separate helpers: the message helper holds User and UserManager,
							// the other one holds Task, Route and RouteNode.
							DatabaseHelper databaseHelper = new DatabaseHelper(
									UserActivity.this);
							com.lorvavo.mobile.gm.db.DatabaseHelper helper = new com.lorvavo.mobile.gm.db.DatabaseHelper(
									UserActivity.this);
							Dao<Task, String> taskdao = helper
									.getDao(Task.class);
							Dao<Route, Integer> dao = helper.getDao(Route.class);
							Dao<RouteNode, Integer> nodeDao = helper
									.getDao(RouteNode.class);
							Dao<User, String> udao = databaseHelper
									.getDao(User.class);
							Dao<UserManager, Integer> ndao = databaseHelper
									.getDao(UserManager.class);
							// All five tables are read with queryForAll before any delete; an
							// SQLException stops at the failing step, so later tables keep their
							// rows, and it is only logged.
							List<Task> list = taskdao.queryForAll();
							List<Route> route_list = dao.queryForAll();
							List<RouteNode> node_list = nodeDao.queryForAll();
							List<User> user_list = udao.queryForAll();
							List<UserManager> group_list = ndao.queryForAll();
							taskdao.delete(list);
							dao.delete(route_list);
							nodeDao.delete(node_list);
							udao.delete(user_list);
							ndao.delete(group_list);
						} catch (SQLException e) {
							LogService.log(e);
						}
						// The logout result is returned whether or not the tables were emptied.
						setResult(Constants.LOGINOUT_RESULT_OK, getIntent());
						finish();
					}
				});
	}

	/**
	 * Opens CropImage for a square crop scaled to 250 by 250; its output path comes back in
	 * onActivityResult under PHOTO_REQUEST_CUT.
	 */
	public void crop(String imgPath) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", imgPath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		startActivityForResult(intent, Constants.PHOTO_REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO) {
			if (resultCode == RESULT_OK) {
				// The picker was asked for at most one image, so only the first path in
				// "picker_result" is cropped.
				ArrayList<String> photos = data
						.getStringArrayListExtra("picker_result");
				crop(photos.get(0));
				ABLogUtil.i(photos.get(0));

			}
		} else if (requestCode == Constants.PHOTO_REQUEST_CUT) {
			// For the crop step only a null intent is checked, not resultCode.
			if (data != null) {
				String pathCache = data
						.getStringExtra("image-path");
				Bitmap bitmap = BitmapFactory.decodeFile(pathCache);
				// Quality comes from the "route_photoquality" pref, with
				// Constants.CONFIG_PHOTOQUALITY_MEDIUM when unset.
				int quality = AppPrefs.getSharedInt(getContext(),
						"route_photoquality",
						Constants.CONFIG_PHOTOQUALITY_MEDIUM);
				String path = ImgStoreService.compressAndSaveImage(bitmap,
						quality);
				// The compressed path goes into cacheImg; headImg changes only after the server
				// accepts the new URL.
				user.setCacheImg(path);
				ImageView mIvHeadImg = (ImageView) findViewById(R.id.imgSet);
				// The cropped bitmap is shown at once, before the upload finishes.
				mIvHeadImg.setImageBitmap(imgUtils.makeRoundCorner(bitmap));
				ImgStoreService.saveImage(bitmap);
				// The upload starts when the picture was saved.
				if (!TextUtils.isEmpty(path)) {
					// Saving user here keeps cacheImg in prefs even if the upload later fails.
					AppPrefs.putSharedObject(this, "loginUser", user);
					RouteApp.upLoadFile(path, "icon", new FileUploaderListener() {

						@Override
						public void progress(String key, double percent) {
							Message msg = new Message();
							msg.what = Constants.MSG_WHAT_DOWNLOADPROCESS;
							// The cast drops the fraction, e.g. 57.9 becomes 57.
							msg.arg1 = (int) percent;
							handler.sendMessage(msg);
						}

						@Override
						public boolean isCancelled() {
							// Returning false means this screen never cancels the storage upload.
							return false;
						}

						@Override
						public void onKeyError(Exception e) {
							Message msg = new Message();
							msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
							handler.sendMessage(msg);
						}

						@Override
						public void onComplete(final String key,
								ResponseInfo info, JSONObject data) {
							// When the storage upload succeeds, the image URL is the qiniu_url
							// string resource followed by the returned key, and that URL is sent
							// to uploadHeadImg with the user id and type "0".
							if (info.isOK()) {
								final String img = getString(R.string.qiniu_url)
										+ key;
								AsyncWebClient wc = AsyncWebClient.getInstance();
								LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
								params.put("userId", String.valueOf(user.getId()));
								params.put("type", "0");
								params.put("icon_url", img);
								wc.post("/api/protal/user/uploadHeadImg",
										params, new VolleyCallBack() {

											@Override
											public void onSuccess(String response) {
												com.alibaba.fastjson.JSONObject result = (com.alibaba.fastjson.JSONObject) JSON
														.parse(response);
												// A code of 0 is success: the new URL becomes
												// headImg, user is saved again, and the handler
												// shows the success toast.
												if (result.getIntValue("code") == 0) {
													user.setHeadImg(img);
													AppPrefs.putSharedObject(
															UserActivity.this,
															"loginUser", user);
													Message msg = new Message();
													msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
													handler.sendMessage(msg);
													SToast.show(UserActivity.this, "头像上传完成！");
												} else {
													Message msg = new Message();
													msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
													handler.sendMessage(msg);
												}
												ABLogUtil.i(response);
											}

											@Override
											public void onError(VolleyError error) {
												Message msg = new Message();
												msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
												handler.sendMessage(msg);
												LogService.log("error----"
														+ error);
												ABLogUtil.i("error");
											}
										});
							} else {
								// A failed storage response never reaches the server post.
								Message msg = new Message();
								msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
								handler.sendMessage(msg);
							}
						}
					});
				}
			}
		}

	}

	/**
	 * Sends the image file itself as the multipart field "headImg" through FileUploader inside
	 * asyncExecute, reporting to the same handler as the storage path.
	 */
	private void upLoadImage(final String imgPath) {
		asyncExecute(new AsyncExecutor() {

			@Override
			public void execute() {
				final LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
				data.put("userId", String.valueOf(user.getId()));
				data.put("type", "0");
				File imgFile = new File(imgPath);
				FileUploader.upload("/api/protal/user/uploadHeadImg",
						"headImg", imgFile, data, new FileUploader.FileUploadListener() {
							@Override
							public void onProgress(long count, double percent) {
								Message msg = new Message();
								msg.what = Constants.MSG_WHAT_DOWNLOADPROCESS;
								msg.arg1 = (int) percent;
								handler.sendMessage(msg);
							}

							@Override
							public void onFinish(int statusCode, String data,
									Map<String, List<String>> respHeaders) {
								// Success needs both HTTP 200 and a JSON code equal to
								// Constants.JSON_RESULT_OK; the new URL is read from "result".
								if (statusCode == 200) {
									com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject
											.parseObject(data);
									if (result.getInteger("code") == Constants.JSON_RESULT_OK) {
										String headImg = result
												.getString("result");
										// An empty "result" keeps the old headImg yet still
										// reports success.
										if (!TextUtils.isEmpty(headImg)) {
											user.setHeadImg(headImg);
											AppPrefs.putSharedObject(UserActivity.this, "loginUser", user);
										}
										Message msg = new Message();
										msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
										handler.sendMessage(msg);
									}
								} else {
									Message msg = new Message();
									msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
									handler.sendMessage(msg);
									LogService.log(data);
								}
							}
						});
			}
		});
	}

	/**
	 * Returns the activity so AppPrefs calls made inside onActivityResult have a Context.
	 */
	protected Context getContext() {
		return this;
	}

}
