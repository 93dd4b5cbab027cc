/*
 * Splits into a header part, county to userId, that is the same for every household row, and a
 * per-household part, name to videoList. clone() copies the whole object field by field, so a
 * filled header can be cloned once per household, with only the household fields changed before
 * each copy is saved. LitePal decides between insert and update by the saved state the object
 * carries. Copies should therefore be taken from a template that has not been saved, or each
 * copy's save may update the template's row.
 */
package com.lorvavo.mobile.gm.domain;

import java.util.List;

import org.litepal.crud.LitePalSupport;

/**
 * Record persisted through LitePal, with one row per farming household (农户) of a forest sub-
 * compartment (小班). The header (place, sub-compartment, user, date) is cloned into each row.
 */
public class PeasantEntity extends LitePalSupport implements Cloneable {

    /**
     * Integer, so null until set; clone() copies it into each row together with the header.
     */
    private Integer id;

    /**
     * 区县
     */
    private String county;
    /**
     * 乡镇
     */
    private String towns;
    /**
     * 村
     */
    private String village;
    /**
     * 社
     */
    private int community;
    /**
     * 小班号
     */
    private String number;
    /**
     * 小班位置
     */
    private double lng;
    /**
     * Sub-compartment position, separate from the filler's position in lngUser and latUser; as
     * primitives, all four read 0.0 when unset.
     */
    private double lat;
    /**
     * 填报人位置
     */
    private double lngUser;
    private double latUser;
    /**
     * 填报日期
     */
    private String date;

    private String userName;
    /**
     * An int, so it is 0 when no user was set.
     */
    private int userId;

    /**
     * 农户姓名
     */
    private String name;
    /**
     * 是否存在
     */
    private boolean esexist;
    /**
     * 备注
     */
    private String remarks;
    /**
     * Position of the row on the form
     */
    private Integer index;

    /**
     * After clone() the copy and the original point at the same list: adding "b" to the copy's
     * list ["a"] makes both read ["a", "b"], so give each copy a new list before filling it.
     */
    private List<String> photoList;
    /**
     * Shared after clone() in the same way as photoList.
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

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getTowns() {
        return towns;
    }

    public void setTowns(String towns) {
        this.towns = towns;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public int getCommunity() {
        return community;
    }

    public void setCommunity(int community) {
        this.community = community;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLngUser() {
        return lngUser;
    }

    public void setLngUser(double lngUser) {
        this.lngUser = lngUser;
    }

    public double getLatUser() {
        return latUser;
    }

    public void setLatUser(double latUser) {
        this.latUser = latUser;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEsexist() {
        return esexist;
    }

    /**
     * False on a new object, and on each clone of a template that left it false.
     */
    public void setEsexist(boolean esexist) {
        this.esexist = esexist;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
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

    /**
     * Only changes the object; update or updateAll skip fields at their default value, so storing
     * false that way needs setToDefault("upload").
     */
    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    /**
     * A shallow copy: the copy shares the list objects until the caller sets its own.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone succeeds because the class implements Cloneable, so the declared
        // CloneNotSupportedException is not thrown here; callers cast the returned Object to
        // PeasantEntity.
        return super.clone();
    }

    @Override
    public String toString() {
        // Prints every field, the lists through their own toString.
        return "PeasantEntity{" +
                "id=" + id +
                ", county='" + county + '\'' +
                ", towns='" + towns + '\'' +
                ", village='" + village + '\'' +
                ", community=" + community +
                ", number='" + number + '\'' +
                ", lng=" + lng +
                ", lat=" + lat +
                ", lngUser=" + lngUser +
                ", latUser=" + latUser +
                ", date='" + date + '\'' +
                ", userName='" + userName + '\'' +
                ", userId=" + userId +
                ", name='" + name + '\'' +
                ", esexist=" + esexist +
                ", remarks='" + remarks + '\'' +
                ", index=" + index +
                ", upload=" + upload +
                ", photoList=" + photoList +
                ", videoList=" + videoList +
                '}';
    }
}
