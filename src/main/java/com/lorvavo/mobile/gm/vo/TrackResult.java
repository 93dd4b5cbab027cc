/*
 * Pairs a flag telling whether the record is new with its media file path. Both are set in the
 * constructor and can be changed through setters.
 */
package com.lorvavo.mobile.gm.vo;

/**
 * 行车记录结果对象
 */
public class TrackResult {

    private boolean isNew;

    private String mediaPath;


    public TrackResult(boolean isNew, String mediaPath) {
        this.isNew = isNew;
        this.mediaPath = mediaPath;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean aNew) {
        isNew = aNew;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
