// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation engine, one per process. Without the privacy consent (NaviSetting) getInstance
 * refuses, as the SDK does. A listener added is told onInitNaviSuccess; a walking route is
 * "planned" as the straight segment between its ends and reported through
 * onCalculateRouteSuccess(AMapCalcRouteResult); startNavi then starts nothing more (no guidance).
 * Callbacks come on the main thread.
 */
public class AMapNavi {
    private static AMapNavi instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private NaviLatLng[] route;
    private int routeId;
    private boolean started;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (!NaviSetting.shown || !NaviSetting.agreed) {
            throw new IllegalStateException("AMapNavi: privacy notice not shown and agreed (NaviSetting)");
        }
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onInitNaviSuccess();
                    }
                }
            });
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignored here: no voice or guidance text is ever produced, while in the SDK these flags
     * switch the built-in voice and the text callbacks.
     */
    public void setUseInnerVoice(boolean isUseInnerVoice, boolean isCallBackText) {
    }

    /** Plans from start to end (GCJ-02); a start or end outside China fails with the SDK's code 3 or 6. */
    public boolean calculateWalkRoute(NaviLatLng start, NaviLatLng end) {
        final int error = !inChina(start) ? 3 : !inChina(end) ? 6 : 0;
        route = error == 0 ? new NaviLatLng[] {start, end} : null;
        final AMapCalcRouteResult result = new AMapCalcRouteResult(error, error == 0 ? new int[] {++routeId} : new int[0]);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : listeners) {
                    if (error == 0) {
                        listener.onCalculateRouteSuccess(result);
                    } else {
                        listener.onCalculateRouteFailure(result);
                    }
                }
            }
        });
        return true;
    }

    private static boolean inChina(NaviLatLng p) {
        return p != null && p.getLongitude() > 72.004 && p.getLongitude() < 137.8347 && p.getLatitude() > 0.8293
                && p.getLatitude() < 55.8271;
    }

    /** true when a route is planned; the stand-in guides no further. */
    public boolean startNavi(int naviType) {
        started = route != null;
        return started;
    }

    public void stopNavi() {
        started = false;
    }
}
