/*
 * Persists a portal user as a row of the ORMLite table protal_users, filled from a fastjson
 * JSONObject or by setters. Fields keep snake_case names and the accessors expose them in
 * camelCase. autoId is the table's own key and stays apart from the server id. fromJson always
 * derives ry_id from id, so a later setId does not change it.
 */
package com.lorvavo.mobile.gm.message.domain;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "protal_users")
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * ORMLite assigns this key when the row is inserted, and no accessor exposes it.
     */
    @DatabaseField(generatedId = true)
    private Long autoId;
    /**
     * Nothing here marks id unique, so the table can hold several rows with the same id.
     */
    @DatabaseField
    private int id;
    @DatabaseField
    private String login_name;
    @DatabaseField
    private String real_name;
    @DatabaseField
    private String unit_code;
    @DatabaseField
    private String lat;
    @DatabaseField
    private String ws_lat;
    @DatabaseField
    private String lng;
    @DatabaseField
    private String ws_lng;
    @DatabaseField
    private String email;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String ym_token;
    @DatabaseField
    private int dept_id;
    @DatabaseField
    private String dept_name;
    @DatabaseField
    private int track_num;
    @DatabaseField
    private int task_num;
    @DatabaseField
    private int event_num;
    @DatabaseField
    private long last_time;
    @DatabaseField
    private String head_img;

    @DatabaseField
    private String ry_id;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginName() {
        return login_name;
    }

    public void setLoginName(String loginName) {
        this.login_name = loginName;
    }

    public String getRealName() {
        return real_name;
    }

    public void setRealName(String realName) {
        this.real_name = realName;
    }

    public String getUnitCode() {
        return unit_code;
    }

    public void setUnitCode(String unitCode) {
        this.unit_code = unitCode;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getWsLat() {
        return ws_lat;
    }

    public void setWsLat(String ws_lat) {
        this.ws_lat = ws_lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getWsLng() {
        return ws_lng;
    }

    public void setWsLng(String ws_lng) {
        this.ws_lng = ws_lng;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getYmToken() {
        return ym_token;
    }

    public void setYmToken(String ymToken) {
        this.ym_token = ymToken;
    }

    public String getRyId() {
        return ry_id;
    }

    public void setRyId(String ryId) {
        this.ry_id = ryId;
    }

    public int getDeptId() {
        return dept_id;
    }

    public void setDeptId(int deptId) {
        this.dept_id = deptId;
    }

    public String getDeptName() {
        return dept_name;
    }

    public void setDeptName(String deptName) {
        this.dept_name = deptName;
    }

    public int getTrackNum() {
        return track_num;
    }

    public void setTrackNum(int trackNum) {
        this.track_num = trackNum;
    }

    public int getTaskNum() {
        return task_num;
    }

    public void setTaskNum(int taskNum) {
        this.task_num = taskNum;
    }

    public int getEventNum() {
        return event_num;
    }

    public void setEventNum(int event_num) {
        this.event_num = event_num;
    }

    public long getLastTime() {
        return last_time;
    }

    public void setLastTime(long last_time) {
        this.last_time = last_time;
    }

    public String getHeadImg() {
        return head_img;
    }

    public void setHeadImg(String head_img) {
        this.head_img = head_img;
    }

    /**
     * Reads a server user object, and the same rules apply as in fromJson below.
     */
    public User(JSONObject json) {
        fromJson(json);
    }

    private void fromJson(JSONObject json) {
        // fastjson's getInteger returns a null Integer for a missing key, and unboxing it into int
        // throws NullPointerException, so id and dept_id must be present.
        id = json.getInteger("id");
        // getString returns null for a missing key, so the string fields simply stay null.
        login_name = json.getString("login_name");
        real_name = json.getString("real_name");
        unit_code = json.getString("unit_code");
        lat = json.getString("lat");
        ws_lat = json.getString("ws_lat");
        lng = json.getString("lng");
        ws_lng = json.getString("ws_lng");
        email = json.getString("email");
        phone = json.getString("phone");
        ym_token = json.getString("ym_token");
        dept_id = json.getInteger("dept_id");
        dept_name = json.getString("dept_name");

        // The null check guards the unboxing, so a missing counter becomes 0 instead of throwing;
        // each key is looked up twice.
        track_num = json.getInteger("track_num") == null ? 0 : json.getInteger("track_num");
        task_num = json.getInteger("task_num") == null ? 0 : json.getInteger("task_num");
        event_num = json.getInteger("event_num") == null ? 0 : json.getInteger("event_num");
        // getLong is handled the same way, so a missing last_time becomes 0.
        last_time = json.getLong("last_time") == null ? 0 : json.getLong("last_time");
        head_img = json.getString("head_img");
        // Any ry_id in the JSON is ignored; for example, id 42 always gives "protal42".
        ry_id = "protal" + id;
    }
}
