package com.lorvavo.mobile.gm.message.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.service.LogService;

/**
 * 定位设置
 */
public class LocationUtils {

    /**
     * The location callbacks call openGpsSettings on every fix while the permission is missing,
     * so the settings screen is opened at most once in this interval.
     */
    private static final long REOPEN_INTERVAL = 10 * 1000;
    /**
     * Starts one interval in the past so the first call opens the screen even when elapsedRealtime
     * is still under 10 s after boot.
     */
    private static long lastOpened = -REOPEN_INTERVAL;

    private LocationUtils() {
    }

    /**
     * Opens the system location settings from the application context (a new task, since the
     * callers are services and location callbacks, not screens).
     */
    public static void openGpsSettings() {
        Context context = RouteApp.getContext();
        if (context == null) {
            return;
        }
        // elapsedRealtime is used because it is unaffected by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();
        if (now - lastOpened < REOPEN_INTERVAL) {
            return;
        }
        // Stamped before the launch, so a failed launch also waits out the interval.
        lastOpened = now;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogService.log(e);
        }
    }
}
