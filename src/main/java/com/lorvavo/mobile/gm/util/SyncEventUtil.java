/*
 * Sends stored events to the server through a chain of callbacks. upLoadFile takes each unsynced
 * event; uploadObject turns it into an Event2 and fills a blank address by reverse geocoding;
 * updateEvent uploads the attachments one at a time; postEvent posts the result and flags the
 * Event synced. Each stage starts the next from a callback, so no method waits for the sync to
 * finish. The event field is shared by all calls and overwritten by each uploadObject, while the
 * geocode, upload and post callbacks use the event captured for their own call.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Event2;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.UploadListener;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads unsynced events: the attachment files go first, then the event JSON is posted, and the
 * event is marked synced on success.
 */
public class SyncEventUtil {
    /**
     * Holds the application context, so this object can outlive the caller's Activity, and its
     * toasts and geocoder hold no screen.
     */
    private final Context context;
    private Handler handler;
    private UploadListener listener;
    private EventService eventService;
    private Event event;

    public SyncEventUtil(Context context, EventService eventService) {
        this.context = context.getApplicationContext();
        this.eventService = eventService;
        init();
    }

    public SyncEventUtil(Context context) {
        this.context = context.getApplicationContext();
        // eventService is still null at this point, so this constructor always creates its own
        // service, and the null check in init finds it already set.
        if (null == eventService) {
            eventService = new EventService(context);
        }
        init();
    }

    public void init() {
        if (null == eventService) {
            eventService = new EventService(context);
        }
        // Bound to the main looper, so the toast runs on the UI thread whichever thread
        // processFinish is called on.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Toast.makeText(context, "事件" + msg.obj.toString() + "上报成功", Toast.LENGTH_SHORT).show();
                }
            }

        };
        listener = new UploadListener() {

            @Override
            public void processChange(long current, long total) {
            }

            @Override
            public void processFinish(JSONObject object) {
                try {
                    if (null != eventService) {
                        // Looks the record up again by the eventId in the response, flags it
                        // synced and saves it, then sends message 1 to show a toast. Any exception
                        // is only logged.
                        event = eventService.findById(object.get("eventId").toString());
                        event.setSyncFlag(1);
                        eventService.save(event);
                    } else {
                        if (null == event) {
                            event = eventService.findById(object.get("eventId").toString());
                        }
                        event.setSyncFlag(1);
                        eventService.save(event);

                    }
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    LogService.log(e);
                }
            }

            @Override
            public void failure(Throwable error) {
                LogService.log(error);
            }

        };
    }

    public void upLoadFile() {
        // Only the events that findNotSync returns are sent. An event whose upload or post fails
        // keeps its old sync flag.
        List<Event> events = eventService.findNotSync();
        // Uploads run asynchronously and in parallel; each call marks its own event.
        for (Event e : events) {
            uploadObject("/api/protal/event/syncEvent", e);
        }

    }

    public void uploadObject(final String url, final Event event) {
        try {
            //1、取图片名称，拼接json post  2、 obj实体转json作为参数传递
            final Event2 event2 = new Event2(event);
            // Event2 is sent to the server while this call's event is the record marked synced
            // later. Its attachments go up one after another (image, video, voice).
            this.event = event;
            // Taken before geocoding: the first local attachment path, or null when there is
            // nothing to upload, in which case updateEvent posts at once.
            String filePath = SyncUtils.nextFile(context, event2);
            //如果address为空，先通过逆地理编码获取地址
            if (TextUtils.isEmpty(event2.getAddress())) {
                GeocodeSearch geocodeSearch = new GeocodeSearch(context);
                final String finalFilePath = filePath;
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                        // Only rCode 1000 continues. On any other code this event is neither
                        // uploaded nor posted, and nothing is logged.
                        if (rCode == 1000) {
                            String formatAddress = result.getRegeocodeAddress().getFormatAddress();
                            event2.setAddress(formatAddress);
                            updateEvent(event, event2, finalFilePath, url);

                        }
                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                    }
                });
                LatLonPoint latLonPoint = new LatLonPoint(event.getLat(), event.getLng());
                // Searches within a radius of 100 around the event's lat and lng using the AMAP
                // coordinate type; the listener set above receives the result.
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);

            } else {
                updateEvent(event, event2, filePath, url);
            }
        } catch (Exception e) {
            LogService.log(e);
        }
    }

    private void pointToAddress(final MapPoint point, boolean syncFlag) {
    }

    void updateEvent(final Event event, final Event2 event2, final String filePath, final String url) {
        ABLogUtil.i(event2.toString());
        if (filePath == null) {
            postEvent(event, event2, url);
            return;
        }
        // The same listener instance is passed again for each following file, so the uploads for
        // one event run strictly one after another.
        RouteApp.upLoadFile(filePath, "event", new FileUploaderListener() {
            // Holds the file being uploaded. Each updateEvent call creates its own listener, so
            // events running in parallel don't share this path.
            private String path = filePath;

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onKeyError(Exception e) {

            }

            @Override
            public void progress(String key, double percent) {
            }

            @Override
            public void onComplete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // After a successful upload the path is replaced by the configured base URL
                    // followed by the storage key; the next file follows, then the event.
                    SyncUtils.replaceFile(event2, path, context.getString(R.string.qiniu_url) + key);
                    // The chain ends only when nextFile returns null, so nextFile must stop
                    // returning a path once replaceFile has swapped it for a URL; otherwise the
                    // same file would be uploaded again.
                    path = SyncUtils.nextFile(context, event2);
                    if (path != null) {
                        RouteApp.upLoadFile(path, "event", this);
                    } else {
                        postEvent(event, event2, url);
                    }
                } else {
                    // A failed file ends the chain: the event is not posted and its flag stays
                    // unchanged.
                    SToast.show(context, "文件上传失败，请重试！");
                }
            }
        });
    }

    private void postEvent(final Event event, final Event2 event2, final String url) {
                    AsyncWebClient web = AsyncWebClient.getInstance();
                    List<Param> params = new ArrayList<>();
                    // Event2's toString text, which by now holds remote URLs in place of local
                    // paths, is sent as the jsonStr form field.
                    params.add(new Param("jsonStr", event2.toString()));
                    web.stringRequest(url, params, new StringReqCallback() {
                        @Override
                        public void onSuccess(String responseData) {
                            com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) JSON.parse(responseData);
                            // Codes 0 and 3 both flag the original Event, not the Event2, as
                            // synced and save it. Any other code only shows the server's msg.
                            if (jsonObject.getIntValue("code") == 0||jsonObject.getIntValue("code") == 3) {
                                event.setSyncFlag(1);
                                eventService.save(event);

                                SToast.show(RouteApp.context, jsonObject.getString("msg"));
                            } else {
                                SToast.show(RouteApp.context, jsonObject.getString("msg"));
                            }
                            ABLogUtil.i(responseData);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // A network error leaves the event's sync flag unchanged and only
                            // shows a toast and logs the error.
                            SToast.show(RouteApp.context, "上传失败");

                            LogService.log("error----" + error);
                            ABLogUtil.i("error");
                        }
                    });
    }
}
