/*
 * Holds one organization-management inspection record as a LitePal model, with a county, a set of
 * yes/no checks, counts, ratios, fund amounts, location, uploader identity and media references.
 * It has no logic beyond accessors and toString, so callers fill and read it field by field, and
 * LitePalSupport supplies the save and query methods.
 */
package com.lorvavo.mobile.gm.domain;

import java.util.List;

import org.litepal.crud.LitePalSupport;

public class OrganizationManagementEntity extends LitePalSupport {

    /**
     * Boxed, so the id stays null until a caller sets it or LitePal fills it.
     */
    private Integer id;

    /**
     * 区县
     */
    private String county;
    /**
     * 是否建立
     */
    private boolean esEstablish;
    /**
     * 是否签订
     */
    private boolean esSigned;
    /**
     * 是否颁发
     */
    private boolean esIssued;

    /**
     * A plain count that starts at 0 like every other int field here.
     */
    private int conferenceCount;
    /**
     * 合编比例
     */
    private double proportion;
    /**
     * 是否合编
     */
    private boolean esUnite;
    /**
     * 执委会运行
     */
    private int esCarryOut;
    /**
     * 上报次数
     */
    private int reportCount;
    /**
     * 颁发证书数量
     */
    private int authenticate;
    /**
     * 分布图
     */
    private boolean scattergram;
    /**
     * 是否培训
     */

    private boolean esTrain;
    /**
     * 宣传文化效应
     */
    private int publicity;
    /**
     * 专兼职人员
     */
    private boolean esPerson;
    /**
     * 组织机构完整
     */
    private boolean esIntact;
    /**
     * 规章制度文件
     */
    private boolean esControl;
    /**
     * 经费保障
     */
    private boolean esBlock;
    /**
     * 保障经费使用
     */
    private int blockCount;

    /**
     * A single string of photo references, kept apart from photoList; the two are set
     * independently and nothing here keeps them in step.
     */
    private String photos;
    /**
     * Kept as free text; no format is checked or parsed here.
     */
    private String date;

    /**
     * userName and userId are filled by callers and held as given.
     */
    private String userName;
    private int userId;

    /**
     * deptId, unitCode and gdCode are stored as given, without validation.
     */
    private int deptId;
    private String unitCode;
    private String gdCode;
    /**
     * An int, unlike the long creation times used by the route entities, so it can only hold
     * values within int range.
     */
    private int create_date;
    /**
     * Boxed Doubles that stay null when unset, and toString then prints null rather than 0.0.
     */
    private Double budgetFunds;
    private Double actualFunds;
    /**
     * userLng and userLat are boxed and start as null. lngUser and latUser below are primitive and
     * start at 0.0. The two pairs are set independently, so a caller must choose which pair it
     * reads.
     */
    private Double userLng;
    private Double userLat;
    /**
     * Starts false and changes only through setUpload.
     */
    private boolean upload;

    private double lngUser;
    private double latUser;

    /**
     * photoList and videoList start as null, not as empty lists. The setters store the list passed
     * in rather than copying it.
     */
    private List<String> photoList;

    private List<String> videoList;
    /**
     * A single video reference string, set apart from videoList.
     */
    private String video;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Returns the stored reference itself, so changes made by the caller show up in this entity.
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

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public boolean isEsEstablish() {
        return esEstablish;
    }

    public void setEsEstablish(boolean esEstablish) {
        this.esEstablish = esEstablish;
    }

    public boolean isEsSigned() {
        return esSigned;
    }

    public void setEsSigned(boolean esSigned) {
        this.esSigned = esSigned;
    }

    public boolean isEsIssued() {
        return esIssued;
    }

    public void setEsIssued(boolean esIssued) {
        this.esIssued = esIssued;
    }

    public int getConferenceCount() {
        return conferenceCount;
    }

    public void setConferenceCount(int conferenceCount) {
        this.conferenceCount = conferenceCount;
    }

    public double getProportion() {
        return proportion;
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
    }

