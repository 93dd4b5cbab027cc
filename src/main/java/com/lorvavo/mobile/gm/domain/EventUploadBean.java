package com.lorvavo.mobile.gm.domain;

/**
 * One attachment of an event waiting for upload: the local file, its kind and, once uploaded, its
 * URL. Not stored.
 */
public class EventUploadBean {
    /**
     * An int starts at 0, so a bean whose type is never set counts as a picture.
     */
    private int type;// 0 图片, 1 视频, 2 语音
    private String filePath;// 本地路径
    /**
     * Null until the file has been uploaded.
     */
    private String url;// 上传后的地址

    public EventUploadBean() {

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "EventUploadBean{" + "type=" + type + ", filePath='" + filePath + '\''
                + ", url='" + url + '\'' + '}';
    }
}
