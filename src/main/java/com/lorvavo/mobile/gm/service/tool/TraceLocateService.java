/*
 * Records a patrol track from location fixes and captured media, and stores the Track and its
 * TrackNode rows through ORMLite. A session starts with recordTrack for a new track or resume for
 * a stored one: either restarts the node store handler and the one-second notification timer, sets
 * recording, and writes 1 to the "track_status" preference. handle filters each fix and passes
 * accepted ones to addNodes, which adds to the running distance, numbers the node, and refreshes
 * the shared TrackInfo returned to the caller. endRecord ends the session by deleting the track or
 * saving it with name, end time and distance, and clearTrack then resets the per-session state.
 */
package com.lorvavo.mobile.gm.service.tool;

import android.content.Context;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.bus.MsgTransfer;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.geo.LocationInfo;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.NodeStoreHandler;
import com.lorvavo.mobile.gm.service.NoticeSupport;
import com.lorvavo.mobile.gm.service.OrmCrudService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.GeoUtils;
import com.lorvavo.mobile.gm.util.SyncTrackUtil;
import com.lorvavo.mobile.gm.util.SysUtils;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.vo.TrackResult;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TraceLocateService extends OrmCrudService<Track>
{
    /**
     * Media captured within this distance of the last media node, as GeoUtils.distance measures
     * it, is attached to that node instead of creating a new one.
     */
    private static final Integer MIN_SKIPDISTANCE = 2;
    /**
     * Recent nodes of the session only: addNodes empties the list once it holds more than 200, so
     * the size checks in handle see this window, not the whole track.
     */
    private List<TrackNode>      nodes;
    private Track                track;
    private Task                 task;

    private Long                 startTime;
    private MapPoint             lastPt;
    private MapPoint             currentPt;
    private MapPoint             firstPt;
    /**
     * Running distance; the timer shows it as metres, and it is stored on the track divided by
     * 1000.
     */
    private Double               totalDis                   = 0.0d;

    /**
     * Sequence number for the next node; resume continues after the stored nodes.
     */
    private Integer              sequence                   = 1;

    private NoticeSupport        notice;
    /**
     * Latest node created with media; saveMedia attaches nearby captures to it.
     */
    private TrackNode            lastImg;
    private String               photoPath;

    private RouteService         routeService;
    private NodeStoreHandler     nodeStoreHandler;

    protected static Dao<Event, String>     eventDao;
    protected static Dao<TrackNode, String> nodeDao;

    private boolean              recording;
    /**
     * Comma-joined paths of every media file captured in this session, deleted by endRecord when
     * the track is discarded.
     */
    private String               paths;
    private TimerTick            timer;
    private MsgTransfer          transfer;
    private static DecimalFormat df                         = new DecimalFormat("#.##");
    /**
     * One instance reused for the whole service: addNodes overwrites its fields and handle returns
     * the same object each time.
     */
    private TrackInfo            info;

    /**
     * nodeDao is static, so each construction reassigns the shared DAO; on SQLException it keeps
     * its previous value.
     */
    public TraceLocateService(Context context, NoticeSupport notice, MsgTransfer transfer)
    {
        super(context);
        ABLogUtil.i("TraceLocateService");
        try
        {
            nodeDao = dbHelper.getDao(TrackNode.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        this.transfer = transfer;

        this.notice = notice;
        this.routeService = new RouteService(context);
        info=new TrackInfo();
    }

    /**
     * Stopping the old TimerTick first means only the newest one posts notifications.
     */
    private synchronized void startTimer()
    {
        stopTimer();
        timer = new TimerTick();
        timer.start();
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            timer.stop();
        }
    }

    /**
     * Replaces any running handler with a fresh one bound to this service; if stop throws, the
     * field stays set and the old handler is kept instead.
     */
    private void startNodeHandler()
    {
        if (nodeStoreHandler != null)
        {
            try
            {
                nodeStoreHandler.stop();
                nodeStoreHandler = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (nodeStoreHandler == null)
        {
            nodeStoreHandler = new NodeStoreHandler(this, transfer);
            nodeStoreHandler.start();
        }
    }

    /**
     * Example: a stored track with 5 nodes and distance 1.2 gives totalDis 1200 and sequence 6,
     * and first and last points come from the nodes ordered by sequence.
     */
    public void resume(Track track, NoticeSupport notice)
    {
        LogService.log("resume");
        startNodeHandler();
        startTimer();
        this.notice = notice;
        recording = true;
        this.track = track;
        startTime = track.getStartTime();
        this.nodes = this.findNodes(track.getId());
        // With no stored nodes, firstPt and lastPt keep whatever values they already had.
        if (this.nodes.size() > 0)
        {
            firstPt = new MapPoint(this.nodes.get(0).getLng(),
                    this.nodes.get(0).getLat());
            lastPt = new MapPoint(
                    this.nodes.get(this.nodes.size() - 1).getLng(),
                    this.nodes.get(this.nodes.size() - 1).getLat());
        }
        totalDis = track.getDistance() * 1000;
        sequence = this.nodes.size() + 1;
        this.findAttachNode(track.getId());
        AppPrefs.putSharedInt(context, "track_status", 1);
    }

    public void recordTrack(MapPoint point, int type, Task task,
            NoticeSupport notice)
    {
        startNodeHandler();
        this.notice = notice;
        recording = true;
        startTimer();
        this.task = task;
        // Must be set before setTrack, which stamps it as start time, end time and in the name.
        this.startTime = Calendar.getInstance().getTimeInMillis();
        this.firstPt = new MapPoint(point);
        AppPrefs.putSharedInt(context, "track_status", 1);
        setTrack(type);
        // The start point becomes node 1 with type 0, so it goes to nodeStoreHandler.
        addNodes(null, firstPt, null, 0);
    }

    /**
     * Creates and saves a new Track for the current startTime and task, and writes its id to the
     * "tracking" preference.
     */
    public void setTrack(int type)
    {
        this.track = new Track();
        this.track.setType(type);
        this.track.setStartTime(startTime);
        this.track.setEndTime(startTime);
        this.track.setName("巡护" + TimeUtil.transTime1(startTime));
        if (task != null)
        {
            this.track.setTask(task);
        }
        save(track);
        // Read back as stored, so the upload finds its nodes and arrival times through it.
        this.track = findById(track.getId());
        AppPrefs.putSharedString(context, "tracking", track.getId());
    }

    /**
     * Requires a current track; later addNodes calls pass this task to nodeStoreHandler.
     */
    public void addTask(Task task)
    {
        this.task = task;
        this.track.setTask(task);
    }

    /**
     * Write errors surface as unchecked DbException, unlike the query methods, which log them and
     * return an empty result.
     */
    public void saveNode(TrackNode node)
    {
        try
        {
            nodeDao.createOrUpdate(node);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw new DbException(e);
        }
    }
    /**
     * Latest-started track that saveRecord never marked as normally saved; null when there is none
     * or the query fails.
     */
    public Track findRecordingTrack()
    {
            List<Track> tracks=new ArrayList<Track>();
            try
            {
                tracks = dao.queryBuilder().orderBy("startTime", false)
                        .where().eq("normalSave", false).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            if (tracks.size() > 0)
            {
                return tracks.get(0);
            }
            return null;
    }

    /**
     * All tracks, newest end time first; query errors become DbException.
     */
    public List<Track> loadAll()
    {
            try
            {
                return dao.queryBuilder().orderBy("endTime", false).query();
            }
            catch (SQLException e)
            {
                throw new DbException(e);
            }
    }

    /**
     * Normally saved tracks with isSync 0; an empty list on query error.
     */
    public List<Track> findNotSync()
    {
            List<Track> tracks=new ArrayList<Track>();
            try
            {
                tracks = dao.queryBuilder().where().eq("isSync", 0).and()
                        .eq("normalSave", true).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            return tracks;
    }

    /**
     * Returns null for a fix it rejects: a provider other than "gps" (a null provider passes), a
     * near-zero speed once the window holds two nodes, no active recording, the same coordinates
     * as the last node, or a step shorter than the "route_trackdistance" preference.
     */
    public TrackInfo handle(LocationInfo info)
    {
        if (info.getProvider() != null && !info.getProvider().equals("gps"))
        {
            return null;
        }
        if (nodes != null && nodes.size() > 1 && info.getSpeed() < 0.01)
        { // standing still: ignore the fix
            return null;
        }
        if (recording && track != null)
        {
            MapPoint point = info.getPoint();
            // The first two nodes of the window, including right after the 200-node clear, are
            // taken without the duplicate and distance checks.
            if (nodes != null && nodes.size() > 1)
            {
                MapPoint lastPoint = nodes.get(nodes.size() - 1).getPosition();
                if (lastPoint.lng == point.lng && lastPoint.lat == point.lat)
                {
                    return null;
                }
                if (GeoUtils.distance(lastPoint, point) < AppPrefs
                        .getSharedInt(context, "route_trackdistance", Constants.CONFIG_TRACK_DISTANCE_DEFAULT))
                {
                    return null;
                }
                addNodes(info, info.getPoint(), null, 0);
            }
            else
            {
                addNodes(info, info.getPoint(), null, 0);
            }
            return this.info;
        }
        return null;
    }

    /**
     * Every type goes to saveMedia with the same arguments; saveMedia picks by type which list on
     * the node gets the path.
     */
    public TrackResult trackPhoto(MapPoint point, String photo, int type)
    {
        this.photoPath = photo;
        paths = StringUtils.isNotBlank(paths) ? (paths + "," + photo) : photo;
        if (type == 1)
        {
            return saveMedia(point, photo, type, lastImg);
        }else if(type==3)
        {
            return saveMedia(point, photo, type, lastImg);
        }else
        {
            return saveMedia(point, photo, type, lastImg);
        }
    }

    /**
     * Example: with lastImg 1.5 away the path is added to that node and saved, giving
     * TrackResult(false); at 3 away, or with no lastImg, a new media node is made, giving
     * TrackResult(true).
     */
    private TrackResult saveMedia(MapPoint point, String path, int type,
            TrackNode last)
    {
        if (last != null)
        {
            if (GeoUtils.distance(point, new MapPoint(last.getLng(),
                    last.getLat())) <= MIN_SKIPDISTANCE)
            {
                // Type 3 adds media, type 2 voice, and any other type an image.
                if (type == 3)
                {
                    last.addMedia(path);
                }
                else if (type == 2)
                {
                    last.addVoice(path);
                }
                else
                {
                    last.addImg(path);
                }
                try
                {
                    nodeDao.createOrUpdate(last);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                return new TrackResult(false, path);
            }
            else
            {
                addNodes(null, point, path, type);
                return new TrackResult(true, path);
            }
        }
        else
        {
            addNodes(null, point, path, type);
            return new TrackResult(true, path);
        }
    }

    /**
     * Discards the track, deleting its media files and returning false, when the name is null or
     * "shortTrack" or no point was ever recorded; otherwise saves it and returns true. Any
     * exception is logged and returns false, and the finally block resets state and releases the
     * route service on every path.
     */
    public boolean endRecord(String name, LocationInfo ll)
    {
        recording = false;
        stopTimer();
        try
        {
            if (name == null || lastPt == null)
            {
                if (StringUtils.isNotBlank(paths))
                {
                    ImgStoreService.delImg(paths);
                }
                remove(track);
                return false;
            }
            else if (name.equals("shortTrack"))
            {
                if (StringUtils.isNotBlank(paths))
                {
                    ImgStoreService.delImg(paths);
                }
                remove(track);
                return false;
            }
            else if (ll != null && "gps".equals(ll.getProvider()))
            {
                // saveRecord moves lastPt to this same point before its closing addNodes, so that
                // node adds a zero-length leg and this last leg is counted only once, here.
                totalDis = totalDis + GeoUtils.distance(lastPt, ll.getPoint());
                saveRecord(ll.getPoint(), name);
            }
            else
            {
                saveRecord(null, name);
            }
        }
        catch (Exception e)
        {
            LogService.log(e);
            return false;
        }
        finally
        {
            clearTrack();
            routeService.release();
        }
        return true;
    }

    public boolean isRecording()
    {
        return recording;
    }

    /**
     * Marks the track normally saved, so findRecordingTrack skips it and findNotSync can return
     * it, then adds a closing node at lastPt, which must not be null when point is null. The
     * upload starts only when connected and "user_login" is 0; it defaults to 1.
     */
    public void saveRecord(MapPoint point, String name)
    {
        track.setNormalSave(true);
        if (point != null)
        {
            lastPt = point;
        }
        addNodes(null, new MapPoint(lastPt), null, 0);
        track.setName(name);
        if (AppContext.getLoginUser() != null)
        {
            track.setUserId(String.valueOf(AppContext.getLoginUser().getId()));
        }
        track.setEndTime(Calendar.getInstance().getTimeInMillis());
        track.setDistance(totalDis / 1000);
        save(track);
        if (SysUtils.isConntected(context)
                && AppPrefs.getSharedInt(context, "user_login", 1) == 0)
        {
            SyncTrackUtil util = new SyncTrackUtil(context, this, track);
            upLoadFile(util);
        }

    }

    /**
     * Runs the upload on a background thread so saveRecord returns at once.
     */
    private void upLoadFile(final SyncTrackUtil util)
    {
        asyncExecute(new AsyncExecutor()
        {
            public void execute()
            {
                util.uploadTrack();
            }
        });
    }

    /**
     * Each call starts a new thread; an exception from execute ends only that thread.
     */
    public void asyncExecute(final AsyncExecutor exec)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                exec.execute();
            }
        }).start();
    }

    /**
     * ll is null for start, media and closing nodes, so info then carries no fix. The leg from
     * lastPt is added to totalDis, and the first node of a session adds nothing.
     */
    private void addNodes(LocationInfo ll, MapPoint point, String path,
            int type)
    {
        if (nodes == null)
        {
            nodes = new ArrayList<TrackNode>();
        }
        // Uses nodeStoreHandler, so a session must have been started first.
        if (task != null)
        {
            nodeStoreHandler.setTask(task, routeService, context);
        }
        currentPt = new MapPoint(point);
        if (lastPt == null)
        {
            // lastPt shares the caller's point object, while currentPt is a copy.
            lastPt = point;
        }
        else
        {
            totalDis = totalDis + GeoUtils.distance(lastPt, point);
            lastPt = point;
        }

        TrackNode node = new TrackNode(point, sequence);
        node.setTrack(track);
        sequence++;
        // Media nodes are written at once and become lastImg; a failed write is ignored.
        if (path != null && type != 0)
        {
            switch (type)
            {
            case 1:
                node.addImg(path);
                node.setType(1);
                lastImg = node;
                break;
            case 2:
                node.addVoice(path);
                node.setType(2);
                lastImg = node;
                break;
            case 3:
                node.addMedia(path);
                node.setType(3);
                lastImg = node;
                break;
            }
            try
            {
                nodeDao.createOrUpdate(node);
            }
            catch (SQLException e)
            {
            }
        }
        nodes.add(node);
        track.setDistance(totalDis / 1000);
        track.setEndTime(Calendar.getInstance().getTimeInMillis());
        // Only plain location nodes go to nodeStoreHandler; media nodes were already written
        // above.
        if (type == 0)
        {
            nodeStoreHandler.addTrack(track);
            nodeStoreHandler.addNode(node);
        }
        // When the 201st node is added the window empties, and the next two fixes in handle skip
        // the speed and distance filters.
        if (nodes.size() > 200)
        {
            nodes.clear();
        }
        this.info.setLl(ll);
        this.info.setFirstPt(firstPt);
        this.info.setCurrentPt(currentPt);
        this.info.setTotalDis(totalDis);
    }

    /**
     * Leaves track, task, firstPt and the recording flag as they are; endRecord stops the timer
     * and clears recording itself.
     */
    public void clearTrack()
    {
        if (nodeStoreHandler != null)
        {
            nodeStoreHandler.stop();
            nodeStoreHandler = null;
        }
        this.sequence = 1;
        this.totalDis = 0.0d;
        this.lastPt = null;
        this.lastImg = null;
        this.paths = null;
        if (nodes != null && nodes.size() > 0)
        {
            nodes.clear();
        }
        AppPrefs.putSharedInt(context, "track_status", 0);
    }

    /**
     * Highest-sequence node of the track with type above 0, which is the latest media node; null
     * if none or on query error.
     */
    public TrackNode findAttachNode(String tid)
    {
            List<TrackNode> listnode=new ArrayList<TrackNode>();
            try
            {
                Where<TrackNode, String> where = nodeDao.queryBuilder()
                        .limit(1L).orderBy("sequence", false).where();
                // Combines the two clauses into "track_id = tid AND type > 0".
                listnode = where.and(where.eq("track_id", tid),
                        where.gt("type", 0)).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            if (listnode.size() > 0)
            {
                return listnode.get(0);
            }
            return null;
    }

    /**
     * Nodes of a track in ascending sequence; an empty list on query error.
     */
    public List<TrackNode> findNodes(String id)
    {
            List<TrackNode> list = new ArrayList<TrackNode>();
            try
            {
                list = nodeDao.queryBuilder().orderBy("sequence", true)
                        .where().eq("track_id", id).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            return list;
    }

    /**
     * Returns null rather than an empty list when the track has no events or the query fails.
     */
    public List<Event> findEvent(String tid)
    {
            List<Event> list=new ArrayList<Event>();
            try
            {
                list = eventDao.queryBuilder().orderBy("sequence", true)
                        .where().eq("track_id", tid).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            if (list.size() > 0)
            {
                return list;
            }
            return null;
    }

    /**
     * Delete errors become DbException.
     */
    public void removeNode(TrackNode node)
    {
        try
        {
            nodeDao.delete(node);
        }
        catch (SQLException e)
        {
            throw new DbException(e);
        }
    }

    /**
     * Stops the timer thread before the base class releases its resources.
     */
    @Override
    public void release()
    {
        stopTimer();
        super.release();
    }

    /**
     * While running, posts a notification about once a second with the distance so far and the
     * time since startTime.
     */
    class TimerTick implements Runnable
    {
        private Thread  thread;
        private boolean signal = false;
        public void start()
        {
            stop();
            signal = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Clearing the signal is what ends the loop: an interrupt during sleep is caught, which
         * clears the thread's interrupted flag.
         */
        public void stop()
        {
            if (thread != null)
            {
                signal = false;
                thread.interrupt();
            }
        }

        @Override
        public void run()
        {
            while (signal && !Thread.currentThread().isInterrupted())
            {
                if (notice != null)
                {
                    try
                    {
                        String string = null;
                        // Example: 850.456 shows as "850.46" metres and 1234.5 as "1.23"
                        // kilometres, using the two-decimal format.
                        if (totalDis < 1000)
                        {
                            string = df.format(totalDis) + "米";
                        }
                        else
                        {
                            string = df.format(totalDis / 1000) + "公里";
                        }
                        String stime = TimeUtil
                                .transTime3(startTime,
                                        Calendar.getInstance()
                                                .getTimeInMillis());

                        notice.notice(context.getResources().getString(
                                R.string.app_name), "里程:" + string + ",时长:"
                                + stime);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                        	LogService.log(e);
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

    /**
     * First track with the given id, or null if none or the query fails.
     */
    public Track findById(String id)
    {
            List<Track> trackList=new ArrayList<Track>();
            try
            {
                trackList = dao.queryBuilder().where()
                        .eq("id", id).query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            if (trackList.size() > 0)
            {
                return trackList.get(0);
            }
            return null;
    }
}
