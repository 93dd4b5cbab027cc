/*
 * Stores track points on a background thread and detects arrival at route nodes along the way.
 * Callers queue TrackNodes with addNode, which stamps their creation time. start launches a thread
 * running saveNode, which polls the queue every 200 ms until stop changes the signal. When a task
 * is set, each fresh node is compared with every route node of the task's route. Each newly
 * reached route node gets a RouteTime, the point is marked as a milepost, and the reached names
 * and ids are broadcast through MsgTransfer. The node and the current track are then saved.
 * setTask and addTrack should run before start so the worker sees the task, service, context and
 * track.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.bus.MsgTransfer;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.tool.TraceLocateService;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.UUIDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;

public class NodeStoreHandler {
    /**
     * Age limit in milliseconds. A queued node older than this when the loop reaches it is not
     * saved.
     */
    private static final Integer MAX_WAITTIME = 10000;
    private Context context;
    private TrackNode lastNode;
    private Thread t;
    /**
     * Written by start and stop and read by the worker thread. The loop runs only while it equals
     * Constants.SIGNAL_RUN.
     */
    private Integer signal;
    private ConcurrentLinkedQueue<TrackNode> queue;
    private TraceLocateService traceLocateService;
    private MsgTransfer transfer;
    private Task task;
    private RouteService routeService;
    private Track track;
    /**
     * Ids of route nodes already reached. Created lazily and never cleared, so each route node
     * produces at most one RouteTime for this handler.
     */
    private Map<Integer, String> map;

    public NodeStoreHandler(TraceLocateService traceLocateService, MsgTransfer transfer) {
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<TrackNode>();
        }
        this.traceLocateService = traceLocateService;
        this.transfer = transfer;

    }

    public void setTask(Task task, RouteService routeService, Context context) {
        this.task = task;
        this.routeService = routeService;
        this.context = context;
    }

    public void start() {
        this.signal = Constants.SIGNAL_RUN;
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                saveNode();
            }
        });
        t.start();
    }

    /**
     * saveNode compares this creation time with MAX_WAITTIME, so a node's age counts from queuing
     * and any earlier value is overwritten.
     */
    public void addNode(TrackNode node) {
        node.setCreateTime(Calendar.getInstance().getTimeInMillis());
        queue.add(node);
    }

    public void addTrack(Track track) {
        this.track = track;
    }

    public void saveNode() {
        LogUtils.i("saveNode()");
        // Polls one node, then keeps draining the queue in the inner loop while nodes are fresh.
        // The first stale node ends the inner loop and is dropped; nodes behind it wait for the
        // next pass.
        while (signal == Constants.SIGNAL_RUN) {
            if (queue.size() > 0) {
                TrackNode node = queue.poll();
                LogUtils.e("queue.poll()" + node.toString());
                LogUtils.i("saveNode()----node != null----" + (node != null));
                LogUtils.i("saveNode()----(Calendar.getInstance().getTimeInMillis() - node.getCreateTime()) < MAX_WAITTIME----" + Calendar.getInstance().getTimeInMillis() + " - " + node.getCreateTime() + " < " + MAX_WAITTIME + " " + ((Calendar.getInstance().getTimeInMillis() - node.getCreateTime()) < MAX_WAITTIME));
                // For example, a node queued 12 000 ms ago fails the 10 000 ms test and is
                // discarded without reaching traceLocateService.
                while (node != null && (Calendar.getInstance().getTimeInMillis() - node.getCreateTime()) < MAX_WAITTIME) {
                    if (task != null) {
                        if (map == null) {
                            map = new HashMap<Integer, String>();
                        }
                        LogUtils.i("saveNode()----task.getRoute().getRouteNodes().size()----" + task.getRoute().getRouteNodes().size());
                        // Route nodes are reloaded from routeService for every queued point rather
                        // than taken from the task object.
                        List<RouteNode> nodes = routeService.getNodes(task.getRoute().getId());
                        List<RouteNode> arri_nodes = new ArrayList<RouteNode>();
                        List<Integer> milepost = new ArrayList<Integer>();
                        LogUtils.i("saveNode()----nodes----" + nodes.size());
                        LogUtils.i("saveNode()----nodes----" + nodes.size());
                        String index = "";
                        for (RouteNode rt : nodes) {
                            Double dis = GeoUtils.distance(rt.getLng(), rt.getLat(), node.getLng(), node.getLat());
                            LogUtils.i("saveNode()----dis" + dis);
                            // A route node counts as reached when it is within its trigger range
                            // plus 50 (GeoUtils.distance units) and is not already in map. For
                            // example, with a trigger range of 30, a distance of 75 matches and 85
                            // does not.
                            if (dis <= (rt.getTrigger_range() + 50) && !map.containsKey(rt.getId())) {
                                RouteTime time = new RouteTime();
                                // A stored user_login value of 0 credits the logged-in user. Any
                                // other value records user id 0 and an empty name.
                                Integer user_status = AppPrefs.getSharedInt(context, "user_login", 0);
                                if (user_status == 0) {
                                    LoginUser ru = AppContext.getLoginUser();
                                    time.setUserId(ru.getId());
                                    time.setUserName(ru.getRealName());
                                } else {
                                    time.setUserId(0);
                                    time.setUserName("");
                                }
                                time.setId(UUIDUtil.getUUID());
                                time.setArriveTime(Calendar.getInstance().getTimeInMillis());
                                time.setRouteNode(rt);
                                time.setArriveDis(dis);
                                time.setTrack(track);
                                routeService.saveRouteTime(time);
                                // Builds a comma-separated list of reached names. For example,
                                // nodes A and B reached by the same point give "A,B", and milepost
                                // holds both ids.
                                if (StringUtils.isBlank(index)) {
                                    index = rt.getName();
                                } else {
                                    index += "," + rt.getName();
                                }
                                milepost.add(rt.getId());
                                arri_nodes.add(rt);
                                map.put(rt.getId(), "true");
                                LogUtils.i("saveNode()----routeTime----" + time.toString());
                            }
                        }
                        // Broadcasts only when this point reached at least one new route node. The
                        // ids are sent as a Serializable ArrayList.
                        if (arri_nodes.size() > 0) {
                            node.setIsMilepost(1);
                            node.setRouteNode(arri_nodes);
                            Intent it = new Intent();
                            it.setAction("com.lorvavo.mobile.gmcq.broadast.routenode");
                            it.putExtra("track_route_name", index);
                            it.putExtra("track_route_ids", (Serializable) milepost);
                            transfer.transfer(it);
                        }
                    }
                    LogUtils.i("saveNode");
                    // Every fresh point saves the node and the track, whether or not a task is
                    // set. lastNode holds the most recently saved node.
                    traceLocateService.saveNode(node);
                    traceLocateService.save(track);
                    lastNode = node;
                    node = queue.poll();
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean merage(TrackNode node) {
        boolean flag = false;
        if (this.lastNode != null && this.lastNode.getType() == 0) {
            MapPoint p1 = this.lastNode.getPosition();
            MapPoint p2 = node.getPosition();
            double dis = GeoUtils.calDistanceAngle(p1.lng.doubleValue(), p1.lat.doubleValue(), p2.lng.doubleValue(), p2.lat.doubleValue()).getAngle();
            if (Math.abs(dis) < 2) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Requires that start has already run, since t is set there. The caller's thread waits 300 ms
     * after setting the signal, then interrupts the worker to cut short its remaining sleep. If
     * the caller is interrupted during that wait, the worker is not interrupted.
     */
    public void stop() {
        this.signal = Constants.SIGNAL_STOP;
        try {
            Thread.sleep(300);
            t.interrupt();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
