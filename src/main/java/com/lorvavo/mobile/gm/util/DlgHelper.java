package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.action.EventNearbyListActivity;
import com.lorvavo.mobile.gm.action.LoginActivity;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.User;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.listener.StoreContactsListener;
import com.lorvavo.mobile.gm.message.utils.ContactsUtils;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.widget.PromptDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 对话框工具
 *
 * The app's shared dialogs: custom-layout dialogs sized to the screen (loadDlg), alerts, the
 * login prompt, the service agreement consent, a push message, and the "nearby people and events"
 * search of the map screen.
 */
public class DlgHelper {

	/** Shake strength (in g) that starts the nearby search. */
	private static final float SHAKE_THRESHOLD = 2.0f;

	private DlgHelper() {
	}

	/**
	 * Shows a dialog whose window holds the given layout, sized to wRatio of the screen width and
	 * hRatio of its height (0.85 and 0.5 on a 1080x1920 screen give 918x960). The dialog is
	 * already showing when it is returned, so callers look their views up at once through
	 * getWindow().findViewById. Text fields in the layout can take the soft keyboard.
	 */
	public static AlertDialog loadDlg(Context context, int layout, double wRatio, double hRatio) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		// The dialog is shown before its content is set: showing an AlertDialog installs its own
		// layout into the window, which would replace a layout set earlier.
		dialog.show();
		Window window = dialog.getWindow();
		// AlertDialog sets this flag when its own content has no text editor, which would keep the
		// soft keyboard from fields in the custom layout.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setContentView(layout);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (dm.widthPixels * wRatio);
		lp.height = (int) (dm.heightPixels * hRatio);
		// Attributes changed after show only take effect once they are written back here.
		window.setAttributes(lp);
		return dialog;
	}

	/**
	 * A not yet shown dialog asking to turn on GPS: "打开" opens the system location settings,
	 * "取消" closes it. The caller shows it.
	 */
	public static AlertDialog loadGpsDlg(final Activity activity, String title, String msg) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("打开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closed first, so the dialog is not left behind over the settings screen.
						dialog.dismiss();
						try {
							activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} catch (ActivityNotFoundException e) {
							LogService.log(e);
							Toast.makeText(activity, "请在系统设置中打开GPS", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("取消", null)
				.create();
	}

	/**
	 * Shows a message with one "确定" button and returns the dialog (showing it again is
	 * harmless). A dialog needs a screen, so from any other context (a service) the message is
	 * shown as a toast instead and the returned dialog is not shown.
	 */
	public static AlertDialog loadAlertDlg(Context context, String title, String msg) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.create();
		// Showing a dialog on a context that is not a live screen fails, so those contexts get a
		// toast.
		if (isShowable(context)) {
			dialog.show();
		} else {
			Toast.makeText(context, title + "：" + msg, Toast.LENGTH_LONG).show();
		}
		return dialog;
	}

	/**
	 * Tells the user that the feature needs a login and offers the login screen. Screens that gate
	 * on the login state refresh themselves in onResume when the user comes back. From a
	 * context that is not a screen the login screen is opened directly.
	 */
	public static void loginDialog(final Context context) {
		if (!isShowable(context)) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(context, LoginActivity.class);
			// Starting a screen from a context that is not a screen needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}
		final PromptDialog dialog = new PromptDialog(context);
		dialog.setTitle("提示");
		dialog.setMessage("您还没有登录，该功能需要登录后才能使用，是否现在登录？");
		dialog.setNegativeButton("取消").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("登录").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				dialog.dismiss();
				context.startActivity(new Intent(context, LoginActivity.class));
			}
		});
	}

	/**
	 * Asks for consent to the service agreement and privacy policy before the first login.
	 * "同意" stores READ_SERVICE_AGREEMENT_PRIVACY_POLICY = true (the flag LoginActivity checks)
	 * and goes on with the login the user asked for, by pressing the screen's login button again;
	 * "不同意" leaves the flag unset, so the user stays logged out.
	 */
	public static void readServiceAgreementPrivacyPolicy(final Activity activity) {
		final PromptDialog dialog = new PromptDialog(activity, 0.85, 0.5);
		// Back and outside taps do nothing, so the dialog only closes through one of the two
		// choices.
		dialog.setCancelable(false);
		dialog.setTitle("服务协议和隐私政策");
		dialog.setMessage("请您务必审慎阅读、充分理解《服务协议》和《隐私政策》各条款。"
				+ "为提供巡护轨迹记录、事件上报、消息推送等服务，本应用需要获取您的位置信息、"
				+ "使用相机和麦克风拍摄照片、视频及录音，并将巡护数据上传至服务器。"
				+ "您可在登录页点击《服务协议》查看全文。\n点击“同意”即表示您已阅读并同意上述协议。");
		dialog.setNegativeButton("不同意").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				dialog.dismiss();
				Toast.makeText(activity, "同意《服务协议》和《隐私政策》后才能登录", Toast.LENGTH_SHORT).show();
			}
		});
		dialog.setPositiveButton("同意").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				// AppPrefs has no boolean writer; this writes the same preferences file that
				// AppPrefs.getSharedBoolean reads.
				@SuppressWarnings("deprecation")
				SharedPreferences prefs = activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
				// commit writes before returning, so the flag is stored when the login below
				// checks it again.
				prefs.edit().putBoolean(Constants.READ_SERVICE_AGREEMENT_PRIVACY_POLICY, true).commit();
				dialog.dismiss();
				// Only screens with a login button named button_submit go on at once; elsewhere
				// the user presses login again.
				View submit = activity.findViewById(R.id.button_submit);
				if (submit != null) {
					submit.performClick();
				}
			}
		});
	}

	/**
	 * Shows one push message: its title, time and text. "删除" removes it from the message
	 * database and posts it on EventBus, which takes it out of the message list
	 * (PushMessageFragment); "关闭" just closes the dialog.
	 */
	public static void pushMessageDialog(final Activity activity, final PushMessage message) {
		if (activity == null || message == null) {
			return;
		}
		final PromptDialog dialog = new PromptDialog(activity, 0.85, 0.5);
		dialog.setTitle(TextUtils.isEmpty(message.getTitle()) ? "消息" : message.getTitle());
		// getDate() is taken as milliseconds since the epoch, as Date(long) expects.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(message.getDate()));
		dialog.setMessage(time + "\n" + (message.getContent() == null ? "" : message.getContent()));
		dialog.setNegativeButton("删除").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				try {
					// A failed delete is only logged; the message is still posted and taken out of
					// the list.
					new DatabaseHelper(activity).getDao(PushMessage.class).delete(message);
				} catch (Exception e) {
					LogService.log(e);
				}
				dialog.dismiss();
				EventBus.getDefault().post(message);
			}
		});
		dialog.setPositiveButton("关闭").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				dialog.dismiss();
			}
		});
	}

	/**
	 * 摇一摇: finds the rangers and events within the shake distance of pt (setting
	 * route_shakedistance, "500米" unless set) and lists them in EventNearbyListActivity. The
	 * dialog starts the search on "查找" or when the phone is shaken.
	 *
	 * Rangers are the department contacts (refreshed from the server first when logged in and
	 * online, otherwise as last stored) at their last reported position; events are the locally
	 * saved ones of the four categories. Both are sorted nearest first. The events go to the list
	 * as a sticky DataSynEvents, the rangers and pt as the extras "user_list_marker" and
	 * "mappoint".
	 */
	public static void loadNearbyDlg(final Activity activity, final MapPoint pt) {
		// The distance check needs both coordinates of the user's own position.
		if (pt == null || pt.lng == null || pt.lat == null) {
			Toast.makeText(activity, "没有定位信息,无法查找", Toast.LENGTH_SHORT).show();
			return;
		}
		final String label = AppPrefs.getSharedString(activity, Constants.PREFS_SHAKE_DISTANCE,
				Constants.CONFIG_SHAKE_DISTANCE_DEFAULT);
		// An unknown label gives radius 0, so only points exactly at pt would be found.
		final int radius = switchRegion(label);

		final PromptDialog dialog = new PromptDialog(activity);
		dialog.setTitle("摇一摇");
		dialog.setMessage("摇一摇手机或点击“查找”，查找附近" + label + "内的巡护人员和事件");

		final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = sensorManager == null ? null
				: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A one-element array lets the anonymous listeners share one flag. It makes sure a shake
		// and "查找", or several shake readings, start only one search.
		final boolean[] started = { false };
		final SensorEventListener shakeListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Readings are in m/s²; dividing by gravity gives g. A phone at rest reads about
				// (0, 0, 9.81), a total of 1.0, so the search starts only above twice gravity.
				float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
				float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
				float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
				if (Math.sqrt(gx * gx + gy * gy + gz * gz) > SHAKE_THRESHOLD && !started[0]) {
					started[0] = true;
					dialog.dismiss();
					searchNearby(activity, pt, radius, label);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// Without an accelerometer only the "查找" button starts the search.
		if (accelerometer != null) {
			sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		// Every way the dialog closes (cancel, back, shake, search) stops the sensor here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (accelerometer != null) {
					sensorManager.unregisterListener(shakeListener);
				}
			}
		});
		dialog.setNegativeButton("取消").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("查找").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				if (!started[0]) {
					started[0] = true;
					dialog.dismiss();
					searchNearby(activity, pt, radius, label);
				}
			}
		});
	}

	/**
	 * The shake distance label stored by ShakeAdapter in metres; an unknown label gives 0.
	 */
	private static int switchRegion(String label) {
		if ("20米".equals(label)) {
			return 20;
		} else if ("50米".equals(label)) {
			return 50;
		} else if ("200米".equals(label)) {
			return 200;
		} else if ("500米".equals(label)) {
			return 500;
		} else if ("1公里".equals(label)) {
			return 1000;
		} else if ("2公里".equals(label)) {
			return 2000;
		} else if ("5公里".equals(label)) {
			return 5000;
		}
		return 0;
	}

	/**
	 * Shows a progress dialog, refreshes the contacts when that is possible, then builds both
	 * lists on the main thread and opens the list screen, or shows a toast when both are empty.
	 */
	private static void searchNearby(final Activity activity, final MapPoint pt, final int radius,
			final String label) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在查找附近的巡护人员和事件......");
		progress.setCancelable(false);
		progress.show();

		final Runnable finish = new Runnable() {
			@Override
			public void run() {
				// A closing screen can no longer open the list.
				if (activity.isFinishing()) {
					return;
				}
				List<User> users = nearbyUsers(activity, pt, radius);
				List<Event> events = nearbyEvents(activity, pt, radius);
				if (progress.isShowing()) {
					progress.dismiss();
				}
				if (users.isEmpty() && events.isEmpty()) {
					Toast.makeText(activity, "附近" + label + "内没有巡护人员和事件", Toast.LENGTH_SHORT).show();
					return;
				}
				// Sticky, so the list screen still receives the events when it registers after
				// starting.
				EventBus.getDefault().postSticky(new DataSynEvents(events));
				Intent intent = new Intent(activity, EventNearbyListActivity.class);
				intent.putExtra(Constants.BUNDLE_KEY_MAPPOINT, pt);
				// nearbyUsers always returns an ArrayList, so the cast holds.
				intent.putExtra(Constants.BUNDLE_KEY_USERLISTMARKER, (ArrayList<User>) users);
				activity.startActivity(intent);
			}
		};

		LoginUser loginUser = AppContext.getLoginUser();
		if (loginUser != null && SysUtils.isConntected(activity)) {
			ContactsUtils.getUserByDeptId(activity, new StoreContactsListener() {
				@Override
				public void onSuccess() {
					// finish touches dialogs and toasts, so it is posted to the main thread,
					// whichever thread this callback runs on.
					new Handler(activity.getMainLooper()).post(finish);
				}

				@Override
				public void onError() {
					// Offline or refused: the contacts stored last time are used.
					new Handler(activity.getMainLooper()).post(finish);
				}
			});
		} else {
			// Without a refresh this runs at once on the thread of the click or sensor event.
			finish.run();
		}
	}

	/**
	 * Department contacts with a known position within radius metres of pt, nearest first,
	 * without the logged-in user. Positions are WGS-84 like pt: ws_lng/ws_lat when the server
	 * has them, otherwise lng/lat (GCJ-02) converted.
	 */
	private static List<User> nearbyUsers(Context context, final MapPoint pt, int radius) {
		List<User> users = new ArrayList<User>();
		LoginUser loginUser = AppContext.getLoginUser();
		byte[] avatar = null;
		try {
			List<com.lorvavo.mobile.gm.message.domain.User> contacts = DatabaseHelper.getHelper(context)
					.getDao(com.lorvavo.mobile.gm.message.domain.User.class).queryForAll();
			for (com.lorvavo.mobile.gm.message.domain.User contact : contacts) {
				if (loginUser != null && contact.getId() == loginUser.getId()) {
					continue;
				}
				double[] lngLat = wgsPosition(contact);
				if (lngLat == null) {
					continue;
				}
				if (GeoUtils.distance(pt, new MapPoint(lngLat[0], lngLat[1])) > radius) {
					continue;
				}
				// The avatar is decoded at most once and its bytes are shared by every user in the
				// list. It is not decoded at all when nobody is near.
				if (avatar == null) {
					avatar = defaultAvatar(context);
				}
				User user = new User();
				user.setId(contact.getId());
				user.setName(TextUtils.isEmpty(contact.getRealName()) ? contact.getLoginName() : contact.getRealName());
				user.setLng(lngLat[0]);
				user.setLat(lngLat[1]);
				user.setBytes(avatar);
				users.add(user);
			}
		} catch (Exception e) {
			LogService.log(e);
		}
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return Double.compare(GeoUtils.distance(pt, new MapPoint(a.getLng(), a.getLat())),
						GeoUtils.distance(pt, new MapPoint(b.getLng(), b.getLat())));
			}
		});
		return users;
	}

	/**
	 * {lng, lat} in WGS-84, or null when the contact has no usable position. The server's ws_ pair
	 * is used first; the converted GCJ-02 pair only when that is missing.
	 */
	private static double[] wgsPosition(com.lorvavo.mobile.gm.message.domain.User contact) {
		Double wsLng = parse(contact.getWsLng());
		Double wsLat = parse(contact.getWsLat());
		if (wsLng != null && wsLat != null) {
			return new double[] { wsLng, wsLat };
		}
		Double lng = parse(contact.getLng());
		Double lat = parse(contact.getLat());
		if (lng != null && lat != null) {
			return CoordinateTranformer.transformFromGCJToWGS(lng, lat);
		}
		return null;
	}

	/**
	 * "  116.4 " gives 116.4. Blank, unparsable and 0 give null, so a coordinate stored as 0
	 * counts as no position.
	 */
	private static Double parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			double d = Double.parseDouble(value.trim());
			return d == 0 ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The app's default head image as PNG bytes, the avatar shown in the nearby list.
	 */
	private static byte[] defaultAvatar(Context context) {
		Bitmap head = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A head image that cannot be decoded gives an empty array.
		if (head != null) {
			head.compress(Bitmap.CompressFormat.PNG, 100, bos);
		}
		return bos.toByteArray();
	}

	/**
	 * Saved events of the categories 1 to 4 within radius metres of pt, nearest first.
	 */
	private static List<Event> nearbyEvents(Activity activity, final MapPoint pt, int radius) {
		List<Event> events = new ArrayList<Event>();
		EventService service = new EventService(activity);
		try {
			List<Event> all = service.loadAll();
			if (all != null) {
				for (Event event : all) {
					Integer type = event.getType();
					// Only types 1 to 4 with both coordinates are considered.
					if (type == null || type < 1 || type > 4 || event.getLng() == null || event.getLat() == null) {
						continue;
					}
					if (GeoUtils.distance(pt, new MapPoint(event.getLng(), event.getLat())) <= radius) {
						events.add(event);
					}
				}
			}
		} catch (Exception e) {
			LogService.log(e);
		} finally {
			// The service is released even when loading fails.
			service.release();
		}
		Collections.sort(events, new Comparator<Event>() {
			@Override
			public int compare(Event a, Event b) {
				return Double.compare(GeoUtils.distance(pt, new MapPoint(a.getLng(), a.getLat())),
						GeoUtils.distance(pt, new MapPoint(b.getLng(), b.getLat())));
			}
		});
		return events;
	}

	/** Whether a dialog can be shown on this context: a screen that is not closing. */
	private static boolean isShowable(Context context) {
		return context instanceof Activity && !((Activity) context).isFinishing();
	}
}
