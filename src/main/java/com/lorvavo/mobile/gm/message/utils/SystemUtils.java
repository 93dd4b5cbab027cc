/*
 * Static helpers tied to the RouteApp application context. They compare the package name with the
 * current process name, check which activity class tops the running task, and read the app's
 * version code.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.service.LogService;

import java.util.List;

public class SystemUtils {
    private static Handler handler = new Handler();
    private static LocalBroadcastManager mLocalBroadcastManager;
    public static int errorCount = 0;


    public static void connectRongYun(Context context, String token) {
        String pkg = context.getApplicationInfo().packageName;
        // Compares the app's package name with the name of the process this code is running in.
        String curPkg = RouteApp.getCurProcessName(context.getApplicationContext());
        pkg.equals(curPkg);
    }





    public static boolean isTopActivity(String cmdName) {
        ActivityManager manager = (ActivityManager) RouteApp.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the most recent task, and get(0) needs that list to
        // be non-empty.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        String cmpNameTemp = (runningTaskInfos.get(0).topActivity)
                .getClassName();
        // Matches the full class name, e.g. "com.example.MainActivity", not the simple name.
        return cmpNameTemp.equals(cmdName);
    }

    /**
     * 获取版本号
     */
    public static int getVersionCode() {
        // Falls back to 1 when the lookup throws, for example on NameNotFoundException, after
        // logging the exception.
        int version = 1;
        try {
            String pkg = RouteApp.getContext().getPackageName();
            PackageInfo _packageInfo = RouteApp.getContext().getPackageManager()
                                        .getPackageInfo(pkg, 0);
            version = _packageInfo.versionCode;
        } catch (Exception e) {
            LogService.log(e);
        }
        return version;
    }

}
