package com.lorvavo.mobile.gm.message.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;
import com.lorvavo.mobile.gm.service.LogService;

/**
 * 导航基类
 * Holds the AMap navigation engine (mAMapNavi) and the navigation view (mAMapNaviView, which the
 * subclass inflates and assigns after super.onCreate), forwards the view's lifecycle, speaks the
 * navigation prompts through the app's speech synthesizer and reports failures. Subclasses plan
 * their route in onInitNaviSuccess and start guiding in onCalculateRouteSuccess(int[]).
 */
public abstract class BaseNaviActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {

    protected AMapNaviView mAMapNaviView;
    protected AMapNavi mAMapNavi;

    /**
     * Created with the activity on the main thread; onDestroy clears its posts, so no route
     * forward runs afterwards.
     */
    private final Handler mHandler = new Handler();
    /**
     * The SDK reports a planned route through the result callback and, for older integrations,
     * through onCalculateRouteSuccess(int[]). Once the latter is seen it is left to the SDK;
     * until then the result callback forwards to it.
     */
    private boolean mLegacyRouteCallback;
    /**
     * True while the result callback itself calls onCalculateRouteSuccess(int[]), so that call is
     * not taken as the SDK's legacy callback.
     */
    private boolean mForwardingRoute;
    /**
     * Time of the last failure shown, used to merge the two failure callbacks.
     */
    private long mLastFailureTime;
    private TtsUtils mTtsUtils;
    private String mLastText;
    /**
     * The last spoken text and its time, used to drop a duplicate prompt.
     */
    private long mLastTextTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The navigation SDK refuses to start before the privacy notice was shown and agreed
            // to; the login screen's agreement dialog is that consent.
            boolean agreed = AppPrefs.getSharedBoolean(this, Constants.READ_SERVICE_AGREEMENT_PRIVACY_POLICY, false);
            NaviSetting.updatePrivacyShow(getApplicationContext(), true, true);
            NaviSetting.updatePrivacyAgree(getApplicationContext(), agreed);
            // Privacy state is set before getInstance, since the SDK checks it when creating the
            // engine. The application context keeps the shared engine from holding this activity.
            mAMapNavi = AMapNavi.getInstance(getApplicationContext());
            mAMapNavi.addAMapNaviListener(this);
            // Prompts come back as text and are spoken by the app's synthesizer.
            mAMapNavi.setUseInnerVoice(false, true);
        } catch (Throwable e) {
            // AMapException (privacy or key) or a device without the navigation libraries.
            LogService.log(e);
            // Left null so that onDestroy and the posted route forward skip the engine.
            mAMapNavi = null;
            SToast.show(this, "导航初始化失败");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the subclass assigns it after super.onCreate, and stays null if onCreate
        // ended early.
        if (mAMapNaviView != null) {
            mAMapNaviView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAMapNaviView != null) {
            mAMapNaviView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAMapNaviView != null) {
            mAMapNaviView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending route forward before the engine is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mAMapNaviView != null) {
            mAMapNaviView.onDestroy();
        }
        if (mAMapNavi != null) {
            // Stop, unhook, then destroy the shared engine; a later getInstance creates a new one.
            mAMapNavi.stopNavi();
            mAMapNavi.removeAMapNaviListener(this);
            AMapNavi.destroy();
            mAMapNavi = null;
        }
        if (mTtsUtils != null) {
            // Created lazily by speak, so it is null if nothing was ever spoken.
            mTtsUtils.stop();
        }
    }

    // ---------------------------------------------------------------- AMapNaviListener

    @Override
    public void onInitNaviFailure() {
        SToast.show(this, "导航初始化失败");
        // Without an engine there is nothing to guide, so the screen closes.
        finish();
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        speak(text);
    }

    @Override
    public void onGetNavigationText(String text) {
        speak(text);
    }

    /**
     * Older and newer SDK versions may deliver one prompt through both text callbacks; a repeat
     * within a second is dropped.
     */
    private void speak(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (text.equals(mLastText) && now - mLastTextTime < 1000) {
            return;
        }
        mLastText = text;
        mLastTextTime = now;
        // Created on the first prompt, so a screen that speaks nothing never starts the
        // synthesizer.
        if (mTtsUtils == null) {
            mTtsUtils = TtsUtils.getInstance(getApplicationContext());
        }
        mTtsUtils.play(text, null);
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
        SToast.show(this, "已到达目的地");
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
        showRouteFailure(errorCode);
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult result) {
        // A null result is reported as code -1.
        showRouteFailure(result == null ? -1 : result.getErrorCode());
    }

    private void showRouteFailure(int errorCode) {
        // Both failure callbacks may arrive for one planning; one message is enough.
        long now = System.currentTimeMillis();
        // Any failure within 1000 ms of the previous one is hidden, whatever its code.
        if (now - mLastFailureTime < 1000) {
            return;
        }
        mLastFailureTime = now;
        LogService.log("calculate route failure: " + errorCode);
        SToast.show(this, "路径规划失败，错误码：" + errorCode);
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int wayID) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
        if (!enabled) {
            SToast.show(this, "请打开GPS");
        }
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] infos) {
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startCamera, AMapNaviCameraInfo endCamera, int status) {
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
    }

    @Override
    public void showCross(AMapNaviCross cross) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void showModeCross(AMapModelCross cross) {
    }

    @Override
    public void hideModeCross() {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo laneInfo) {
    }

    @Override
    public void hideLaneInfo() {
    }

    /**
     * 路径规划成功; subclasses start guiding here.
     */
    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        // Only a call made by the SDK, not by the forward, marks the legacy path.
        if (!mForwardingRoute) {
            // Never reset, so from here on every planning reaches subclasses only through the
            // SDK's own call.
            mLegacyRouteCallback = true;
        }
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        // Route ids are read now; a null result forwards an empty array.
        final int[] routeIds = result == null ? new int[0] : result.getRouteid();
        // Posted, so a legacy callback of the same planning is seen first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped if the SDK already called the int[] form, the activity is closing, or
                // there is no engine.
                if (mLegacyRouteCallback || isFinishing() || mAMapNavi == null) {
                    return;
                }
                mForwardingRoute = true;
                try {
                    onCalculateRouteSuccess(routeIds);
                } finally {
                    // Cleared in finally, so an exception in the subclass does not leave later SDK
                    // calls mistaken for the forward.
                    mForwardingRoute = false;
                }
            }
        });
    }

    @Override
    public void notifyParallelRoad(int parallelRoadType) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
    }

    @Override
    public void onPlayRing(int type) {
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData data) {
    }

    @Override
    public void onGpsSignalWeak(boolean weak) {
        if (weak) {
            SToast.show(this, "GPS信号弱");
        }
    }

    // ---------------------------------------------------------------- AMapNaviViewListener

    @Override
    public void onNaviSetting() {
    }

    @Override
    public void onNaviCancel() {
        // Called once the user confirms leaving; onDestroy then stops navigation.
        finish();
    }

    @Override
    public boolean onNaviBackClick() {
        // false lets the view handle Back (it asks whether to quit and then calls onNaviCancel).
        return false;
    }

    @Override
    public void onNaviMapMode(int mode) {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onLockMap(boolean isLock) {
    }

    @Override
    public void onNaviViewLoaded() {
    }

    @Override
    public void onMapTypeChanged(int type) {
    }

    @Override
    public void onNaviViewShowMode(int mode) {
    }
}
