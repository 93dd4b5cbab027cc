/*
 * The logged-in user's profile, stored as an ORMLite row and filled from a fastjson JSONObject.
 * fromJson copies fields by their snake_case keys and derives two more: a local cache path for the
 * head image and an id string built from the user id. The fields fromJson does not touch (post,
 * authority and type) keep their defaults or whatever setters store. As a BaseEntity, toJson emits
 * the snake_case field names, not the accessor names.
 */
package com.lorvavo.mobile.gm.domain;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.io.FilenameUtils;

@DatabaseTable(tableName = "gm_loginuser")
public class LoginUser extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true,index=true)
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
	private String lng;

	@DatabaseField
	private String email;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String ym_token;

	@DatabaseField
	private String ry_token;

	@DatabaseField
	private int dept_id;

	@DatabaseField
	private String dept_name;

	@DatabaseField
	private String cache_img;

	@DatabaseField
	private String head_img;

	@DatabaseField
	private String post;
	
	@DatabaseField
	private int authority;/*0无政府批天权限 1有各级政府批天权限*/
	
	/**
	 * Nullable, unlike authority; null until setType is called.
	 */
	@DatabaseField
	private Integer type;/*0前台端 1至管家*/
	
	/**
	 * Values for authority; a user built by fromJson stays at 0, AUTHORITY_NO.
	 */
	public static final int AUTHORITY_NO = 0;
	public static final int AUTHORITY_YES = 1;
	
	/**
	 * 融云相关字段
	 * */
	@DatabaseField
	private String ry_id; //融云id


	public LoginUser(){
	}
	public LoginUser(JSONObject json){
		fromJson(json);
	}

	/**
	 * Overwrites every field it reads, storing null for any absent string key, since getString
	 * returns null for missing keys.
	 */
	public void fromJson(JSONObject json) {
		// getInteger returns an Integer that is unboxed here, so a missing or null "id" or
		// "dept_id" throws NullPointerException.
		this.id = json.getInteger("id");
		this.login_name = json.getString("login_name");
		this.real_name = json.getString("real_name");
		this.unit_code = json.getString("unit_code");
		this.lat = json.getString("lat");
		this.lng = json.getString("lng");
		this.email = json.getString("email");
		this.phone = json.getString("phone");
		this.ym_token = json.getString("ym_token");
		this.ry_token = json.getString("ry_token");
		this.dept_id = json.getInteger("dept_id");
		this.dept_name = json.getString("dept_name");
		this.head_img = json.getString("head_img");
		// The cache path is what getAppDirectory returns for the image directory, followed by the
		// last path segment of head_img: for ".../u/avatar.png" it ends in "avatar.png".
		this.cache_img = EnvirUtils.getAppDirectory(Constants.SD_IMGDIRECTORY) + FilenameUtils.getName(json.getString("head_img"));
		// Built from the id, so id 42 gives "protal42"; setRy_id can replace it.
		this.ry_id="protal"+this.id;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Accessors use camelCase names over snake_case fields; ry_id keeps its underscore in
	 * getRy_id.
	 */
	public String getLoginName() {
		return this.login_name;
	}

	public void setLoginName(String name) {
		this.login_name = name;
	}

	public String getRealName() {
		return this.real_name;
	}

	public void setRealName(String name) {
		this.real_name = name;
	}

	public String getUnitCode() {
		return this.unit_code;
	}

	public void setUnitCode(String unitCode) {
		this.unit_code = unitCode;
	}

	public String getLat() {
		return this.lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return this.lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getYmToken() {
		return this.ym_token;
	}

	public void setYmToken(String ymToken) {
		this.ym_token = ymToken;
	}

	public String getRyToken() {
		return this.ry_token;
	}

	public void setRyToken(String ryToken) {
		this.ry_token = ryToken;
	}

	public int getDeptId() {
		return this.dept_id;
	}

	public void setDeptId(int deptId) {
		this.dept_id = deptId;
	}

	public String getDeptName() {
		return this.dept_name;
	}

	public void setDeptName(String name) {
		this.dept_name = name;
	}

	public String getCacheImg() {
		return this.cache_img;
	}

	public void setCacheImg(String img) {
		this.cache_img = img;
	}

	public String getHeadImg() {
		return this.head_img;
	}

	public void setHeadImg(String img) {
		this.head_img = img;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public int getAuthority() {
		return authority;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	public String getRy_id() {
		return ry_id;
	}
	public void setRy_id(String ry_id) {
		this.ry_id = ry_id;
	}
}
