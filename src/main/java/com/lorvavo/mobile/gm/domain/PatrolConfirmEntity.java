/*
 * Holds one plot check between the form, local storage and upload. LitePalSupport supplies save,
 * update and delete, and this class declares no id field, so the row is identified by the id
 * LitePal keeps on the object. photoList keeps the photos as a list while imgUrl carries URLs as
 * one comma-joined string, and upload marks whether the record has been sent.
 */
package com.lorvavo.mobile.gm.domain;

import java.util.List;

import org.litepal.crud.LitePalSupport;

/**
 * Record persisted through LitePal for the verification of a sample plot (样地). It arrives as a
 * JSON string, so it keeps a no-argument constructor and a setter for every field.
 */
public class PatrolConfirmEntity extends LitePalSupport {

    /**
     * 样地编号
     */
    private int plotNumber;
    /**
     * 林种
     */
    private String forestSpecies;
    /**
     * 优势树种
     */
    private String dominantSpecies;
    /**
     * 样地面积
     */
    private double plotArea;
    /**
     * 地址
     */
    private String address;
    /**
     * 区域编码
     */
    private String areaCode;
    /**
     * 样地位置
     */
    private double lng;
    /**
     * lng and lat are primitive doubles, so a position that was never set reads as 0.0, not null.
     */
    private double lat;
    /**
     * Uploaded photo URLs joined by commas.
     */
    private String imgUrl;
    /**
     * 验证人
     */
    private String real_name;
    /**
     * The underscore stays in the field and in getLogin_name/setLogin_name, so property-based
     * mapping sees the name login_name, as it does with real_name.
     */
    private String login_name;

    /**
     * Null until set, and toString prints it as null then.
     */
    private List<String> photoList;

    /**
     * Flag set once the record has been sent; it defaults to false.
     */
    private boolean upload;

    /**
     * All fields start at their Java defaults here: 0 for plotNumber, 0.0 for area and position,
     * null for text and the list, and false for upload.
     */
    public PatrolConfirmEntity() {
    }

    public int getPlotNumber() {
        return plotNumber;
    }

    /**
     * An int, so an unset plot number is 0 and cannot be told apart from plot 0.
     */
    public void setPlotNumber(int plotNumber) {
        this.plotNumber = plotNumber;
    }

    public String getForestSpecies() {
        return forestSpecies;
    }

    public void setForestSpecies(String forestSpecies) {
        this.forestSpecies = forestSpecies;
    }

    public String getDominantSpecies() {
        return dominantSpecies;
    }

    public void setDominantSpecies(String dominantSpecies) {
        this.dominantSpecies = dominantSpecies;
    }

    public double getPlotArea() {
        return plotArea;
    }

    public void setPlotArea(double plotArea) {
        this.plotArea = plotArea;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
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

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public List<String> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<String> photoList) {
        this.photoList = photoList;
    }

    public boolean isUpload() {
        return upload;
    }

    /**
     * Only changes the object; the row changes on save or update, and update or updateAll skip
     * fields holding a default value, so writing false that way needs setToDefault("upload").
     */
    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    @Override
    public String toString() {
        // Lists every field, photoList through the list's own toString.
        return "PatrolConfirmEntity{" +
                "plotNumber=" + plotNumber +
                ", forestSpecies='" + forestSpecies + '\'' +
                ", dominantSpecies='" + dominantSpecies + '\'' +
                ", plotArea=" + plotArea +
                ", address='" + address + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", lng=" + lng +
                ", lat=" + lat +
                ", imgUrl='" + imgUrl + '\'' +
                ", real_name='" + real_name + '\'' +
                ", login_name='" + login_name + '\'' +
                ", upload=" + upload +
                ", photoList=" + photoList +
                '}';
    }
}
