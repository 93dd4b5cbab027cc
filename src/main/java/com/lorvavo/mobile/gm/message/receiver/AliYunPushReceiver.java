/*
 * Handles incoming push messages. It parses the JSON payload, rewrites the content for type 119,
 * and then acts on eight listed type codes: it stores the message, shows a lock-screen activity if
 * the device is locked, bumps the launcher badge, posts a notification, sends local broadcasts,
 * plays a notice sound and, one second later, speaks the content by TTS. Any other type is parsed
 * and then dropped. A JSON error at any step is logged and ends handling of that message.
 * sendBroadcast uses the LocalBroadcastManager that onMessage assigns first, so it must run after
 * that assignment.
 */
package com.lorvavo.mobile.gm.message.receiver;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.activity.LockScreenMessageActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.utils.TaskNoticeUtils;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;
import com.lorvavo.mobile.gm.service.LogService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 推送接收回调, 调用通知时发送本地广播通知系统
 */

public class AliYunPushReceiver extends MessageReceiver {

    public static final String REC_TAG = "AliYunPushReceiver";
    /**
     * Holds the most recently built notification and is overwritten by each createNotification
     * call.
     */
    private static Notification mNotification;
    /**
     * Reassigned from the launcher icon id on every createNotification call, then used for both
     * the small and the large icon.
     */
    private static int mResId;
    /**
     * Assigned at the start of each onMessage; sendBroadcast reads it, so it is null until the
     * first message arrives.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        String message = cPushMessage.getContent();


        LogUtils.i("message:" + message);

        try {
            // The payload must be a JSON object with title, type, content and body keys; getString
            // throws JSONException if any is missing, which jumps to the catch below.
            JSONObject data = new JSONObject(message);

            // 原始消息内容为json
            String title = data.getString("title");
            String type = data.getString("type");
            String content = data.getString("content");

            // For type 119 the content is itself JSON with escaped quotes. Removing every
            // backslash makes it parseable, e.g. {\"address\":\"A\",\"remarks\":\"B\"} becomes
            // {"address":"A","remarks":"B"} and the display text becomes 位置：A then a newline and
            // 类型：B.
            if (type.equals("119")){
                String info = deleteCharString(content,'\\');
                JSONObject location = new JSONObject(info);
                LogUtils.d(location.toString() +location.getString("address")+ location.get("remarks"));
                content = "位置："+ location.getString("address") + "\n类型："+ location.get("remarks");
            }

            // Writes the possibly rewritten content back into data, so the stored PushMessage
            // holds the same text that is displayed and spoken.
            data.put("content",content);

            String body = data.getString("body");

            // Only these eight types go on to storage, notification and broadcast. Each of them is
            // a numeric string, which createNotification relies on when it parses the type into a
            // notification id.
            boolean isStore = type.equals("1") || type.equals("2") ||
                    type.equals("555") || type.equals("998") ||
                    type.equals("997") || type.equals("999") ||
                    type.equals("119") || type.equals("678");

            if (isStore) {
                storeMessage(data,context);

                // 如果处于锁屏状态则显示锁屏消息
                showLockScreenMessage(context,content);

                showBadge(context);

                createNotification(title, content, type, body);
                sendBroadcast(type);

                TaskNoticeUtils.play(context);

                TtsUtils ttsUtils = TtsUtils.getInstance(context);

                // content is reassigned above, so it is not effectively final; this final copy
                // lets the delayed Runnable capture it.
                final String text = content;
                // 延时1秒后再进行tts播放
               new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ttsUtils.play(text, null);
                    }
                }, 1000);
            }
        } catch (JSONException e) {
            LogService.log(e);
        }
    }

    /**
     * Every call ends with the general MESSAGE_ARRIVE broadcast. Type 555 also sends TASK_ARRIVE,
     * types 999 and 119 also send GROUP_ACTION, and types 998 and 997 store the type under the
     * commandState preference instead of sending an extra broadcast. Types 1, 2 and 678 get only
     * the general broadcast.
     */
    private void sendBroadcast(String type) {

        if (type.equals("555")) {
            Intent intent1 = new Intent("com.lorvavo.mobile.gm.TASK_ARRIVE");
            localBroadcastManager.sendBroadcast(intent1);
        } else if (type.equals("998") ||
                type.equals("997")) {
            AppPrefs.putSharedString(RouteApp.context,"commandState", type);
        } else if (type.equals("999")) {
            Intent groupIntent = new Intent("com.lorvavo.mobile.manager.GROUP_ACTION");
            localBroadcastManager.sendBroadcast(groupIntent);
        }else if (type.equals("119")){
            Intent info = new Intent("com.lorvavo.mobile.manager.GROUP_ACTION");
            localBroadcastManager.sendBroadcast(info);
        }
        Intent intent = new Intent("com.lorvavo.mobile.gm.MESSAGE_ARRIVE");
        localBroadcastManager.sendBroadcast(intent);
    }

