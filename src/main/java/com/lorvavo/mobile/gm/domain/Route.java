/*
 * Persists a named route in gm_route through ORMLite, with its polyline text, computed distance,
 * nodes and tasks. The JSON constructor reads a server object whose "route" field holds the route
 * and whose top level describes one task. It computes the distance with cacuDis, removes any
 * stored task of the same id through TaskService, then passes route and task to
 * RouteService.cacheSave. update repeats the task part on an existing route and calls
 * RouteService.update.
 */
package com.lorvavo.mobile.gm.domain;

import com.lorvavo.mobile.gm.annotation.IgnoreJson;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_route")
public class Route extends BaseEntity {
	/**
	 * Primary key taken from the JSON id rather than generated.
	 */
	@DatabaseField(id = true, index = true)
	private int id;
	@DatabaseField
	private String name;
	/**
	 * JSON array text of segments. Each segment is an array of two objects with lng and lat keys,
	 * and cacuDis reads it in that shape.
	 */
	@DatabaseField
	private String line;
	/**
	 * Derived from line by cacuDis, never read from the JSON.
	 */
	@DatabaseField
	private double distance;

	@DatabaseField
	private String unit_code;
	@DatabaseField
	private String ws_line;
	@DatabaseField
	private int source;
	@DatabaseField
	private int create_by;

	public String getUnit_code() {
		return unit_code;
	}

	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}

	public String getWs_line() {
		return ws_line;
	}

	public void setWs_line(String ws_line) {
		this.ws_line = ws_line;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getCreate_by() {
		return create_by;
	}

	public void setCreate_by(int create_by) {
		this.create_by = create_by;
	}

	/**
	 * A lazy ORMLite collection, which loads its rows when iterated. routeNodes below is eager, so
	 * it is loaded whenever a route is read.
	 */
	@IgnoreJson
	@ForeignCollectionField(eager = false)
	private Collection<Task> tasks;
	@IgnoreJson
	@ForeignCollectionField(eager = true)
	private Collection<RouteNode> routeNodes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public Collection<Task> getTasks() {
		return tasks;
	}

	public void setTasks(Collection<Task> tasks) {
		this.tasks = tasks;
	}

	public Collection<RouteNode> getRouteNodes() {
		return routeNodes;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setRouteNodes(Collection<RouteNode> routeNodes) {
		this.routeNodes = routeNodes;
	}

	public Route() {

	}

	/**
	 * The top-level id is cast to Integer, so it must arrive as a JSON integer. The stored task is
	 * removed before cacheSave runs. On a JSONException the stack trace is printed and every later
	 * step is skipped, including the save.
	 */
	public Route(JSONObject object, RouteService routeHelper,TaskService taskHelper) {
		try {
			JSONObject jsonObject = (JSONObject) object.get("route");
			this.id = jsonObject.getInt("id");
			this.name = jsonObject.get("name").toString();
			this.line = jsonObject.get("line").toString();
			this.distance = cacuDis(this.getLine());
			Task task=new Task(object);
			this.tasks = new ArrayList<Task>();
			this.tasks.add(task);
			this.routeNodes =new ArrayList<RouteNode>();
			JSONArray tmp = new JSONArray(jsonObject.get("nodes").toString());
			for (int i = 0; i < tmp.length(); i++) {
				RouteNode routeNode = new RouteNode(tmp.getJSONObject(i));
				routeNodes.add(routeNode);
			}
			Task stored =taskHelper.findById((Integer)object.get("id"));
			if(stored!=null){
				taskHelper.remove(stored);
			}
			routeHelper.cacheSave(this,task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * tasks must be non-null before this is called. The new task is added to the in-memory
	 * collection before routeHelper.update receives it. The method returns this whether parsing
	 * succeeded or not.
	 */
	public Route update(JSONObject object, RouteService routeHelper,TaskService taskHelper) {
		try {
			Task task=new Task(object);
			Task stored =taskHelper.findById((Integer)object.get("id"));
			if(stored!=null){
				taskHelper.remove(stored);
			}
			tasks.add(task);
			routeHelper.update(this,task);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Resets the distance field and adds to it as it goes, so it overwrites this.distance as well
	 * as returning it. For line [[A,B],[B,C]], the first segment adds A and B and sums d(A,B). The
	 * second starts at B, so it adds only C and sums d(B,C). If the second segment were [D,C],
	 * both D and C would be added and only d(D,C) counted. On a JSONException it returns the
	 * partial sum.
	 */
	public double cacuDis(String line) {
		try {
			JSONArray tmp = new JSONArray(line);
			List<MapPoint> points = new ArrayList<MapPoint>();
			distance=0;
			for (int i = 0; i < tmp.length(); i++) {
				JSONArray segment=tmp.getJSONArray(i);
				// a segment starting where the previous one ended only adds its end point
				if(points.size()>0&&points.get(points.size()-1).lng==(double)segment.getJSONObject(0).get("lng")&&points.get(points.size()-1).lat==(double)segment.getJSONObject(0).get("lat")){
					points.add(new MapPoint((double)segment.getJSONObject(1).get("lng"),(double) segment.getJSONObject(1).get("lat")));
				}else{
					points.add(new MapPoint((double)segment.getJSONObject(0).get("lng"),(double)segment.getJSONObject(0).get("lat")));
					points.add(new MapPoint((double)segment.getJSONObject(1).get("lng"),(double) segment.getJSONObject(1).get("lat")));
				}
				// Each pass adds the length between the two most recently added points, which is
				// always the current segment.
				distance+=GeoUtils.distance(points.get(points.size()-1), points.get(points.size()-2));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return distance;
	}

	@Override
	public String toString() {
		// Leaves out routeNodes, so a RouteNode that prints its route does not loop back into its
		// own nodes.
		return "Route{" + "id=" + id + ", name='" + name + '\'' + ", line='"
				+ line + '\'' + ", distance=" + distance + ", tasks=" + tasks
				+ '}';
	}
}
