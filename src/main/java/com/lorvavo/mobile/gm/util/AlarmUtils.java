/*
 * Runs a local alarm. open() raises the music stream to its maximum, loops a packaged alarm sound,
 * reports the position to the server and blinks the rear torch, and close() undoes each of these.
 * The blinking is a pair of self-reposting runnables on one Handler. On API 23 and above it
 * toggles torch mode through CameraManager; below that it drives the legacy Camera. isOpen is
 * shared with the sound's completion listener. setActivity must come before open, because both the
 * sound setup and the torch control need the activity.
 */
package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlarmUtils {

    private Activity mActivity;

    /**
     * Legacy camera handle, used only below API 23; flashclose releases it and sets it back to
     * null.
     */
    private Camera camera = null;
    private Camera.Parameters parameters = null;
    private AudioManager mAudioManager;
    private int mCurrentVolume;
    private MediaPlayer mMediaPlayer;

    private Handler handler = new Handler();
    /**
     * True between open and close; the completion listener reads it to decide whether to replay
     * the sound.
     */
    private boolean isOpen = false;

    /**
     * Each run turns the torch on, schedules it off 100 ms later and reposts itself after 200 ms,
     * which gives 100 ms on and 100 ms off until close removes both callbacks.
     */
    Runnable startThread = new Runnable() {

        @Override
        public void run() {
            flashopen();
            handler.postDelayed(closeThread, 100);
            handler.postDelayed(startThread, 200);
        }
    };

    Runnable closeThread = new Runnable() {

        @Override
        public void run() {
            flashclose();
        }
    };

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * preSound must create and prepare the player before start, and isOpen is set before playback
     * so that the completion listener keeps the clip looping.
     */
    public void open(double lat, double lng, String address) {
        preSound();
        isOpen = true;
        sendAlarmMessage(lat, lng, address);
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        handler.post(startThread);
    }

    /**
     * Restores the saved volume through the AudioManager obtained in preSound, so open must have
     * run with an activity set. Both runnables are removed before flashclose so that no pending
     * on-step can light the torch again afterwards.
     */
    public void close() {
        isOpen = false;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer = null;
        }
        handler.removeCallbacks(startThread);
        handler.removeCallbacks(closeThread);
        flashclose();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * With no logged-in user it only shows a toast. Otherwise lat and lng are sent as strings
     * (31.23 becomes "31.23") inside a JSON text passed as the single jsonStr parameter, and the
     * outcome is reported only by toast.
     */
    public void sendAlarmMessage(double lat, double lng, String address) {
        if (AppContext.getLoginUser() == null) {
            SToast.show(RouteApp.context, "未上报报警信息,请登录");
            return;
        }

        AsyncWebClient client = AsyncWebClient.getInstance();
        final JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("userId", AppContext.getLoginUser().getId());
        jsonMessage.put("lng", String.valueOf(lng));
        jsonMessage.put("address", address);
        jsonMessage.put("lat", String.valueOf(lat));
        List<Param> params = new ArrayList<>();
        params.add(new Param("jsonStr", jsonMessage.toJSONString()));
        ABLogUtil.i("alart----" + jsonMessage.toJSONString());
        client.stringRequest("/api/protal/user/userAlarm", params, new StringReqCallback() {
            @Override
            public void onSuccess(String response) {
                SToast.show(Utils.getApp(), "上报报警信息成功");
            }

            @Override
            public void onError(Throwable throwable) {
                SToast.show(Utils.getApp(), "上报报警信息失败");
            }
        });
    }

    /**
     * Without an activity it returns early, so no sound is prepared and mAudioManager stays unset.
     * setVolumeControlStream makes the volume keys adjust the music stream while the alarm sounds.
     */
    private void preSound() {
        if (mActivity == null) {
            return;
        }
        // 设置为最大音量
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // On completion the clip seeks back to the start and plays again while isOpen holds, so it
        // loops until close.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
                if (isOpen) {
                    mMediaPlayer.start();
                }
            }
        });
        AssetFileDescriptor file = mActivity.getResources().openRawResourceFd(R.raw.alarm);
        try {
            mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mMediaPlayer.prepare();
        } catch (IOException ioe) {
            mMediaPlayer = null;
        }
    }

    /**
     * Below API 23 it opens the camera if needed, sets torch mode and starts a preview; the
     * autofocus callback does nothing.
     */
    private void flashopen() {
        // 开始闪光灯
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            changeFlashLight(true);
        } else {
            if (camera == null) {
                camera = Camera.open();
            }
            parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
            camera.startPreview();
        }
    }

    /**
     * On the legacy path the camera is released after each off step, so every blink reopens it in
     * flashopen.
     */
    private void flashclose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            changeFlashLight(false);
        } else {
            // 关闭闪光灯
            if (camera == null) {
                camera = Camera.open();
            }
            parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.release();
            camera = null;
        }
    }

    /**
     * Switches the torch of every camera that has a flash unit and faces back. It does nothing
     * without an activity or below API 23, and an access error is printed and ends the loop.
     */
    public void changeFlashLight(boolean on) {
        if (mActivity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager cameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Boolean flashAvilable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (flashAvilable != null && flashAvilable && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraManager.setTorchMode(id, on);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
