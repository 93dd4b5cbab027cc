/*
 * Keeps one static HashMap from drawable resource id to decoded Bitmap: getBitmap decodes on the
 * first request and then gives every caller that same object, and release recycles all cached
 * bitmaps and empties the map, so later requests decode again.
 */
package com.lorvavo.mobile.gm.context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorvavo.mobile.gm.RouteApp;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一资源管理
 *
 */
public class ResourceManager {
    // 缓存的drawable表
    private static Map<Integer, Bitmap> cacheImg = new HashMap<Integer, Bitmap>();

    /**
     * 装载大图, 使用后注意释放
     */
    public static Bitmap getBitmap(Integer resDrawable) {
        // A hit is judged by containsKey, so a null cached after a failed decode is returned again
        // without a retry.
        if (cacheImg.containsKey(resDrawable)) {
            return cacheImg.get(resDrawable);
        } else {

            Bitmap img = BitmapFactory.decodeResource(RouteApp.getInstance().getResources(), resDrawable);

            cacheImg.put(resDrawable, img);

            return img;
        }
    }

    /**
     * 释放大图
     */
    public static void release() {
        for (Bitmap img : cacheImg.values()) {
            try {
                // A null entry throws here; the catch prints the exception and the loop goes on to
                // the next bitmap.
                img.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cacheImg.clear();
    }
}
