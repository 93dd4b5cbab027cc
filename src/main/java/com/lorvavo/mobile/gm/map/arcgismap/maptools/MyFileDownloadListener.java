package com.lorvavo.mobile.gm.map.arcgismap.maptools;

import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * 地图瓦片下载监听
 * A FileDownloader queue listener that also keeps the total number of tiles queued: each
 * GoogleMapLayer.downloadMap call adds its tile count, so one listener can follow the downloads
 * of several layers. FileDownloader delivers its callbacks on the main (UI) thread.
 */
public abstract class MyFileDownloadListener extends FileDownloadListener {
    /**
     * 下载瓦片总数
     */
    private int total = 0;

    public int getTotal() {
        return total;
    }

    /**
     * Replaces the count, so a caller adding a layer's tiles must pass getTotal() plus its own.
     */
    public void setTotal(int total) {
        this.total = total;
    }
}
