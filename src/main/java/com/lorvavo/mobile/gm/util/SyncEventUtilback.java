/*
 * Every locally stored event that is not yet synced is pushed to the server. Its existing image,
 * media and voice files are gathered. If the address is missing it is filled by reverse geocoding
 * first. Each file goes to storage, and the upload callbacks meet in a main-looper Handler whose
 * message 2 is the join point. That join swaps file paths in the Event2 copy for storage URLs and
 * posts the record. The post happens only when no upload has failed and every gathered file has a
 * URL.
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
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Event2;
import com.lorvavo.mobile.gm.domain.EventUploadBean;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads unsynced events: each attachment goes to file storage first, then the event record is
 * posted to the server. Per-event progress lives in instance fields, one instance per event.
 */
public class SyncEventUtilback {

    /**
     * Application context, so the instance and the Handler it owns do not keep an Activity
     * reachable.
     */
    private final Context context;
    private Handler handler;
    private static int TYPE_IMG = 0;
    private static int TYPE_radio = 1;
    private static int TYPE_vedio = 2;
    private EventService eventService;
    private static String COMMA = ",";
    /**
     * Files found on disk for this event; the handler compares its size with uploadBeansAfterQn to
     * tell when every upload has succeeded.
     */
    private List<EventUploadBean> uploadBeans;
    /**
     * Beans whose storage upload succeeded, each now holding its URL.
     */
    private List<EventUploadBean> uploadBeansAfterQn;
    private Event event;
    /**
     * Count of failed storage uploads; nothing resets it, so once it is above zero this instance
     * never posts the event.
     */
    private int failed = 0;
    /**
     * Copy that is sent to the server and whose paths are rewritten, while event is the stored
     * entity later marked synced.
     */
    private Event2 event2;

    public SyncEventUtilback(Context context) {
        this.context = context.getApplicationContext();
        // The field has no initializer, so this is always null here; the service is built from the
        // passed context, not the application one.
        if (eventService == null) {
            eventService = new EventService(context);
        }
        init();
    }

    public SyncEventUtilback(Context context, EventService eventService) {
        this.context = context.getApplicationContext();
        this.eventService = eventService;
        init();
    }

    public void init() {
        if (eventService == null) {
            this.eventService = new EventService(context);
        }
        if (uploadBeans == null) {
            uploadBeans = new ArrayList<>();
        }
        if (uploadBeansAfterQn == null) {
            uploadBeansAfterQn = new ArrayList<>();
        }
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Toast.makeText(context, "事件" + msg.obj.toString() +
                                "上报成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // all files processed: submit the event itself
                        if (failed == 0 && uploadBeansAfterQn.size() >= uploadBeans.size()) {
                            for (EventUploadBean bean : uploadBeansAfterQn) {
                                SyncUtils.replaceFile(event2, bean.getFilePath(), bean.getUrl());
                            }
                            uploadEvent(event2);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Each event gets its own instance, so its beans, counts and event2 are its own.
     */
    public void upLoadFile() {
        List<Event> events = eventService.findNotSync();
        for (Event e : events) {
            new SyncEventUtilback(context, eventService).uploadObject(e);
        }

    }

    public void uploadObject(Event sEvent) {
        // Starts the bean list empty so a reused instance does not carry files from an earlier
        // event.
        uploadBeans.clear();
        try {
            event2 = new Event2(sEvent);
            event = sEvent;
            // Paths are comma separated; a path whose file no longer exists gets no bean, so it
            // stays unchanged in event2.
            if (!TextUtils.isEmpty(event2.getImg())) {
                String[] imgs = event2.getImg().split(COMMA);
                for (String img : imgs) {
                    File imgFile = new File(img);
                    if (imgFile.exists()) {
                        EventUploadBean eventUploadBean = new EventUploadBean();
                        eventUploadBean.setType(TYPE_IMG);
                        eventUploadBean.setFilePath(img);
                        LogUtils.i(eventUploadBean.toString());
                        uploadBeans.add(eventUploadBean);
                    }
                }
            }
            if (!TextUtils.isEmpty(event2.getMedia())) {
                String[] media = event2.getMedia().split(COMMA);
                for (String md : media) {
                    File mediaFile = new File(md);
                    if (mediaFile.exists()) {
                        EventUploadBean eventUploadBean = new EventUploadBean();
                        // Media paths are tagged TYPE_radio here and voice paths TYPE_vedio below,
                        // as the constants stand.
                        eventUploadBean.setType(TYPE_radio);
                        eventUploadBean.setFilePath(md);
                        LogUtils.i(eventUploadBean.toString());
                        uploadBeans.add(eventUploadBean);
                    }
                }
            }
            if (!TextUtils.isEmpty(event2.getVoice())) {
                String[] voices = event2.getVoice().split(COMMA);
                for (String vic : voices) {
                    File voice = new File(vic);
                    if (voice.exists()) {
                        EventUploadBean eventUploadBean = new EventUploadBean();
                        eventUploadBean.setType(TYPE_vedio);
                        eventUploadBean.setFilePath(vic);
                        LogUtils.i(eventUploadBean.toString());
                        uploadBeans.add(eventUploadBean);
                    }
                }
            }
            if (TextUtils.isEmpty(event2.getAddress())) {

                GeocodeSearch geocodeSearch = new GeocodeSearch(context);
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

                    @Override
                    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                        // Only code 1000 continues to the uploads; any other code ends this pass
                        // and the event stays unsynced for the next run.
                        if (rCode == 1000) {
                            RegeocodeAddress address = result.getRegeocodeAddress();
                            String addressStr = address.getFormatAddress();
                            event2.setAddress(addressStr);
                            updateAccess();
                        }
                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
                    }
                });
                LatLonPoint point = new LatLonPoint(sEvent.getLat(), sEvent.getLng());
                // Searches within 100 of the event's lat/lng using the AMAP coordinate system.
                RegeocodeQuery query = new RegeocodeQuery(point, 100, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);
            } else {
                updateAccess();
            }
        } catch (Exception e) {
            // Any exception while gathering files is logged and the event is not uploaded on this
            // pass.
            LogService.log(e);
        }

    }

