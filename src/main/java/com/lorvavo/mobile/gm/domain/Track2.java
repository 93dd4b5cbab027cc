/*
 * Upload form of a recorded patrol track, built from a Track and rendered as JSON text by
 * toString. The conversion constructor copies the track's id, name, distance and times, splits its
 * node list into two-point lng/lat segments, takes unit, user and department from
 * AppContext.getLoginUser, tags the coordinates with Constants.COORDINATE_TYPE_GPS and lists each
 * node arrival. It calls getLoginUser three times, so a login user must be set, and the track's
 * node and time collections must be non-null.
 */
package com.lorvavo.mobile.gm.domain;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;

import java.util.ArrayList;
import java.util.List;

public class Track2 extends BaseEntity {
    private String id;// 巡更轨迹id
    private double distance;// 轨迹距离
    private long endTime;// 结束时间
    private long startTime;// 开始时间
    private String name;// 轨迹名称
    /**
     * Each element is a JSONArray of exactly two {lng, lat} objects, one for each pair of adjacent
     * track nodes.
     */
    private ArrayList<JSONArray> nodes;// 轨迹经纬度集合
    private String unit_code;// 单位编号
    private int userId;// 巡护人员
    private String taskId;// 任务id
    private String type;// 坐标系类型
    private int deptId;// 用户部门
    private JSONArray nodeTimes;

    public Track2() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<JSONArray> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<JSONArray> nodes) {
        this.nodes = nodes;
    }

    public String getUnitCode() {
        return unit_code;
    }

    public void setUnitCode(String unitCode) {
        this.unit_code = unitCode;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDeptId() {
        return deptId;
    }

    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public JSONArray getNodeTimes() {
        return nodeTimes;
    }

    public void setNodeTimes(JSONArray nodeTimes) {
        this.nodeTimes = nodeTimes;
    }

    public Track2(Track track) {
        // A null or empty id or name becomes an empty string, so these two fields are never null
        // after conversion.
        this.id = TextUtils.isEmpty(track.getId()) ? "" : track.getId();
        this.distance = track.getDistance();
        this.endTime = track.getEndTime();
        this.startTime = track.getStartTime();
        this.name = TextUtils.isEmpty(track.getName()) ? "" : track.getName();
        this.nodes = new ArrayList<JSONArray>();
        // Copied into a list so nodes can be reached by index; their order is the iteration order
        // of track.getNodes().
        List<TrackNode> nodes2 = new ArrayList<TrackNode>(track.getNodes());
        // 相邻两点组成一段线段
        for (int i = 0; i < nodes2.size() - 1; i++) {
            // For n nodes the loop makes n-1 segments that share endpoints: nodes A, B, C give
            // [A,B] and [B,C]. With zero or one node the bound size()-1 is -1 or 0, so nodes stays
            // empty.
            TrackNode trackNode = nodes2.get(i);
            TrackNode trackNode2 = nodes2.get(i + 1);
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            jsonObject.put("lng", trackNode.getLng());
            jsonObject.put("lat", trackNode.getLat());
            jsonObject2.put("lng", trackNode2.getLng());
            jsonObject2.put("lat", trackNode2.getLat());

            JSONArray jsonArray = new JSONArray();
            jsonArray.add(jsonObject);
            jsonArray.add(jsonObject2);
            this.nodes.add(jsonArray);
        }
        this.unit_code = AppContext.getLoginUser().getUnitCode();
        this.userId = AppContext.getLoginUser().getId();
        // taskId stays null for a track without a task, and toString then leaves the taskId key
        // out.
        if (track.getTask() != null) {
            this.taskId = String.valueOf(track.getTask().getId());
        }
        this.type = Constants.COORDINATE_TYPE_GPS;
        this.deptId = AppContext.getLoginUser().getDeptId();
        // 点位到达时间
        this.nodeTimes = new JSONArray();
        new ArrayList<TrackNode>(track.getNodes());
        // Each RouteTime adds one object with nodeId, arriveTime and arriveDis; getRouteNode must
        // be non-null for every entry.
        for (RouteTime rt : track.getTimes()) {
            JSONObject object = new JSONObject();
            object.put("nodeId", rt.getRouteNode().getId());
            object.put("arriveTime", rt.getArriveTime());
            object.put("arriveDis", rt.getArriveDis());
            this.nodeTimes.add(object);
        }
    }

    /**
     * Produces the upload JSON rather than a debug string. Times are divided by 1000 with integer
     * division, so 1700000999 becomes 1700000. nodes is written as a nested array, but nodeTimes
     * is first turned into a JSON string, so the nodeTime key holds text containing an array
     * rather than an array.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("distance", distance);
        json.put("endTime", endTime / 1000);
        json.put("startTime", startTime / 1000);
        json.put("name", name);
        json.put("nodes", nodes);
        json.put("unit_code", unit_code);
        json.put("userId", userId);
        if (!TextUtils.isEmpty(taskId)) {
            json.put("taskId", taskId);
        }
        json.put("type", type);
        json.put("deptId", deptId);
        if (nodeTimes != null) {
            json.put("nodeTime", nodeTimes.toJSONString());
        }
        return json.toString();
    }

}
