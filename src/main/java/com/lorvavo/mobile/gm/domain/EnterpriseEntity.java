/*
 * Holds one row of the wood-processing enterprise form as a plain bean that LitePal stores through
 * the LitePalSupport base class. Every accessor reads or writes its field with no checks, so null
 * or empty values pass through as given. Shared header values are set on one instance and copied
 * into each row with clone. The caller then sets the per-enterprise fields (serialNumber, name,
 * esViolation, remarks, index) and the media on each copy. The coordinates and flags are
 * primitives, so one never set reads as 0.0 or false.
 */
package com.lorvavo.mobile.gm.domain;

import java.util.List;

import org.litepal.crud.LitePalSupport;

/**
 * Record persisted through LitePal, with one row per wood-processing enterprise (涉木企业). The
 * header (place, user, date, position) is filled once and cloned into each enterprise row.
 */
public class EnterpriseEntity extends LitePalSupport implements Cloneable {

    /**
     * An Integer rather than an int, so a row can hold no id at all, and clone copies whatever
     * value the source has.
     */
    private Integer id;

    /**
     * 区县
     */
    private String county;
    /**
     * 区县编码
     */
    private String countryCode;
    /**
     * 乡镇
     */
    private String towns;
    /**
     * 乡镇编码
     */
    private String townCode;
    /**
     * 填报日期, "yyyy年MM月dd日"
     */
    private String date;

    /**
     * These are header fields about the person filling in the form, and clone copies them
     * unchanged into each enterprise row.
     */
    private String userName;
    private int userId;
    private int deptId;
    private String unitCode;

    /**
     * 企业编号, the record's identity on the server
     */
    private String serialNumber;
    /**
     * 企业名称
     */
    private String name;
    /**
     * 是否违规
     */
    private boolean esViolation;
    /**
     * 备注
     */
    private String remarks;
    /**
     * Position of the row on the form
     */
    private Integer index;

    /**
     * 填报人位置
     */
    private double lngUser;
    /**
     * Like lngUser this is a primitive, so a position that was never filled in reads as 0.0 rather
     * than null.
     */
    private double latUser;

    /**
     * photos and video are the uploaded URLs joined by commas; photoList and videoList hold the
     * local paths or URLs.
     */
    private String photos;
    private String video;
    private List<String> photoList;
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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTowns() {
        return towns;
    }

    public void setTowns(String towns) {
        this.towns = towns;
    }

    public String getTownCode() {
        return townCode;
    }

    public void setTownCode(String townCode) {
        this.townCode = townCode;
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

    public int getDeptId() {
        return deptId;
    }

    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEsViolation() {
        return esViolation;
    }

    /**
     * An unset flag stays false, so a row counts as not violating until this is called with true.
     */
    public void setEsViolation(boolean esViolation) {
        this.esViolation = esViolation;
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

    /**
     * Returns the list object itself, so a change made through it also shows in any clone that
     * still shares that list.
     */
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
     * clone copies this flag as well, so a copy made from a row already sent starts out marked as
     * sent.
     */
    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    /**
     * A shallow copy: the copy shares the list objects until the caller sets its own.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field as it is, so the copy also carries the source's id,
        // serialNumber, name and index until the caller overwrites them. The class implements
        // Cloneable, which keeps this call from throwing CloneNotSupportedException.
        return super.clone();
    }

    @Override
    public String toString() {
        // Prints every field, including the lists through their own toString, and writes a null
        // field as null.
        return "EnterpriseEntity{" +
                "id=" + id +
                ", county='" + county + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", towns='" + towns + '\'' +
                ", townCode='" + townCode + '\'' +
                ", date='" + date + '\'' +
                ", userName='" + userName + '\'' +
                ", userId=" + userId +
                ", deptId=" + deptId +
                ", unitCode='" + unitCode + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", name='" + name + '\'' +
                ", esViolation=" + esViolation +
                ", remarks='" + remarks + '\'' +
                ", index=" + index +
                ", lngUser=" + lngUser +
                ", latUser=" + latUser +
                ", photos='" + photos + '\'' +
                ", video='" + video + '\'' +
                ", upload=" + upload +
                ", photoList=" + photoList +
                ", videoList=" + videoList +
                '}';
    }
}