    public boolean isEsUnite() {
        return esUnite;
    }

    public void setEsUnite(boolean esUnite) {
        this.esUnite = esUnite;
    }

    public int getEsCarryOut() {
        return esCarryOut;
    }

    public void setEsCarryOut(int esCarryOut) {
        this.esCarryOut = esCarryOut;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public int getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(int authenticate) {
        this.authenticate = authenticate;
    }

    public boolean isScattergram() {
        return scattergram;
    }

    public void setScattergram(boolean scattergram) {
        this.scattergram = scattergram;
    }

    public boolean isEsTrain() {
        return esTrain;
    }

    public void setEsTrain(boolean esTrain) {
        this.esTrain = esTrain;
    }

    public int getPublicity() {
        return publicity;
    }

    public void setPublicity(int publicity) {
        this.publicity = publicity;
    }

    public boolean isEsPerson() {
        return esPerson;
    }

    public void setEsPerson(boolean esPerson) {
        this.esPerson = esPerson;
    }

    public boolean isEsIntact() {
        return esIntact;
    }

    public void setEsIntact(boolean esIntact) {
        this.esIntact = esIntact;
    }

    public boolean isEsControl() {
        return esControl;
    }

    public void setEsControl(boolean esControl) {
        this.esControl = esControl;
    }

    public boolean isEsBlock() {
        return esBlock;
    }

    public void setEsBlock(boolean esBlock) {
        this.esBlock = esBlock;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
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

    public String getGdCode() {
        return gdCode;
    }

    public void setGdCode(String gdCode) {
        this.gdCode = gdCode;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getBudgetFunds() {
        return budgetFunds;
    }

    public void setBudgetFunds(Double budgetFunds) {
        this.budgetFunds = budgetFunds;
    }

    public Double getActualFunds() {
        return actualFunds;
    }

    public void setActualFunds(Double actualFunds) {
        this.actualFunds = actualFunds;
    }

    public int getCreate_date() {
        return create_date;
    }

    public void setCreate_date(int create_date) {
        this.create_date = create_date;
    }

    public Double getUserLng() {
        return userLng;
    }

    public void setUserLng(Double userLng) {
        this.userLng = userLng;
    }

    public Double getUserLat() {
        return userLat;
    }

    public void setUserLat(Double userLat) {
        this.userLat = userLat;
    }

    /**
     * Prints every field, with the string fields in single quotes. Null strings and lists print as
     * null, and the lists print through their own toString.
     */
    @Override
    public String toString() {
        return "OrganizationManagementEntity{" +
                "id=" + id +
                ", county='" + county + '\'' +
                ", esEstablish=" + esEstablish +
                ", esSigned=" + esSigned +
                ", esIssued=" + esIssued +
                ", conferenceCount=" + conferenceCount +
                ", proportion=" + proportion +
                ", esUnite=" + esUnite +
                ", esCarryOut=" + esCarryOut +
                ", reportCount=" + reportCount +
                ", authenticate=" + authenticate +
                ", scattergram=" + scattergram +
                ", esTrain=" + esTrain +
                ", publicity=" + publicity +
                ", esPerson=" + esPerson +
                ", esIntact=" + esIntact +
                ", esControl=" + esControl +
                ", esBlock=" + esBlock +
                ", blockCount=" + blockCount +
                ", photos='" + photos + '\'' +
                ", date='" + date + '\'' +
                ", userName='" + userName + '\'' +
                ", userId=" + userId +
                ", deptId=" + deptId +
                ", unitCode='" + unitCode + '\'' +
                ", gdCode='" + gdCode + '\'' +
                ", create_date=" + create_date +
                ", budgetFunds=" + budgetFunds +
                ", actualFunds=" + actualFunds +
                ", userLng=" + userLng +
                ", userLat=" + userLat +
                ", upload=" + upload +
                ", lngUser=" + lngUser +
                ", latUser=" + latUser +
                ", photoList=" + photoList +
                ", videoList=" + videoList +
                ", video='" + video + '\'' +
                '}';
    }
}
