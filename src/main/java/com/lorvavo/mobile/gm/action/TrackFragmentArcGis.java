package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.esri.core.geometry.Point;
import com.j256.ormlite.dao.Dao;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.geo.CoordinateTranformer;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.message.activity.WalkRouteCalculateActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.utils.GaoDeLocation;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.service.LocationService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.SyncUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 通知进入的地图界面（由 HomeActivity 承载）
 * Shows the ranger's position on the map, draws the command scope (push 997/998) and the fire
 * guide (push 119), and uploads a track handed over by the host.
 */
public class TrackFragmentArcGis extends MapFragmentArcGis {

    /**
     * 要上传的轨迹: HomeActivity sets it from the "loadTrack" extra and clears it in uploadSuccess()
     * once the server has accepted it.
     */
    public Track track;

    /**
     * Command scope colour and alpha (0..255) of the circle fill.
     */
    private static final int SCOPE_COLOR = Color.RED;
    private static final int SCOPE_ALPHA = 60;
    /**
     * Pixels left around the circle when the map is fitted to it.
     */
    private static final int SCOPE_MARGIN = 40;
    /**
     * Radius of the ring drawn around the fire, in metres.
     */
    private static final int FIRE_RADIUS = 200;

    private GaoDeLocation gaoDeLocation;
    private LocationService locationService;
    private TrackService trackService;
    /**
     * Last fix in WGS-84, the coordinate type the map markers use.
     */
    private MapPoint currentPoint;
    /**
     * Only the first fix centres the map. Later fixes move the marker but leave the view where the
     * user put it.
     */
    private boolean centered;
    /**
     * stopTrack() is called by HomeActivity right after the fragment transaction is committed,
     * before the fragment is attached; the upload then waits for onActivityCreated.
     */
    private boolean stopPending;
    private RouteMarker fireMarker;
    private AlertDialog fireDialog;

    public TrackFragmentArcGis() {
    }

