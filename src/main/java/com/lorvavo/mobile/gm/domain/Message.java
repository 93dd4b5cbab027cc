/*
 * Holds one message row of the gm_message table through ORMLite. A message can be built fresh for
 * the logged-in user, parsed from a server JSON object, or unpacked from a positional Object
 * array. The JSON and array paths turn null-like text into empty strings and mark the message as
 * SENDY, while the two plain constructors leave sendSuc unset.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.service.LogService;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_message")
public class Message extends BaseEntity {

	/**
	 * Primary key whose value is supplied by the JSON or array input, not generated by the
	 * database.
	 */
	@DatabaseField(id = true, index = true)
	private Integer id;
	/**
	 * TXT to MP4 are the values stored in type; SENDY and SENDN are the values stored in sendSuc.
	 */
	public static final int TXT = 0, IMG = 1, MP3 = 2, MP4 = 3, SENDY = 3,SENDN = 4;
	@DatabaseField
	private Integer userId;
	@DatabaseField
	private String text;
	@DatabaseField
	private String img;
	@DatabaseField
	private String voice;
	/**
	 * Epoch milliseconds. The plain constructors stamp the current time, and the JSON and array
	 * constructors overwrite it with the received value.
	 */
	@DatabaseField
	private Long createTime;
	@DatabaseField
	private Integer type;
	@DatabaseField
	private String media;

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Stays null after the no-arg and user constructors; only the JSON and array constructors set
	 * it.
	 */
	@DatabaseField
	private Integer sendSuc;

	/**
	 * ORMLite needs a no-arg constructor to build rows it reads; this one also stamps createTime.
	 */
	public Message() {
		createTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * loginuser must not be null, since its id is read at once.
	 */
	public Message(int type, LoginUser loginuser) {
		createTime = Calendar.getInstance().getTimeInMillis();
		this.userId = loginuser.getId();
		this.type = type;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	/**
	 * Reads keys one by one. If a key is missing, a JSONException is logged and the fields after
	 * it stay null, sendSuc included. For example, when img is absent, id, createTime, userId and
	 * text are set, but img, voice, media and type stay null.
	 */
	public Message(JSONObject jsonMsg) {
		try {
			this.id = jsonMsg.getInt("id");
			this.createTime = jsonMsg.getLong("createTime");
			this.userId = jsonMsg.getInt("u");
			this.text = jsonMsg.getString("text").equals("null") ? "": jsonMsg.getString("text");
			this.img = jsonMsg.getString("img").equals("null") ? "": jsonMsg.getString("img");
			this.voice = jsonMsg.getString("voice").equals("null") ? "": jsonMsg.getString("voice");
			this.media = jsonMsg.getString("media").equals("null") ? "": jsonMsg.getString("media");
			this.type = jsonMsg.getInt("type");
			this.sendSuc=SENDY;
		} catch (JSONException e) {
			LogService.log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Array layout is 0 id, 1 userId, 2 text, 3 img, 4 voice, 5 media, 6 createTime, 7 type. A
	 * string column that is null or "null" becomes "". A value wrapped in double quotes loses
	 * them, so "\"hi\"" becomes hi. Bad numbers throw NumberFormatException, which is not caught.
	 */
	public Message(Object[] obj) {
		this.id = Integer.parseInt(obj[0].toString());
		this.userId = Integer.parseInt(obj[1].toString());
		this.text = (obj[2] == null  || (obj[2]!=null&&obj[2].toString().equals("null"))) ? "" :(obj[2].toString().indexOf("\"")==0&&obj[2].toString().endsWith("\"")?obj[2].toString().substring(1, obj[2].toString().length()-1):obj[2].toString());
		this.img = (obj[3] == null  || (obj[3]!=null&&obj[3].toString().equals("null")))  ? "" :(obj[3].toString().indexOf("\"")==0&&obj[3].toString().endsWith("\"")?obj[3].toString().substring(1, obj[3].toString().length()-1):obj[3].toString());
		this.voice = (obj[4] == null  || (obj[4]!=null&&obj[4].toString().equals("null"))) ? "" : (obj[4].toString().indexOf("\"")==0&&obj[4].toString().endsWith("\"")?obj[4].toString().substring(1, obj[4].toString().length()-1):obj[4].toString());
		this.media = (obj[5] == null  || (obj[5]!=null&&obj[5].toString().equals("null"))) ? "" :(obj[5].toString().indexOf("\"")==0&&obj[5].toString().endsWith("\"")?obj[5].toString().substring(1, obj[5].toString().length()-1):obj[5].toString());
		this.createTime = Long.parseLong(obj[6].toString());
		this.type = Integer.parseInt(obj[7].toString());
		this.sendSuc=SENDY;
	}

	public Integer getSendSuc() {
		return sendSuc;
	}

	public void setSendSuc(Integer sendSuc) {
		this.sendSuc = sendSuc;
	}

}
