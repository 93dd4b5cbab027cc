package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * An AMap (GaoDe) position with its reverse-geocoded district and township, posted as a sticky
 * EventBus event to the record forms. Not stored.
 */
public class GdInfo {
    /**
     * Sticky delivery hands this same object to every form that registers later. Changing a field
     * after posting changes what each of them sees.
     */
    private MapPoint point;//位置
    private String adCode;//区县编码
    private String district;//区县
    private String township;//乡镇
    private String townCode;//乡镇编码

    /**
     * All fields start null and are filled only by setters, so a receiver has to expect any of
     * them to be missing.
     */
    public GdInfo() {
    }

    public MapPoint getPoint() {
        return point;
    }

    public void setPoint(MapPoint point) {
        this.point = point;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public String getTownCode() {
        return townCode;
    }

    public void setTownCode(String townCode) {
        this.townCode = townCode;
    }

    @Override
    public String toString() {
        return "GdInfo{" + "point=" + point + ", adCode='" + adCode + '\''
                + ", district='" + district + '\'' + ", township='" + township + '\''
                + ", townCode='" + townCode + '\'' + '}';
    }
}