    // 设置桌面应用图标消息提示
    private void showBadge(Context context) {

        // Counters are kept per user id; with no logged-in user the key suffix is empty, so all
        // logged-out pushes share one counter.
        LoginUser user = AppContext.getLoginUser();
        String uid = "";
        if (user != null) {
            uid = String.valueOf(user.getId());
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Only the push counter is incremented here. For example, with 3 stored pushes and 2 other
        // messages it saves 4 and shows a badge of 6.
        int pushMessageCount = sharedPreferences.getInt("pushMessageCount_" + uid, 0);
        int messageCount = sharedPreferences.getInt("messageCount_" + uid, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putInt("pushMessageCount_" + uid, pushMessageCount + 1);
        // commit writes synchronously, so the new count is on disk before the badge is applied.
        edit.commit();

        ShortcutBadger.applyCount(context, pushMessageCount + messageCount + 1);
    }


    /**
     * 储存消息
     *
     * @param data
     */
    public void storeMessage(JSONObject data, Context context) {
        // Messages arrive whether or not anyone is logged in, but they are saved only when a login
        // user exists; otherwise the PushMessage is discarded.
        PushMessage pushMessage = new PushMessage(data);

        if (AppContext.getLoginUser() != null) {
            // The message id is set to the current user's id.
            pushMessage.setId(AppContext.getLoginUser().getId());
            // A new DatabaseHelper is built on every call.
            DatabaseHelper helper = new DatabaseHelper(context);
            try {
                Dao<PushMessage, ?> pushMessageDao = helper.getDao(PushMessage.class);
                pushMessageDao.create(pushMessage);
            } catch (SQLException e) {
                LogService.log(e);
            }
        }
    }

    private void showLockScreenMessage(Context context, String content) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard blocks input, so the activity starts only on a locked screen.
        boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
        if (inKeyguardRestrictedInputMode) {
            Intent lockScreenIntent = new Intent(context, LockScreenMessageActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an Activity.
            lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lockScreenIntent.putExtra("content", content);
            context.startActivity(lockScreenIntent);
        }
    }

    public static void createNotification(String title, String text, String type, String body) {

        mResId = RouteApp.launcherIconId;

        // Tapping the notification opens HomeActivity with the type; only types 997 and 678 also
        // carry the body.
        Intent intent = new Intent(RouteApp.getContext(), HomeActivity.class);
        intent.putExtra("type", type);

        if (type.equals("997") || type.equals("678")) {
            intent.putExtra("body", body);
        }

        // Every notification uses request code 100 and the same target activity, so
        // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent and builds a new one carrying the
        // current extras.
        PendingIntent contentIntent = PendingIntent.getActivity(RouteApp.getContext(), 100, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap LargeBitmap = BitmapFactory.decodeResource(RouteApp.getContext().getResources(), mResId);

        Notification.Builder builder = new Notification.Builder(RouteApp.getContext());
        builder.setContentTitle(title)
                .setContentText(text)
                .setTicker("您收到一条新的通知消息!").setSmallIcon(mResId)
                .setLargeIcon(LargeBitmap)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(contentIntent);
        mNotification = builder.build();
        // 以消息类型作为通知id
        RouteApp.notificationManager.notify(Integer.parseInt(type), mNotification);
    }

    /**
     * Builds a new string that keeps each character except chElemiter, e.g. a\b with a backslash
     * delimiter gives ab. Empty input returns an empty string.
     */
    private String deleteCharString(String sourceString, char chElemiter) {
        //java下循环复制字符串
        String resultStr = "";
        for (int i = 0; i < sourceString.length(); i++) {
            if (sourceString.charAt(i) != chElemiter) {
                resultStr = resultStr + sourceString.charAt(i);
            }
        }
        return resultStr;
    }
}
