package com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools;

import android.content.Context;
import android.os.Environment;

import com.esri.android.map.MapView;
import com.esri.core.tasks.tilecache.ExportTileCacheStatus;

import java.io.File;

/**
 * 离线地图工具
 * Holds the tile cache root (defaultPath) and the listener for tile cache exports of a map view.
 * No export is ever requested, so the listener is kept but not called.
 */
public class MapTools {
    /**
     * 瓦片缓存根目录，以 "/" 结尾
     */
    public static String defaultPath = cacheRoot();

    /**
     * One shared instance; each getInstanceMap call replaces its context, map view and listener.
     */
    private static MapTools instance;

    private Context context;
    private MapView mapView;
    private MapToolListener listener;

    private MapTools(Context context, MapView mapView, MapToolListener listener) {
        this.context = context;
        this.mapView = mapView;
        this.listener = listener;
    }

    /**
     * Binds the tools to the given map view and listener, and creates the tile cache root, which
     * the layers expect to exist (they create only the folders below it).
     */
    public static synchronized MapTools getInstanceMap(Context context, MapView mapView, MapToolListener listener) {
        // Recomputed on every call, so defaultPath follows the current external storage directory.
        defaultPath = cacheRoot();
        // Creates any missing parent folders as well; an existing folder is left as it is.
        new File(defaultPath).mkdirs();
        if (instance == null) {
            instance = new MapTools(context, mapView, listener);
        } else {
            // Rebinding keeps the same object, so holders of the old reference see the new map
            // view and listener.
            instance.context = context;
            instance.mapView = mapView;
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * 外部存储下的 Inc/LinGuanTong/tiledcache/
     */
    private static String cacheRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Inc/LinGuanTong/tiledcache/";
    }

    /**
     * 瓦片缓存导出事件
     */
    public interface MapToolListener {
        void ExportTileCacheStatusCallBack(ExportTileCacheStatus result);

        void ExportTileCacheStatusErr(Throwable error);

        void estimateTileCacheSizeCallBack(Long result);

        void estimateTileCacheSizeErr(Throwable reason);

        void generateTileCacheCallBack(String result);

        void generateTileCacheErr(Throwable error);
    }
}
