/*
 * Stores one point of a route in gm_routenode, with its coordinates, name, an optional trigger
 * range, links to a Route and a TrackNode, and a lazy collection of RouteTime arrival records. The
 * JSON constructor fills the id, position, name and trigger_range, and update refreshes all of
 * these except the id on an existing node. getPosition wraps lng and lat in a MapPoint for map and
 * distance code.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_routenode")
public class RouteNode extends BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true, index = true)
	private Integer id;
	@DatabaseField
	private double lng;
	@DatabaseField
	private double lat;
	@DatabaseField
	private String name;
	@DatabaseField
	private Integer trigger_range;
	/**
	 * With foreignAutoRefresh, ORMLite loads the referenced TrackNode whenever this node is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private TrackNode trackNode;
	@DatabaseField
	private String unit_code;
	@DatabaseField
	private double ws_lat;
	@DatabaseField
	private double ws_lng;
	/**
	 * The object link to the route. route_id below is a separate plain column named rn_route_id,
	 * and it is set independently of this field.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Route route;
	/**
	 * Lazy, so the arrival records load only when the collection is iterated.
	 */
	@IgnoreJson
	@ForeignCollectionField(eager = false)
	private Collection<RouteTime> times;
	@DatabaseField
	private long create_date;
	/**
	 * Neither JSON path sets this, so it keeps whatever a caller assigns.
	 */
	@DatabaseField(columnName = "rn_route_id")
	private Integer route_id;

	public TrackNode getTrackNode() {
		return trackNode;
	}

	public void setTrackNode(TrackNode trackNode) {
		this.trackNode = trackNode;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * An int overload that autoboxes into the same Integer id.
	 */
	public void setId(int id) {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getTrigger_range() {
		return trigger_range;
	}

	public void setTrigger_range(Integer trigger_range) {
		this.trigger_range = trigger_range;
	}

	public Collection<RouteTime> getTimes() {
		return times;
	}

	public void setTimes(Collection<RouteTime> times) {
		this.times = times;
	}

	public RouteNode() {

	}

	/**
	 * Builds a new MapPoint on each call, with lng first and then lat, the same order
	 * Route.cacuDis uses.
	 */
	public MapPoint getPosition() {
		return new MapPoint(this.lng, this.lat);
	}

	public long getCreate_date() {
		return create_date;
	}

	public void setCreate_date(long create_date) {
		this.create_date = create_date;
	}

	public String getUnit_code() {
		return unit_code;
	}

	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}

	public Integer getRoute_id() {
		return route_id;
	}

	public void setRoute_id(Integer route_id) {
		this.route_id = route_id;
	}

	public double getWs_lat() {
		return ws_lat;
	}

	public void setWs_lat(double ws_lat) {
		this.ws_lat = ws_lat;
	}

	public double getWs_lng() {
		return ws_lng;
	}

	public void setWs_lng(double ws_lng) {
		this.ws_lng = ws_lng;
	}

	/**
	 * An explicit JSON null clears trigger_range to null. A missing key throws a JSONException,
	 * which is printed, and the fields assigned before it keep their new values. Returns this, so
	 * the call can be chained.
	 */
	public RouteNode update(JSONObject jsonObject) {
		try {
			this.lng = ((double) jsonObject.get("lng"));
			this.lat = ((double) jsonObject.get("lat"));
			this.name = jsonObject.get("name").toString();
			this.trigger_range = JSONObject.NULL.equals(jsonObject.get("trigger_range")) ? null
					: ((Integer) jsonObject.get("trigger_range"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;

	}

	/**
	 * The sequence key is only read. If it is absent, get throws before the coordinates are read,
	 * and everything after the id stays unset. When trigger_range is JSON null it stays null.
	 */
	public RouteNode(JSONObject jsonObject) {
		try {
			this.id = (int) jsonObject.get("id");
			if (!jsonObject.get("sequence").toString().equals("null")) {
			}
			this.lng = ((double) jsonObject.get("lng"));
			this.lat = ((double) jsonObject.get("lat"));
			this.name = jsonObject.get("name").toString();
			if (!jsonObject.get("trigger_range").toString().equals("null")) {
				this.trigger_range = ((int) jsonObject.get("trigger_range"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Prints route, whose toString includes its tasks but not its nodes.
		return "RouteNode{" + "id=" + id + ", lng=" + lng + ", lat=" + lat
				+ ", name='" + name + '\'' + ", trackNode=" + trackNode
				+ ", trigger_range=" + trigger_range + ", route="
				+ route + '}';
	}
}
