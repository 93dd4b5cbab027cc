package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.UUID;

/**
 * One patrol recording, persisted by ORMLite in route_track. The key is a UUID given by the
 * constructor, so a new track can be saved with createOrUpdate and its id stored right away.
 * Nodes, route arrival times and events point back at it through their track_id column.
 */
@DatabaseTable(tableName = "route_track")
public class Track extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Nodes, route times and events store this string in track_id. Changing it after children are
	 * saved detaches them.
	 */
	@DatabaseField(id = true, index = true)
	private String id;
	@DatabaseField
	private String name;//轨迹名称
	@DatabaseField
	private double distance;//轨迹距离(公里)
	@DatabaseField
	private long startTime;//开始时间(毫秒)
	@DatabaseField
	private long endTime;//结束时间(毫秒)
	/**
	 * 0 not uploaded yet, 1 uploaded.
	 */
	@DatabaseField
	private int isSync;
	/**
	 * A String here, while Event keeps its userId as an Integer.
	 */
	@DatabaseField
	private String userId;//巡护人员
	/**
	 * True once the recording was ended and saved normally; an interrupted recording stays false.
	 */
	@DatabaseField
	private boolean normalSave;
	@DatabaseField
	private Integer type;//巡护方式
	/**
	 * The column is named "task" because the queries compare eq("task", task).
	 */
	@IgnoreJson
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "task")
	private Task task;
	/**
	 * Lazy: ORMLite sets up this collection only on a Track read through a DAO, and iterating it
	 * queries by track_id. On a new Track it stays null until set.
	 */
	@IgnoreJson
	@ForeignCollectionField(eager = false)
	private Collection<TrackNode> nodes;
	@IgnoreJson
	@ForeignCollectionField(eager = false)
	private Collection<RouteTime> times;

	public Track() {
		// ORMLite also builds tracks through this constructor when reading. The stored id then
		// overwrites this UUID.
		this.id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isNormalSave() {
		return normalSave;
	}

	public void setNormalSave(boolean normalSave) {
		this.normalSave = normalSave;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * With foreignAutoRefresh, the Task is loaded in full by one extra query every time a Track is
	 * read.
	 */
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Collection<TrackNode> getNodes() {
		return nodes;
	}

	public void setNodes(Collection<TrackNode> nodes) {
		this.nodes = nodes;
	}

	public Collection<RouteTime> getTimes() {
		return times;
	}

	public void setTimes(Collection<RouteTime> times) {
		this.times = times;
	}

	@Override
	public String toString() {
		// task, nodes and times are left out, so printing a Track runs no query.
		return "Track{" + "id='" + id + '\'' + ", name='" + name + '\''
				+ ", distance=" + distance + ", startTime=" + startTime
				+ ", endTime=" + endTime + ", isSync=" + isSync
				+ ", userId='" + userId + '\'' + ", normalSave=" + normalSave
				+ ", type=" + type + '}';
	}
}
