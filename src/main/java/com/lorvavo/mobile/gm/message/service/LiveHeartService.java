/*
 * Started service that sends a heartbeat every minute. onStartCommand captures the web client and
 * the login name, then posts the first message with a 60-second delay. The handler sends a
 * heartbeat and reposts itself, forming a loop that ends only when onDestroy clears the queue.
 */
package com.lorvavo.mobile.gm.message.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 活体心跳服务
 */

public class LiveHeartService extends Service {

    private AsyncWebClient mWebClient;
    private final int SEND_HEART = 0;
    private String phone;


    public LiveHeartService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mWebClient = AsyncWebClient.getInstance();
        // Precondition: a login user must exist when the service starts; its login name is
        // captured once and reused for every heartbeat.
        phone = AppContext.getLoginUser().getLoginName();
        // The first heartbeat goes out after 60 seconds, not immediately.
        mHandler.sendEmptyMessageDelayed(SEND_HEART, 60000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created during field initialisation, on the thread that constructs the service, and bound to
     * that thread's Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SEND_HEART) {
                //发送心跳包
                sendHeart(phone);
                //发送延时,1分钟发一次
                mHandler.sendEmptyMessageDelayed(SEND_HEART, 60000);
            }
        }
    };

    /**
     * 发送心跳
     *
     * @param phone
     */
    private void sendHeart(String phone) {
        long time = System.currentTimeMillis();
        List<Param> list = new ArrayList<Param>();
        list.add(new Param("phone", phone));
        // time is the send moment in epoch milliseconds, as a decimal string.
        list.add(new Param("time", String.valueOf(time)));
        // Both callbacks are empty, so a failed heartbeat is neither retried nor reported; the
        // next one still goes out on schedule.
        mWebClient.liveRequest("/heart", list, new StringReqCallback() {
            @Override
            public void onSuccess(String content) {

            }

            @Override
            public void onError(Throwable ex) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending SEND_HEART message, which breaks the self-reposting
        // loop.
        mHandler.removeCallbacksAndMessages(null);
    }
}
