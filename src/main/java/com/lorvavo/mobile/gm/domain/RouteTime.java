/*
 * Records one arrival at a route node in gm_routetime, with a string id, the arrival time, the
 * arriving user, the arrival distance, and foreign links to the RouteNode and the Track. ORMLite
 * auto-refreshes both linked objects when a row is read, and both are marked IgnoreJson.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "gm_routetime")
public class RouteTime extends BaseEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * A string primary key that the caller supplies; the database does not generate it.
	 */
	@DatabaseField(id = true, index = true)
	private String id;
	@DatabaseField
	private Long arriveTime;
	@DatabaseField
	private String userName;
	@DatabaseField
	private Integer userId;
	@IgnoreJson
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private RouteNode routeNode;
	@IgnoreJson
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Track track;

	public RouteTime() {

	}

	/**
	 * Sets every field except arriveDis, which stays 0.0 until setArriveDis is called.
	 */
	public RouteTime(String id, Long arriveTime, String userName,
			Integer userId, RouteNode routeNode, Track track) {
		this.id = id;
		this.arriveTime = arriveTime;
		this.userName = userName;
		this.userId = userId;
		this.routeNode = routeNode;
		this.track = track;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(Long arriveTime) {
		this.arriveTime = arriveTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public RouteNode getRouteNode() {
		return routeNode;
	}

	public void setRouteNode(RouteNode routeNode) {
		this.routeNode = routeNode;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	@DatabaseField
	private double arriveDis;// 到达距离

	public void setArriveDis(double arriveDis) {
		this.arriveDis = arriveDis;
	}

	public double getArriveDis() {
		return this.arriveDis;
	}

	@Override
	public String toString() {
		// Prints the whole routeNode, and through it that node's route, so one line can grow long.
		return new StringBuffer("RouteTime{").append("id='").append(id)
				.append('\'').append(", arriveTime=").append(arriveTime)
				.append(", userName='").append(userName).append('\'')
				.append(", userId=").append(userId).append(", routeNode=")
				.append(routeNode).append(", track=").append(track)
				.append(", arriveDis=").append(arriveDis).append('}')
				.toString();
	}
}
