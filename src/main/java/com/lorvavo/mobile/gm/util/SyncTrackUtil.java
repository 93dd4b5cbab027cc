/*
 * Stored patrol tracks are posted to the track save API, pending local sign-in tasks are pushed,
 * and a combined JSON-plus-files payload is built for a track with its nodes, events and route
 * times. Each instance reads and saves through a TrackService or a TraceLocateService, chosen by
 * the constructor. The listener and the upload callback use trackService when it is set, while
 * upLoadFile lists tracks from traceLocateService when that is set. setJsonAndFile resets the
 * shared files collection that dealEvent appends to, so it has to run before dealEvents or
 * dealEvent. A server code of 0 or 3 counts as accepted and marks the track synced.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LocalSignInTask;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.Track2;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.UploadListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.tool.TraceLocateService;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTrackUtil {

    /**
     * Application context, so the instance and its Handler do not keep an Activity reachable.
     */
    private final Context context;
    private Handler handler;
    private UploadListener listener;
    private TrackService trackService;
    private TraceLocateService traceLocateService;
    /**
     * Set only by the three-argument constructor or by the listener; uploadTrack sends it.
     */
    private Track track;
    /**
     * Attachment files for the latest setJsonAndFile call, replaced on each call and appended to
     * by the node loop and dealEvent.
     */
    private Collection<File> files;
    /**
     * Created lazily in setJsonAndFile just before dealTimes, which relies on it being non-null.
     */
    private RouteService routeService;
    private EventService eventService;

    public SyncTrackUtil(Context context, TrackService trackService) {
        this.context = context.getApplicationContext();
        this.trackService = trackService;
        init();
    }
    /**
     * trackService stays null with this constructor, so the listener and the upload callback go
     * through traceLocateService.
     */
    public SyncTrackUtil(Context context, TraceLocateService traceLocateService,Track track) {
        this.context = context.getApplicationContext();
        this.track = track;
        this.traceLocateService = traceLocateService;
        init();
    }
    public SyncTrackUtil(Context context) {
        this.context = context.getApplicationContext();
        // The field has no initializer, so this always builds a TrackService.
        if (trackService == null) {
            trackService = new TrackService(context);
        }
        init();
    }

    public void init() {
        if (eventService == null) {
            eventService = new EventService(context);
        }
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(context, "轨迹" + msg.obj.toString() +
                                "上报成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // Expects a JSON object carrying trackId and marks the matching track as synced.
        listener = new UploadListener() {
            @Override
            public void processFinish(JSONObject jo) {
                try {
                    // With trackService the track is re-read by id each time. Otherwise a track
                    // already held is marked as is, and a lookup happens only when none is held.
                    if(trackService!=null) {
                        track = trackService.findById(jo.get("trackId").toString());
                        track.setIsSync(1);
                        trackService.save(track);
                    }else{
                        if(track==null) {
                            track = traceLocateService.findById(jo.get("trackId").toString());
                        }
                        track.setIsSync(1);
                        traceLocateService.save(track);
                    }
                    // The toast is sent as message 1 so that it is shown on the main thread.
                    Message m = handler.obtainMessage();
                    m.what=1;
                    m.obj = track.getName();
                    handler.sendMessage(m);
                } catch (Exception e) {
                    LogService.log(e);
                }
            }

            @Override
            public void failure(Throwable e) {
                LogService.log(e);
            }

            @Override
            public void processChange(long uploadSize, long totalSize) {
            }
        };
    }

    /**
     * With the other constructors track is null, so the null access inside uploadObject is caught
     * and logged and nothing is sent.
     */
    public void uploadTrack() {
        uploadObject("/api/protal/track/saveTrack",track);
    }

    public void upLoadFile() {
        List<Track> tracks = traceLocateService==null?trackService.findNotSync():traceLocateService.findNotSync();
        // Each request is asynchronous, so updateSignInTask starts without waiting for any track
        // reply.
        for (Track engine : tracks) {
            uploadObject("/api/protal/track/saveTrack",engine);
        }
        //同步任务
        updateSignInTask();
    }

    private void updateSignInTask() {
        // A new helper is opened on each call, and only rows still flagged isSync 0 are sent.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        final Dao<LocalSignInTask, Integer> dao;
        try {
            dao = dbHelper.getDao(LocalSignInTask.class);
            List<LocalSignInTask> localSignInTasks = dao.queryBuilder().where().eq("isSync",0).query();

            if(localSignInTasks!=null){
                for (final LocalSignInTask task: localSignInTasks){

                    final AsyncWebClient client = AsyncWebClient.getInstance();
                    Map<String, String> params = new HashMap<>();
                    JSONObject jsonObject = new JSONObject();
                    // One request per task, with uid, sign_time and task_id packed into jsonStr.
                    jsonObject.put("uid",task.getuId());
                    jsonObject.put("sign_time",task.getSignInTime());
                    jsonObject.put("task_id",task.getTaskId());
                    params.put("jsonStr",jsonObject.toString());

                    client.post("/api/signin/signState", params, new VolleyCallBack() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                task.setIsSync(1);
                                dao.update(task);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void uploadObject(String api, Track sTrack) {
        try {
            // A track with null or no nodes is skipped without a request and stays unsynced, so it
            // is listed again on every pass.
            if (sTrack.getNodes() == null || sTrack.getNodes().size() < 1)
                return;
            final Track2 track2 = new Track2(sTrack);
            final AsyncWebClient client = AsyncWebClient.getInstance();
            List<Param> params = new ArrayList<>();
            params.add(new Param("jsonStr",track2.toString()));
            client.stringRequest(api, params, new StringReqCallback() {
                @Override
                public void onSuccess(String s) {
                    com.alibaba.fastjson.JSONObject result= (com.alibaba.fastjson.JSONObject)JSON.parse(s);
                    //更新数据库
                    int code = result.getIntValue("code");
                    if(code==0||code==3){
                        // Mirrors the listener: trackService is used when set, else
                        // traceLocateService.
                        if(trackService!=null) {
                            sTrack.setIsSync(1);
                            trackService.save(sTrack);
                            // The toast comes after the save, and any exception from it is
                            // swallowed so the reply is still logged.
                            try {
                                SToast.show(RouteApp.context, "上传成功");
                            } catch (Exception e) {
                            }
                        }else{
                            if(sTrack!=null) {
                                sTrack.setIsSync(1);
                                traceLocateService.save(sTrack);
                            }
                        }
                    }else{
                        SToast.show(RouteApp.context,result.getString("msg"));
                    }
                    ABLogUtil.i(s);
                }

                @Override
                public void onError(Throwable throwable) {
                    SToast.show(RouteApp.context, "上传失败");
                    LogService.log("error----" + throwable);
                    ABLogUtil.i("error");
                }
            });

        }catch (Exception e){
            LogService.log(e);
        }
    }

    /**
     * Returns a two-item list of the track JSONObject and a File[] of attachments. Nodes come from
     * ts when it is non-null, else from traceLocateService, whatever the trackService field holds.
     */
    public List<Object> setJsonAndFile(TrackService ts,Track sTrack,List<Event> events) {

        List<Object> rs = new ArrayList<>();
        JSONArray nodess = new JSONArray();
        // Reset on each call; dealEvent appends event attachments to this same collection.
        files = new ArrayList<>();
        try {
            List<TrackNode> nodes = ts==null?traceLocateService.findNodes(sTrack.getId()): ts.findNodes(sTrack.getId());
            // rn is reset for each node, so each node's routeNode carries only its own route node
            // ids.
            String rn="";
            for (TrackNode node : nodes) {
                rn = "";
                if (node.getRouteNode() != null) {
                    for (RouteNode r : node.getRouteNode()) {
                        if (StringUtils.isNotBlank(rn))
                            rn += "," + r.getId().toString();
                        else
                            rn = r.getId().toString();
                    }
                }
                // Keeps only non-blank paths whose file exists. For example, "/a/1.jpg,/a/2.jpg"
                // with only 1.jpg on disk adds that one File and leaves img as "1.jpg".
                if (StringUtils.isNotBlank(node.getImg())) {//设置现场照片
                    String[] img = node.getImg().split(",");
                    String filename = "";
                    for (String m : img) {
                        if (StringUtils.isNotBlank(m) && new File(m).exists()) {
                            files.add(new File(m));
                            if (StringUtils.isNotBlank(filename))
                                filename += "," + FilenameUtils.getName(m);
                            else
                                filename = FilenameUtils.getName(m);
                        }
                    }
                    // The node is changed in place; if none of its files exist the field becomes
                    // an empty string.
                    node.setImg(filename);
                }
                if (StringUtils.isNotBlank(node.getVoice())) {//设置录音
                    String[] img = node.getVoice().split(",");
                    String filename = "";
                    for (String m : img) {
                        if (StringUtils.isNotBlank(m) && new File(m).exists()) {
                            files.add(new File(m));
                            if (StringUtils.isNotBlank(filename))
                                filename += "," + FilenameUtils.getName(m);
                            else
                                filename = FilenameUtils.getName(m);
                        }
                    }
                    node.setVoice(filename);
                }
                if (StringUtils.isNotBlank(node.getMedia())) {//设置视频
                    String[] img = node.getMedia().split(",");
                    String filename = "";
                    for (String m : img) {
                        if (StringUtils.isNotBlank(m) && new File(m).exists()) {
                            files.add(new File(m));
                            if (StringUtils.isNotBlank(filename))
                                filename += "," + FilenameUtils.getName(m);
                            else
                                filename = FilenameUtils.getName(m);
                        }
                    }
                    node.setMedia(filename);
                }
                JSONObject o = (node.toJson());
                // routeNode is added only when the node has at least one route node, for example
                // ids 5 and 9 give "5,9".
                if (StringUtils.isNotBlank(rn))
                    o.put("routeNode", rn);
                nodess.put(o);
            }
            JSONObject o = sTrack.toJson();
            // dealEvents runs before the files array is taken below, so event attachments are
            // included in it.
            JSONArray events2= dealEvents(events);
            o.put("nodes", nodess);
            // The events key is left out when the list is null or empty.
            if (events2.length() > 0)
                o.put("events", events2);//巡查有关的隐患上报

            if(sTrack.getTask()!=null){
                o.put("task", sTrack.getTask().getId());
                if (routeService == null) {
                    routeService = new RouteService(context);
                }
                List<RouteTime> times = routeService.getTimes(sTrack.getId());

                // dealTimes returns null on failure, and org.json put with a null value removes
                // the key, so "times" is then absent.
                o.put("times", dealTimes(times));
            }
                // Both adds come after every put, so a JSONException returns an empty list.
                rs.add(o);
            // A zero-length array lets toArray allocate a File[] of the right size.
            File[] objects = new File[0];
            rs.add(files.toArray(objects));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * A null list gives an empty array. Each dealEvent appends to files, which must already be
     * non-null, as setJsonAndFile makes it.
     */
    public JSONArray dealEvents(List<Event> events){
        JSONArray eventsJSONArray=new JSONArray();
        if(events!=null) {
            for (Event event : events) {
                JSONObject o = dealEvent(event);
                eventsJSONArray.put(o);
            }
        }
        return eventsJSONArray;
    }
    public JSONArray dealTimes(List<RouteTime> T){
        try {
        RouteTime routeTime = null;
        JSONArray timesJSONArray=new JSONArray();
        if(T!=null) {

            for (Object o : T) {
                routeTime = (RouteTime) o;

                // A time with userId 0 or a blank user name gets the logged-in user's id and real
                // name and is saved before it is serialized. A null userId throws here, and the
                // whole method returns null.
                if(routeTime.getUserId().intValue()==0||StringUtils.isBlank(routeTime.getUserName())) {
                    routeTime.setUserId(AppContext.getLoginUser().getId());
                    routeTime.setUserName(AppContext.getLoginUser().getRealName());
                    routeService.saveRouteTime(routeTime);

                }
                JSONObject object = routeTime.toJson();
                // Each entry also carries the id of its route node as nodeId.
                object.put("nodeId",routeTime.getRouteNode().getId());
                timesJSONArray.put(object);
            }
        }
        return timesJSONArray;
        } catch (Exception e) {
            // Any exception discards the whole array, not just the failing entry.
            return null;
        }
    }
    public JSONObject dealEvent(Event event){

        //文件文件夹重新生成新文件名
        String img = "", voice = "", media = "";
        // img needs only to be non-null while voice and media must be non-blank, and every listed
        // path is added to files without checking that it exists.
        if (event.getImg() != null) {
            img = event.getImg();
            String filename = "";
            for (String m : event.getImg().split(",")) {
                files.add(new File(m));
                if (StringUtils.isNotBlank(filename))
                    filename += "," + FilenameUtils.getName(m);
                else
                    filename = FilenameUtils.getName(m);
            }
            // For example, "/x/a.jpg,/x/b.jpg" becomes "a.jpg,b.jpg" for the JSON only.
            event.setImg(filename);
        }
        if (StringUtils.isNotBlank(event.getVoice())) {
            voice = event.getVoice();
            String filename = "";
            for (String m : event.getVoice().split(",")) {
                files.add(new File(m));
                if (StringUtils.isNotBlank(filename))
                    filename += "," + FilenameUtils.getName(m);
                else
                    filename = FilenameUtils.getName(m);
            }
            event.setVoice(filename);
        }
        if (StringUtils.isNotBlank(event.getMedia())) {
            media = event.getMedia();
            String filename = "";
            for (String m : event.getMedia().split(",")) {

                files.add(new File(m));
                if (StringUtils.isNotBlank(filename))
                    filename += "," + FilenameUtils.getName(m);
                else
                    filename = FilenameUtils.getName(m);
            }
            event.setMedia(filename);
        }
        // The filled-in user id and login name stay on the event after return, unlike the
        // attachment fields.
        if (StringUtils.isBlank(event.getUser())) {
            LoginUser currentUser = AppContext.getLoginUser();
            event.setUserId(currentUser.getId());
            event.setUser(currentUser.getLoginName());
        }
        JSONObject o = event.toJson();
        // Restores the full paths so the event keeps its local files once the JSON has been built.
        event.setImg(img);
        event.setVoice(voice);
        event.setMedia(media);
        return o;
    }

}
