// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi;

/** The navigation view's callbacks (the SDK's full set). */
public interface AMapNaviViewListener {
    void onNaviSetting();

    void onNaviCancel();

    boolean onNaviBackClick();

    void onNaviMapMode(int mode);

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onLockMap(boolean isLock);

    void onNaviViewLoaded();

    void onMapTypeChanged(int type);

    void onNaviViewShowMode(int mode);
}
