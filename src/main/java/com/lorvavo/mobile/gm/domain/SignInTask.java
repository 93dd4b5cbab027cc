package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A sign-in point of a task, persisted by ORMLite in gm_signInTask and keyed by the server id.
 * lng and lat are GCJ-02 coordinates kept as text; the times are display text.
 */
@DatabaseTable(tableName = "gm_signInTask")
public class SignInTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not generated. A create with an id that is already stored fails on the primary key, so one
     * server task cannot be inserted twice.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Kept as text, so it must be parsed before use as a number. An empty or malformed value fails
     * at parse time, not at load time.
     */
    @DatabaseField
    private String lng;//经度
    @DatabaseField
    private String lat;//纬度
    @DatabaseField
    private String address;//签到地点
    @DatabaseField
    private String start_time;//开始时间
    @DatabaseField
    private String end_time;//结束时间

    public SignInTask() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }
}
