/*
 * Debounces clicks with static timestamps shared across the app. isFastDoubleClick flags a repeat
 * of the same button id within the interval, and isFastClickTrack does the same with its own
 * separate timer.
 */
package com.lorvavo.mobile.gm.util;

/**
 * 防止按钮快速点击
 */
public class ButtonUtils {

    private static long lastClickTime;
    private static long DIFF = 1000;
    private static int lastButtonId = -1;
    private static long lastClickTimetrack;

    /**
     * 判断两次点击的间隔，如果小于1000，则认为是多次无效点击
     */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(-1, DIFF);
    }

    public static boolean isFastDoubleClick(int buttonId) {
        return isFastDoubleClick(buttonId, DIFF);
    }

    /**
     * 判断两次点击的间隔，如果小于diff，则认为是多次无效点击
     */
    public static boolean isFastDoubleClick(int buttonId, long diff) {
        // The time is stored even when a click is rejected, so steady tapping keeps returning
        // true. With diff 1000, the same id at 1000 and 1600 ms gives 600 < 1000, so true; a
        // different id returns false and becomes the last id.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        if (lastButtonId == buttonId && lastClickTime > 0 && timeD < diff) {
            return true;
        }
        lastButtonId = buttonId;
        return false;
    }

    public static boolean isFastClickTrack(long diff) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTimetrack;
        lastClickTimetrack = time;
        return lastClickTimetrack > 0 && timeD < diff;
    }

    public static boolean isFastClickTrack() {
        return isFastClickTrack(DIFF);
    }
}
