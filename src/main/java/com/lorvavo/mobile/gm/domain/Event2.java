package com.lorvavo.mobile.gm.domain;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.context.AppContext;

/**
 * Upload form of an Event, built from a stored Event and the logged-in user; it has no table
 * annotations and is not saved locally. toString() gives the JSON posted as jsonStr.
 */
public class Event2 extends BaseEntity {
    private String id;// 事件id
    private Integer type;// 事件类型
    private String typeName;// 类型名称
    private String content;// 描述
    private String address;// 地址
    private Double area;// 面积
    private Double lng;// 经度
    private Double lat;// 纬度
    private Long createtime;// 上报时间
    private String img;// 图片
    private String voice;// 语音
    private String media;// 视频
    private Integer userId;// 上报人id
    private String user;// 上报人登录名
    private String unit_code;// 单位编号
    /**
     * An int, so without a login it is sent as 0 instead of being absent.
     */
    private int deptId;// 用户部门
    private String trackId;// 所属巡护轨迹

    public Event2() {

    }

    /**
     * Copies the event; unit and department come from the current login, and userId/user fall
     * back to it when the event has none.
     */
    public Event2(Event event) {
        this.id = event.getId();
        this.type = event.getType();
        this.typeName = event.getTypeName();
        this.content = event.getContent();
        this.address = event.getAddress();
        this.area = event.getArea();
        this.lng = event.getLng();
        this.lat = event.getLat();
        this.createtime = event.getCreatetime();
        this.img = event.getImg();
        this.voice = event.getVoice();
        this.media = event.getMedia();
        this.userId = event.getUserId();
        this.user = event.getUser();
        // The login is read only once, here. Logging in as someone else later does not change an
        // Event2 that is already built.
        LoginUser loginUser = AppContext.getLoginUser();
        if (loginUser != null) {
            this.unit_code = loginUser.getUnitCode();
            this.deptId = loginUser.getDeptId();
            // The event's own reporter wins. The login only fills a null userId or an empty user.
            if (this.userId == null) {
                this.userId = loginUser.getId();
            }
            if (TextUtils.isEmpty(this.user)) {
                this.user = loginUser.getLoginName();
            }
        }
        // Only the track id is kept, so the upload carries neither the Track nor its node
        // collections.
        if (event.getTrack() != null) {
            this.trackId = event.getTrack().getId();
        }
    }

    /**
     * Only the attachment fields have setters. Every other field is fixed once the constructor has
     * run.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Produces the JSON sent for the event, not a debug string. As in Track2, the time goes from
     * milliseconds to seconds; empty attachments and a missing track are left out.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type);
        json.put("typeName", typeName);
        json.put("content", content);
        json.put("address", address);
        json.put("area", area);
        json.put("lng", lng);
        json.put("lat", lat);
        if (createtime != null) {
            // Integer division drops the remainder: 1500000000999 ms is sent as 1500000000.
            json.put("createtime", createtime / 1000);
        }
        // isEmpty is true for both null and "", so an empty attachment string is never sent.
        if (!TextUtils.isEmpty(img)) {
            json.put("img", img);
        }
        if (!TextUtils.isEmpty(voice)) {
            json.put("voice", voice);
        }
        if (!TextUtils.isEmpty(media)) {
            json.put("media", media);
        }
        // userId, user and unit_code are put even when null, unlike the attachments and trackId.
        json.put("userId", userId);
        json.put("user", user);
        json.put("unit_code", unit_code);
        json.put("deptId", deptId);
        if (!TextUtils.isEmpty(trackId)) {
            json.put("trackId", trackId);
        }
        return json.toString();
    }

}
