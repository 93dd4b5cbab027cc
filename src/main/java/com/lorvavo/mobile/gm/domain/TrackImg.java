/*
 * Photo record tied to a recorded Track at a longitude and latitude, stored in route_trackimg with
 * a foreign Track link that ORMLite refreshes on load. overlay carries no DatabaseField
 * annotation, so its MapOverlay lives only in memory.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.map.MapOverlay;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang.StringUtils;

@DatabaseTable(tableName = "route_trackimg")
public class TrackImg extends BaseEntity {
    private static final long serialVersionUID = 1L;
    @DatabaseField(id = true, index = true)
    private Integer id;
    @DatabaseField
    private double lng;           //经度
    @DatabaseField
    private double lat;           //纬度
    @DatabaseField
    private String img;           //图片链接
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Track track;
    /**
     * 非数据库字段
     */
    private MapOverlay overlay;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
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
    public Track getTrack() {
        return track;
    }
    public void setTrack(Track track) {
        this.track = track;
    }
    public String getImg() {
        return img;
    }
    public MapOverlay getOverlay() {
        return overlay;
    }
    public void setOverlay(MapOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Appends rather than replaces: once img is non-blank each call adds a comma and the new
     * value, so setImg("a.jpg") then setImg("b.jpg") leaves "a.jpg,b.jpg". Only a blank current
     * value is replaced.
     */
    public void setImg(String img) {
        if (StringUtils.isNotBlank(this.img)) {
            this.img += ("," + img);
        } else {
            this.img = img;
        }
    }


}
