package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.TrtcEntity;
import com.lorvavo.mobile.gm.message.domain.TrtcPostEntity;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.widget.PromptDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 音视频通话
 *
 * Joins a video or voice call that another user asked for (push type 678): the app asks the
 * backend for the user signature of the call room (POST /api/protal/app/getUserSign with the
 * request as "jsonStr"), puts the signature and app id it gets back into the TrtcEntity and
 * opens the call. The TRTC SDK is not part of this build, so the call itself is a plain call
 * screen in a dialog: who joined, the room, the call type and the running call time, with
 * "挂断" to leave.
 */
public class TrtcUtils {

	/**
	 * 1 is a video call; any other value is treated as a voice call.
	 */
	private static final int TRTC_TYPE_VIDEO = 1;

	private TrtcUtils() {
	}

	/**
	 * trtcPostEntity is the request as the caller built it (fromType, reqType, fromID); the call
	 * type and unit code it leaves unset are taken from the call in trtcEntity and from the
	 * logged-in user. A refused request shows the server's message; a network failure shows
	 * "网络连接失败".
	 */
	public static void getUserSignByUserId(final Activity activity, TrtcPostEntity trtcPostEntity,
			final TrtcEntity trtcEntity) {
		// 0 means the caller left the type unset. The caller's object is changed in place.
		if (trtcPostEntity.trtcType == 0) {
			trtcPostEntity.trtcType = trtcEntity.trtcType;
		}
		LoginUser loginUser = AppContext.getLoginUser();
		// With no logged-in user, unitCode goes out as the caller left it.
		if (TextUtils.isEmpty(trtcPostEntity.unitCode) && loginUser != null) {
			trtcPostEntity.unitCode = loginUser.getUnitCode();
		}
		Map<String, String> params = new LinkedHashMap<>();
		// The whole request travels as one JSON string in the form field "jsonStr".
		params.put("jsonStr", new Gson().toJson(trtcPostEntity));
		AsyncWebClient.getInstance().post("/api/protal/app/getUserSign", params, new VolleyCallBack() {
			@Override
			public void onSuccess(String jsonStr) {
				LogService.log("getUserSign:" + jsonStr);
				// The answer can arrive after the screen was left; nothing is shown on a finishing
				// activity.
				if (activity.isFinishing()) {
					return;
				}
				JSONObject response;
				try {
					// fastjson signals bad text with a runtime exception, hence the broad catch.
					response = JSON.parseObject(jsonStr);
				} catch (Exception e) {
					LogService.log(e);
					Toast.makeText(activity, "系统错误", Toast.LENGTH_SHORT).show();
					return;
				}
				Integer code = response == null ? null : response.getInteger("code");
				// The null check comes first so the Integer is never unboxed while null.
				if (code == null || code != Constants.JSON_RESULT_OK) {
					String msg = response == null ? null : response.getString("msg");
					Toast.makeText(activity, TextUtils.isEmpty(msg) ? "获取通话签名失败" : msg, Toast.LENGTH_SHORT).show();
					return;
				}
				readSign(response.get("result"), trtcEntity);
				openCall(activity, trtcEntity);
			}

			@Override
			public void onError(VolleyError error) {
				LogService.log(error);
				if (!activity.isFinishing()) {
					Toast.makeText(activity, "网络连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * result is either the signature itself or an object with userSig (or sig) and appId
	 * (sdkAppId); what it does not carry stays as the push gave it.
	 */
	private static void readSign(Object result, TrtcEntity trtcEntity) {
		if (result instanceof JSONObject) {
			JSONObject json = (JSONObject) result;
			// userSig wins over sig. An empty value leaves the signature the push carried.
			String sig = json.getString("userSig") != null ? json.getString("userSig") : json.getString("sig");
			if (!TextUtils.isEmpty(sig)) {
				trtcEntity.userSig = sig;
			}
			Integer appId = json.getInteger("appId") != null ? json.getInteger("appId") : json.getInteger("sdkAppId");
			if (appId != null) {
				trtcEntity.appId = appId;
			}
			if (json.getString("userUid") != null) {
				trtcEntity.userUid = json.getString("userUid");
			}
		} else if (result instanceof String && !TextUtils.isEmpty((String) result)) {
			trtcEntity.userSig = (String) result;
		}
	}

	private static void openCall(final Activity activity, final TrtcEntity trtcEntity) {
		final String kind = trtcEntity.trtcType == TRTC_TYPE_VIDEO ? "视频通话" : "语音通话";
		final PromptDialog dialog = new PromptDialog(activity);
		dialog.setCancelable(false);
		dialog.setTitle(kind);
		// Bound to the main looper so the tick updates the dialog on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		final long start = SystemClock.elapsedRealtime();
		final Runnable tick = new Runnable() {
			@Override
			public void run() {
				// elapsedRealtime is not moved by changes to the wall clock, so the call time
				// cannot jump.
				int seconds = (int) ((SystemClock.elapsedRealtime() - start) / 1000);
				dialog.setMessage((TextUtils.isEmpty(trtcEntity.userRealName) ? "" : trtcEntity.userRealName + "，")
						+ "您已加入" + kind + "\n房间号：" + trtcEntity.roomId
						+ "\n通话时长：" + TimeUtils.convertSeconds(seconds));
				// Re-posts itself every second until the hang-up button removes it.
				handler.postDelayed(this, 1000);
			}
		};
		// Runs once at once so the message is filled before the first second passes.
		tick.run();
		dialog.setPositiveButton("").setVisibility(View.GONE);
		dialog.setNegativeButton("挂断").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(activity.getResources().getColor(R.color.light_green));
				// Without this the tick keeps re-posting itself after the dialog is gone.
				handler.removeCallbacks(tick);
				dialog.dismiss();
				Toast.makeText(activity, kind + "已结束", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
