/*
 * Holds one stored report until it is sent. Event2's constructor copies its content, place, time,
 * attachment and reporter columns into the upload form and sends the track only as its id. It
 * fills userId and user from the login when they are empty. syncFlag starts at 0 in the
 * constructor, and sequence is never copied into Event2.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * An incident report, persisted by ORMLite in gm_event. The key is a UUID given by the
 * constructor, so a new event can be saved with createOrUpdate. img, voice and media hold
 * comma-joined local file paths.
 */
@DatabaseTable(tableName = "gm_event")
public class Event extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * id = true makes this the primary key that ORMLite's createOrUpdate, queryForId and
	 * deleteById use, so setId with an existing key makes createOrUpdate overwrite that row.
	 */
	@DatabaseField(id = true, index = true)
	private String id;
	/**
	 * 1 事件, 2 资源, 3 林业设施, 4 危险源.
	 */
	@DatabaseField
	private Integer type;
	@DatabaseField
	private String typeName;//类型名称
	@DatabaseField
	private String content;//描述
	@DatabaseField
	private String address;//地址
	@DatabaseField
	private Double area;//面积
	@DatabaseField
	private Double lng;//经度
	@DatabaseField
	private Double lat;//纬度
	/**
	 * Milliseconds; Event2.toString sends whole seconds by integer division, so 12345 becomes 12,
	 * and a null time is left out of the JSON.
	 */
	@DatabaseField
	private Long createtime;//上报时间(毫秒)
	@DatabaseField
	private String img;//图片
	@DatabaseField
	private String voice;//语音
	@DatabaseField
	private String media;//视频
	@DatabaseField
	private String user;//上报人登录名
	/**
	 * Integer so that null can mean no reporter id; Event2 then takes the id of the logged-in
	 * user, and it does the same with user when user is null or empty.
	 */
	@DatabaseField
	private Integer userId;//上报人id
	/**
	 * 0 not uploaded yet, 1 uploaded.
	 */
	@DatabaseField
	private int syncFlag;
	/**
	 * Kept only locally: neither Event2 nor toString includes it.
	 */
	@DatabaseField
	private Integer sequence;//序号
	/**
	 * foreignAutoRefresh makes ORMLite load the Track row whenever an event is read, so getTrack
	 * returns a filled object rather than one holding only the id; the column stores the track's
	 * id.
	 */
	@IgnoreJson
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Track track;

	/**
	 * ORMLite builds each row it reads through this constructor and then sets the stored id, so
	 * the random UUID only survives for events created in code.
	 */
	public Event() {
		this.id = UUID.randomUUID().toString();
		this.syncFlag = 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Double getArea() {
		return area;
	}

	public void setArea(Double area) {
		this.area = area;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Long createtime) {
		this.createtime = createtime;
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public int getSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(int syncFlag) {
		this.syncFlag = syncFlag;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	@Override
	public String toString() {
		// Leaves out sequence and track.
		return "Event{" + "id='" + id + '\'' + ", type=" + type
				+ ", typeName='" + typeName + '\'' + ", content='" + content + '\''
				+ ", address='" + address + '\'' + ", area=" + area
				+ ", lng=" + lng + ", lat=" + lat + ", createtime=" + createtime
				+ ", img='" + img + '\'' + ", voice='" + voice + '\''
				+ ", media='" + media + '\'' + ", user='" + user + '\''
				+ ", userId=" + userId + ", syncFlag=" + syncFlag + '}';
	}
}