    @Override
    protected View getMapView() {
        // Called from inside onCreateView, before getView() is set.
        return view.findViewById(R.id.mapView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The services are made before the deferred stopTrack() runs, because stopTrack() reads a
        // null trackService as "not ready" and would defer again.
        trackService = new TrackService(getActivity());
        locationService = new LocationService(getActivity(), map, null);
        startLocation();
        // Replays a stopTrack() that came in before the fragment was attached. The flag is cleared
        // first, so the replay happens once.
        if (stopPending) {
            stopPending = false;
            stopTrack();
        }
    }

    /**
     * 定位: AMap fixes are GCJ-02; they are turned into WGS-84 like LocationProcessService does, and
     * move the worker marker. The first fix centres the map.
     */
    private void startLocation() {
        try {
            gaoDeLocation = new GaoDeLocation(getActivity().getApplicationContext(), new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    // AMap reports success as error code 0. Failed fixes, and fixes that arrive
                    // while there is no map, are dropped.
                    if (location == null || location.getErrorCode() != 0 || map == null) {
                        return;
                    }
                    // The fix is converted before it is stored, so currentPoint and getPoint()
                    // always hold WGS-84.
                    MapPoint point = new MapPoint(CoordinateTranformer.transformFromGCJToWGS(
                            location.getLongitude(), location.getLatitude()), MapPoint.COORTYPE_GPS);
                    currentPoint = point;
                    locationService.updateMyLocation(point);
                    if (!centered) {
                        centered = true;
                        map.centerTo(point);
                    }
                }
            });
            gaoDeLocation.startLocation();
        } catch (Exception e) {
            // If location cannot start, the map still works, but getPoint() stays null and fire
            // navigation keeps asking to wait.
            LogService.log(e);
        }
    }

    /**
     * 当前位置 (WGS-84), or null before the first fix.
     */
    public MapPoint getPoint() {
        return currentPoint;
    }

    /**
     * 结束轨迹: uploads the handed-over track to /api/protal/track/saveTrack. SyncUtils marks it
     * synced and, because its context is HomeActivity, calls HomeActivity.uploadSuccess(), which
     * clears the field. Without a login the track stays local and NetReceiver syncs it later.
     */
    public void stopTrack() {
        // This is too early, so the request is remembered and onActivityCreated replays it.
        if (getActivity() == null || trackService == null) {
            stopPending = true;
            return;
        }
        if (track == null) {
            return;
        }
        // A stored 0 means logged in. A missing value falls back to 1, which counts as logged out.
        if (AppPrefs.getSharedInt(getActivity(), "user_login", 1) != 0) {
            SToast.show(getActivity(), "未登录，巡护轨迹已保存在本地");
            return;
        }
        // A track that came through an Intent has lost its lazy collections; its nodes and route
        // arrival times are read again from the database.
        List<TrackNode> nodes = trackService.findNodes(track.getId());
        // A track without nodes is never sent.
        if (nodes == null || nodes.size() < 1) {
            SToast.show(getActivity(), "该轨迹没有巡护点，无法上传");
            return;
        }
        track.setNodes(nodes);
        RouteService routeService = new RouteService(getActivity());
        try {
            track.setTimes(routeService.getTimes(track.getId()));
        } finally {
            routeService.release();
        }
        SyncUtils syncUtils = new SyncUtils(getActivity(), "巡护路线上报");
        syncUtils.uploadTrack(track, trackService);
    }

    /**
     * Back closes this notification map and returns to what lies below it (the main map screen
     * when the app is running); Menu is swallowed. HomeActivity returns this value without calling
     * super, so false leaves the key unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only the first press acts, so holding the key does not finish
        // the activity again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (map == null) {
            return;
        }
        // Dispatch is on resultCode, not requestCode. SETTING_RESULT_OK falls through into the
        // deletion handling and then adds its own toast.
        switch (resultCode) {
            case Constants.SETTING_RESULT_OK:// 设置更新
            case Constants.NODEDEL_RESULT_OK:// 监管点删除
                // Only a result that carries pointnode_del removes a marker.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("pointnode_del")) {
                    map.hideInfoWindow();
                    map.removeMarker(data.getExtras().getString("pointnode_del"), false);
                }
                if (resultCode == Constants.SETTING_RESULT_OK) {
                    SToast.show(getActivity(), "设置已生效");
                }
                break;
            case Constants.TRACK_RESULT_OK:// 选择了轨迹
                if (data != null && data.getExtras() != null
                        && data.getExtras().get(Constants.BUNDLE_KEY_LOADTRACK) instanceof Track) {
                    track = (Track) data.getExtras().get(Constants.BUNDLE_KEY_LOADTRACK);
                    stopTrack();
                }
                break;
        }
    }

    /**
     * 清除管控范围
     */
    public void clearScope() {
        if (map == null) {
            return;
        }
        ((ArcGisMap) map).clearDrawCircleLayer();
    }

    /**
     * 绘制管控范围: a new command replaces the previous circle. point is in the map's Web Mercator
     * reference (HomeActivity converts it), radius in metres. The map shows the whole circle.
     */
    public void drawScope(Point point, int radius) {
        if (map == null || point == null) {
            return;
        }
        ArcGisMap arcGisMap = (ArcGisMap) map;
        // A new command replaces the old circle rather than adding to it.
        arcGisMap.clearDrawCircleLayer();
        double units = mapUnits(point, radius);
        arcGisMap.drawCircle(point, units, SCOPE_ALPHA, SCOPE_COLOR);
        // the map is fitted to the circle, so its whole edge shows with a margin around it
        map.getMapView().setExtent(ArcGisMap.getCircle(point, units), SCOPE_MARGIN);
    }

    /**
     * ArcGisMap.drawCircle takes its radius in map units; Web Mercator stretches lengths by
     * 1/cos(latitude), so metres on the ground are turned into map units at the circle's centre.
     */
    private static double mapUnits(Point center, int metres) {
        // At latitude 60° the cosine is 0.5, so 1000 m becomes 2000 map units. At the equator the
        // two are equal.
        return metres / Math.cos(Math.toRadians(ArcGisMap.gpsFromMercator(center).getY()));
    }

    /**
     * 火情指引: shows the latest fire alarm (push 119) kept in the message store. When its body
     * carries the fire's position (lng/lat, WGS-84 like the other server coordinates), the fire is
     * marked and ringed on the map and walking navigation to it can be started from the dialog.
     */
    public void drawFireGuide() {
        if (getActivity() == null) {
            return;
        }
        PushMessage message = lastFireMessage();
        if (message == null) {
            SToast.show(getActivity(), "暂无火情信息");
            return;
        }
        final MapPoint fire = firePoint(message);
        if (fire != null && map != null) {
            // Only one fire marker is kept, so the previous one is removed first.
            if (fireMarker != null) {
                map.removeMarker(fireMarker, false);
            }
            fireMarker = map.createMarker(fire, null, R.drawable.event_danger, "", null, false, 55, 70, true);
            ArcGisMap arcGisMap = (ArcGisMap) map;
            // This also clears any command scope circle, so the fire ring takes its place.
            arcGisMap.clearDrawCircleLayer();
            arcGisMap.drawCircle(ArcGisMap.mercatorFromGCJ(fire), mapUnits(ArcGisMap.mercatorFromGCJ(fire), FIRE_RADIUS),
                    SCOPE_ALPHA, SCOPE_COLOR);
            map.getMapView().centerAt(ArcGisMap.mercatorFromGCJ(fire), true);
        }
        // A previous guide dialog is closed first, so only the latest alarm shows.
        if (fireDialog != null && fireDialog.isShowing()) {
            fireDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(TextUtils.isEmpty(message.getTitle()) ? "火情指引" : message.getTitle());
        builder.setMessage(message.getContent());
        builder.setNegativeButton("关闭", null);
        // Without a fire position the dialog offers only 关闭.
        if (fire != null) {
            builder.setPositiveButton("步行导航", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startFireNavi(fire);
                }
            });
        }
        fireDialog = builder.create();
        fireDialog.show();
    }

    /**
     * WalkRouteCalculateActivity plans in AMap (GCJ-02) coordinates.
     */
    private void startFireNavi(MapPoint fire) {
        // Navigation needs the ranger's own fix as its start.
        if (currentPoint == null) {
            SToast.show(getActivity(), "正在定位，请稍后再试");
            return;
        }
        // Both ends go from WGS-84 to GCJ-02. Each array holds longitude first, then latitude.
        double[] start = CoordinateTranformer.transformFromWGSToGCJ(currentPoint.lng, currentPoint.lat);
        double[] end = CoordinateTranformer.transformFromWGSToGCJ(fire.lng, fire.lat);
        Intent intent = new Intent(getActivity(), WalkRouteCalculateActivity.class);
        intent.putExtra("startLng", start[0]);
        intent.putExtra("startLat", start[1]);
        intent.putExtra("endLng", end[0]);
        intent.putExtra("endLat", end[1]);
        startActivity(intent);
    }

    /**
     * Push messages are stored per logged-in user only (AliYunPushReceiver.storeMessage).
     */
    private PushMessage lastFireMessage() {
        LoginUser user = AppContext.getLoginUser();
        // Without a login there is nothing to read, and the caller then shows 暂无火情信息.
        if (user == null) {
            return null;
        }
        try {
            Dao<PushMessage, ?> dao = new DatabaseHelper(getActivity()).getDao(PushMessage.class);
            // Sorts newest first by autoId and takes one row: the latest 119 message whose id
            // column equals the user's id.
            List<PushMessage> list = dao.queryBuilder().orderBy("autoId", false).limit(1L)
                    .where().eq("id", user.getId()).and().eq("type", "119").query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            // A query failure is logged and treated as no message.
            LogService.log(e);
        }
        return null;
    }

    /**
     * Reads the fire position from the body. Both {"lng":116.4,"lat":39.9} and
     * {"longitude":116.4,"latitude":39.9} are accepted. Returns null when the body is empty or not
     * JSON, when either coordinate is missing, or when isValid() rejects the point.
     */
    private MapPoint firePoint(PushMessage message) {
        if (TextUtils.isEmpty(message.getBody())) {
            return null;
        }
        try {
            // The location may come escaped like the 119 content does.
            JSONObject body = new JSONObject(message.getBody().replace("\\", ""));
            // "lng" wins over "longitude". NaN marks a value that is missing or not a number.
            double lng = body.optDouble("lng", body.optDouble("longitude", Double.NaN));
            double lat = body.optDouble("lat", body.optDouble("latitude", Double.NaN));
            if (Double.isNaN(lng) || Double.isNaN(lat)) {
                return null;
            }
            MapPoint point = new MapPoint(lng, lat);
            return point.isValid() ? point : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Location is stopped before its client is destroyed. The field is then nulled so nothing
        // reuses the destroyed client.
        if (gaoDeLocation != null) {
            gaoDeLocation.stopLocation();
            gaoDeLocation.destroyLocation();
            gaoDeLocation = null;
        }
        if (fireDialog != null && fireDialog.isShowing()) {
            fireDialog.dismiss();
        }
        if (trackService != null) {
            trackService.release();
        }
        // super.onDestroy() runs last, after this fragment's own resources are released.
        super.onDestroy();
    }
}
