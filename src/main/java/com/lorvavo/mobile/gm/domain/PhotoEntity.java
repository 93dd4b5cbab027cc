package com.lorvavo.mobile.gm.domain;

/**
 * One file of an upload queue: key is the local file path, value the storage key "folder/file".
 * Not stored.
 */
public class PhotoEntity {
    private String key;//本地路径
    /**
     * For example, a file stored in folder "img" as "a.jpg" gets the value "img/a.jpg".
     */
    private String value;//上传的文件名

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