    /**
     * Starts one storage upload per collected bean (with none, the event is posted at once).
     * Callbacks may complete in any order. The stored URL is the configured qiniu_url prefix plus
     * the key returned by the uploader, and replaces the bean's path in event2 before the post.
     */
    void updateAccess() {
        // There is no return, but with an empty list the loop below starts nothing, so message 2
        // is sent only this once.
        if (uploadBeans.isEmpty()) {
            handler.sendEmptyMessage(2);
        }

        for (final EventUploadBean eventUploadBean : uploadBeans) {
            RouteApp.upLoadFile(eventUploadBean.getFilePath(), "event", new FileUploaderListener() {
                @Override
                public void onComplete(String names, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        eventUploadBean.setUrl(context.getString(R.string.qiniu_url) + names);
                        LogUtils.i(eventUploadBean.toString());
                        uploadBeansAfterQn.add(eventUploadBean);
                        handler.sendEmptyMessage(2);
                    } else {
                        SToast.show(context, "文件上传失败，请重试！");
                        // The failure is counted and message 2 still goes out, so the handler sees
                        // it and skips the post.
                        failed++;
                        handler.sendEmptyMessage(2);
                    }
                }

                @Override
                public void onKeyError(Exception e) {
                    // A key error only shows a toast; failed is not counted and no message is
                    // sent, so this instance never reaches the post.
                    SToast.show(context, "文件上传失败，请重试！");
                }

                @Override
                public void progress(String key, double percent) {

                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        }
    }

    /**
     * The parameter is the Event2 and hides the field event, which is why the callback reaches the
     * stored entity through SyncEventUtilback.this.event.
     */
    void uploadEvent(Event2 event) {
        final AsyncWebClient client = AsyncWebClient.getInstance();
        List<Param> params = new ArrayList<>();
        params.add(new Param("jsonStr", event.toString()));
        LogUtils.i("jsonStr" + event.toString());
        client.stringRequest("/api/protal/event/syncEvent", params, new StringReqCallback() {
            @Override
            public void onSuccess(String s) {
                com.alibaba.fastjson.JSONObject result = (com.alibaba.fastjson.JSONObject) JSON.parse(s);
                //更新数据库
                int code = result.getIntValue("code");
                // Codes 0 and 3 both count as accepted: syncFlag 1 is saved, so findNotSync leaves
                // the event out next time. Any other code leaves the flag unchanged and the next
                // upLoadFile retries, uploading the files again.
                if (code == 0 || code == 3) {
                    SyncEventUtilback.this.event.setSyncFlag(1);
                    eventService.save(SyncEventUtilback.this.event);
                    uploadBeans.clear();
                    uploadBeansAfterQn.clear();
                    SToast.show(RouteApp.context, result.getString("msg"));
                } else {
                    SToast.show(RouteApp.context, result.getString("msg"));
                }
                ABLogUtil.i(s);
            }

            @Override
            public void onError(Throwable throwable) {
                // On a network error nothing is saved, so the event is retried on the next pass.
                SToast.show(RouteApp.context, "上传失败");
                LogService.log("error----" + throwable);
                ABLogUtil.i("error");
            }
        });

    }
}
