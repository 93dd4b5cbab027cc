package com.lorvavo.mobile.gm.domain;

import java.util.List;

import org.litepal.crud.LitePalSupport;

/**
 * Record persisted through LitePal for the sub-compartment treatment form (小班除治表), listed per
 * user and uploaded in batches.
 */
public class EffectEntity extends LitePalSupport {

    private Integer id;

    /**
     * Records are listed per user by this id, which is 0 until set.
     */
    private int userId;

    /**
     * photos and video are the uploaded URLs joined by commas; photoList and videoList hold the
     * local paths or URLs.
     */
    private String photos;
    private String video;
    private List<String> photoList;
    /**
     * These lists are separate from the photos and video strings. Setting one does not update the
     * other.
     */
    private List<String> videoList;

    /**
     * Flag set once the record has been sent; it defaults to false.
     */
    private boolean upload;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public List<String> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<String> photoList) {
        this.photoList = photoList;
    }

    public List<String> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<String> videoList) {
        this.videoList = videoList;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    /**
     * Prints every field, including both lists, for logging.
     */
    @Override
    public String toString() {
        return "EffectEntity{" +
                "id=" + id +
                ", userId=" + userId +
                ", photos='" + photos + '\'' +
                ", video='" + video + '\'' +
                ", upload=" + upload +
                ", photoList=" + photoList +
                ", videoList=" + videoList +
                '}';
    }
}
