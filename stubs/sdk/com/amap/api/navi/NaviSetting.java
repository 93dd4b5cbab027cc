// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi;

import android.content.Context;

/** The privacy consent that AMapNavi.getInstance requires: the notice shown and agreed to. */
public class NaviSetting {
    static boolean shown;
    static boolean agreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        shown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        agreed = isAgree;
    }
}
