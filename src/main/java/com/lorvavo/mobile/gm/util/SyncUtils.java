/*
 * Uploads a patrol track or an event to the server and reports progress and outcome on screen, and
 * builds the JSON payload and file list for a track together with its nodes, events and route
 * times. Each of the two Activity constructors builds a Handler that turns progress, success,
 * failure and error messages into updates to a dialog or to an inline bar. uploadTrack and
 * uploadEvent store the record and its service in fields before any request, so the handler's
 * success case can mark that record synced and save it. The no-arg constructor leaves context and
 * handler unset, so upload reporting needs one of the other constructors.
 */
package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.action.UserActivity;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Event2;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.Track2;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.net.UploadListener;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one screen: the Activity passed in receives the toasts, the view changes and
 * the result code on success.
 */
public class SyncUtils {
    private Activity context;
    /**
     * Set by uploadEvent; read by the handler's success case and by postEvent to set the sync flag
     * on the local record.
     */
    private Event event;
    /**
     * Set by uploadTrack; the handler's success case marks it synced and saves it through
     * trackService.
     */
    private Track track;
    private EventService eventService;
    private TrackService trackService;
    private List<Event> events;
    /**
     * Converts byte counts and completion or failure into the same handler messages that the
     * upload methods send.
     */
    private UploadListener listener;
    private ProgressDialog progressDialog;
    /**
     * Local attachment files gathered while building JSON: setJsonAndFile replaces the list, and
     * dealEvent adds to whatever list is current.
     */
    private Collection<File> files;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread running the
     * constructor, and network callbacks that send to it are handled on that thread.
     */
    private Handler handler;
    /**
     * Told of the final result of an event upload: success after the server accepts it, failed on
     * a file upload failure, on any other response or on a request error.
     */
    private EventListener eventListener;
    private RouteService routeService;

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Leaves context, handler and dialog null; only the payload building methods that use neither
     * the Activity nor the handler can be used.
     */
    public SyncUtils() {

    }

    /**
     * Reports through a modal horizontal progress dialog with the given message;
     * setCancelable(false) keeps the user on the dialog until a success, failure or error message
     * dismisses it.
     */
    public SyncUtils(Activity context, String progressDialogName) {
        this.context = context;
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(progressDialogName);
        progressDialog.setCancelable(false);
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.MSG_WHAT_DOWNLOADPROCESS:
                        // Called on every progress message; the dialog shows on the first one.
                        progressDialog.show();
                        // msg.obj is the uploaded fraction between 0 and 1. For example 0.423
                        // gives 42, 0.97 is held at 95 so the dialog never reads complete before
                        // success, and 0 becomes 1 so the bar always shows some movement.
                        double d = (double) msg.obj;
                        int percent = (int) (d * 100);
                        if (percent > 0) {
                            if (percent > 95) {
                                progressDialog.setProgress(95);
                            } else {
                                progressDialog.setProgress(percent);
                            }
                        } else {
                            progressDialog.setProgress(1);
                        }
                        break;
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS:
                        // Dismissing may throw when the Activity window is already gone; the
                        // exception is logged so the sync bookkeeping below still runs.
                        try {
                            progressDialog.setProgress(100);
                            progressDialog.cancel();
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            LogService.log(e);
                        }
                        // Only postEvent's success message carries a "msg" entry in its data
                        // bundle; the success message from uploadTrack has no bundle.
                        String msgstr = msg.getData().getString("msg");
                        Toast.makeText(context, msgstr, Toast.LENGTH_SHORT).show();
                        // Marks the track synced and, when a user is logged in, stamps it with
                        // that user's id before saving.
                        if (track != null) {
                            track.setIsSync(1);
                            if (AppContext.getLoginUser() != null) {
                                track.setUserId(String.valueOf(AppContext.getLoginUser()
                                        .getId()));
                            }
                            trackService.save(track);
                        }
                        if (event != null) {
                            event.setSyncFlag(1);
                            eventService.save(event);
                        }
                        // Hides the delete button and divider if the current layout has them,
                        // because a synced record is no longer shown as deletable here.
                        if (context.findViewById(R.id.head_delete) != null) {
                            context.findViewById(R.id.head_delete).setVisibility(
                                    View.GONE);
                        }
                        if (context.findViewById(R.id.cutline) != null) {
                            context.findViewById(R.id.cutline).setVisibility(
                                    View.GONE);
                        }
                        // Exact class comparison, so a subclass of UserActivity takes the else
                        // branch; UserActivity is finished with USERLOGIN_RESULT_OK, and any other
                        // Activity gets SYNC_RESULT_OK and stays open.
                        if (context.getClass() == UserActivity.class) {
                            context.setResult(Constants.USERLOGIN_RESULT_OK,
                                    context.getIntent());
                            context.finish();
                        } else {
                            context.setResult(Constants.SYNC_RESULT_OK,
                                    context.getIntent());
                        }
                        break;
                    case Constants.MSG_WHAT_DOWNLOADFAILED:
                        // Shows the server's message from the data bundle when one was attached;
                        // the failure message from the listener carries none.
                        progressDialog.dismiss();
                        Toast.makeText(context, msg.getData().getString("msg"),
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Request-level errors show a fixed network failure message and ignore any
                    // bundle.
                    case Constants.MSG_WHAT_DOWNLOADERROR:
                        progressDialog.dismiss();
                        Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        listener = new UploadListener() {
            @Override
            public void processChange(long totalBytes, long uploadBytes) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADPROCESS;
                // Fraction of bytes sent, for example 512 of 2048 bytes gives 0.25, which the
                // handler shows as 25.
                msg.obj = new Double((double) uploadBytes
                        / (double) totalBytes);
                DecimalFormat decimalFormat = new DecimalFormat("00.00");
                decimalFormat.format(Double.valueOf((double) msg.obj));
                handler.sendMessage(msg);
            }

            @Override
            public void processFinish(JSONObject result) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
                handler.sendMessage(msg);
            }

            @Override
            public void failure(Throwable ex) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Reports through an inline layout, label and progress bar instead of a dialog; the layout is
     * shown on the first progress message and hidden on success, failure or error.
     */
    public SyncUtils(Activity context, String title, final RelativeLayout relativeLayout, TextView textView,
                     final ProgressBar progressBar) {
        this.context = context;
        textView.setText(title);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.MSG_WHAT_DOWNLOADPROCESS:
                        relativeLayout.setVisibility(View.VISIBLE);
                        double d = (double) msg.obj;
                        // Same percentage as the dialog variant, but above 95 the label and bar
                        // jump to 99; for example title "T" and fraction 0.42 give "T: 42%", 0.97
                        // gives "T: 99%", and 0 gives "T: 1%".
                        int percent = (int) (d * 100);
                        if (percent > 0) {
                            if (percent > 95) {
                                textView.setText(title + ": " + "99" + "%");
                                progressBar.setProgress(99);
                            } else {
                                textView.setText(title + ": " + percent + "%");
                                progressBar.setProgress(percent);
                            }
                        } else {
                            textView.setText(title + ": " + "1" + "%");
                            progressBar.setProgress(1);
                        }
                        break;
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS:
                        try {
                            progressBar.setProgress(100);
                            relativeLayout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            LogService.log(e);
                        }
                        // Shows a fixed success message; the bundle sent by postEvent is not read
                        // here.
                        Toast.makeText(context, "上报成功", Toast.LENGTH_SHORT).show();
                        // Unlike the dialog variant, the track is saved without stamping the
                        // logged-in user's id.
                        if (track != null) {
                            track.setIsSync(1);
                            trackService.save(track);
                        }
                        if (event != null) {
                            event.setSyncFlag(1);
                            eventService.save(event);
                        }
                        if (context.findViewById(R.id.head_delete) != null) {
                            context.findViewById(R.id.head_delete).setVisibility(
                                    View.GONE);
                        }
                        if (context.findViewById(R.id.cutline) != null) {
                            context.findViewById(R.id.cutline).setVisibility(
                                    View.GONE);
                        }
                        if (context.getClass() == UserActivity.class) {
                            context.setResult(Constants.USERLOGIN_RESULT_OK,
                                    context.getIntent());
                            context.finish();
                        } else {
                            context.setResult(Constants.SYNC_RESULT_OK,
                                    context.getIntent());
                        }
                        break;
                    case Constants.MSG_WHAT_DOWNLOADFAILED:
                        relativeLayout.setVisibility(View.GONE);
                        // arg1 is 3 only when uploadTrack got server code 3; that case marks the
                        // track synced quietly, and every other failure shows the fixed failure
                        // message.
                        if (msg.arg1 == 3) {
                            if (track != null) {
                                track.setIsSync(1);
                                trackService.save(track);
                            }
                        } else {
                            Toast.makeText(context, "上报失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Constants.MSG_WHAT_DOWNLOADERROR:
                        relativeLayout.setVisibility(View.GONE);
                        Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        listener = new UploadListener() {
            @Override
            public void processChange(long totalBytes, long uploadBytes) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADPROCESS;
                msg.obj = new Double((double) uploadBytes
                        / (double) totalBytes);
                DecimalFormat decimalFormat = new DecimalFormat("00.00");
                decimalFormat.format(Double.valueOf((double) msg.obj));
                handler.sendMessage(msg);
            }

            @Override
            public void processFinish(JSONObject result) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
                handler.sendMessage(msg);
            }

            @Override
            public void failure(Throwable ex) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Posts the track as a Track2 JSON string in the "jsonStr" form field, then maps the response
     * code: 0 is success, 3 marks the track synced but reports a failure with the code in arg1,
     * and any other code reports a failure.
     */
    public void uploadTrack(final Track track, final TrackService trackService) {
        this.track = track;
        this.trackService = trackService;
        Track2 track2 = new Track2(track);
        AsyncWebClient loginUser = AsyncWebClient.getInstance();
        List<Param> list = new ArrayList<Param>();
        list.add(new Param("jsonStr", track2.toString()));
        loginUser.stringRequest("/api/protal/track/saveTrack", list,
                new StringReqCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The response body is parsed with fastjson and read as an object with an
                        // integer "code" and a text "msg".
                        com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(result);
                        if (obj.getIntValue("code") == 0) {
                            Message msg = new Message();
                            msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
                            handler.sendMessage(msg);
                            // Sent after the success message, so the handler's bookkeeping and the
                            // HomeActivity callback run in separate steps.
                            if (context instanceof HomeActivity) {
                                ((HomeActivity) context).uploadSuccess();
                            }
                        } else if (obj.getIntValue("code") == 3) {
                            Message msg = new Message();
                            msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                            // Code 3 marks and saves the track here, before the message is
                            // handled, so the record is flagged synced whichever constructor built
                            // the handler.
                            track.setIsSync(1);
                            trackService.save(track);
                            msg.arg1 = obj.getIntValue("code");
                            LogService.log("result----" + result);
                            handler.sendMessage(msg);
                            // The server's message is shown through the application context,
                            // independent of the Activity.
                            SToast.show(RouteApp.context, obj.getString("msg"));
                        } else {
                            Message msg = new Message();
                            msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                            msg.arg1 = obj.getIntValue("code");
                            LogService.log("result----" + result);
                            handler.sendMessage(msg);
                            SToast.show(RouteApp.context, obj.getString("msg"));
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        Message msg = new Message();
                        // Transport errors go to the error case, which shows the network failure
                        // message rather than a server message.
                        msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
                        LogService.log(ex.getMessage());
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * The event is uploaded in two stages. First its attached files go to storage, then the event
     * JSON goes to the server with those attachments replaced by their stored URLs.
     */
    public void uploadEvent(final Event event, EventService eventService) {
        // Stored before any upload starts so postEvent and the handler can flag this exact record
        // once the server accepts it.
        this.event = event;
        // URLs replace paths only in this copy; the stored event keeps its local file paths.
        final Event2 event2 = new Event2(event);
        this.eventService = eventService;
        // Each attachment (image, then media, then voice; each field a comma list) is uploaded in
        // turn and its path replaced by its stored URL; with none left the event is posted.
        final String uploadfilepath = nextFile(context, event2);
        ABLogUtil.i(event2.toString());
        // No attachment left to upload, so the event is posted at once.
        if (uploadfilepath == null) {
            postEvent(event2);
            return;
        }
        RouteApp.upLoadFile(uploadfilepath, "event", new FileUploaderListener() {
            // Holds the file currently uploading; the same listener is reused for each following
            // file, so this field moves forward along the chain.
            private String path = uploadfilepath;

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void progress(String key, double percent) {
                Message msg = new Message();
                msg.what = Constants.MSG_WHAT_DOWNLOADPROCESS;
                // The uploader's percent is passed as is; the handler multiplies it by 100, so it
                // is expected as a fraction.
                msg.obj = percent;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(String key, ResponseInfo info,
                                   JSONObject response) {
                if (info.isOK()) {
                    // The stored URL is the qiniu_url prefix plus the returned key, and that
                    // prefix is what nextFile skips. For example img "/a.jpg,/b.jpg": after the
                    // first upload img is the prefixed key plus ",/b.jpg", nextFile then returns
                    // "/b.jpg", and after that it returns null, so the event is posted.
                    replaceFile(event2, path, context.getString(R.string.qiniu_url) + key);
                    path = nextFile(context, event2);
                    if (path != null) {
                        // Files upload one at a time; the next upload starts only after the
                        // previous one completes.
                        RouteApp.upLoadFile(path, "event", this);
                    } else {
                        postEvent(event2);
                    }
                }else {
                    // A failed file stops the chain: the event is not posted, the handler gets a
                    // failure and the listener is told.
                    SToast.show(context,"文件上传失败，请重试！");
                    Message msg = new Message();
                    msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                    handler.sendMessage(msg);
                    if (eventListener!= null){
                        eventListener.failed();
                    }
                }
            }

            @Override
            public void onKeyError(Exception e) {

            }
        });
    }

    /** The first attachment path of img, media or voice not yet replaced by its stored URL, or null. */
    static String nextFile(Context context, Event2 event2) {
        // Fields are scanned as img, media, voice; defaultString turns null into an empty field,
        // and StringUtils.split drops empty entries, so "a,,b" yields only "a" and "b".
        for (String field : new String[]{event2.getImg(), event2.getMedia(), event2.getVoice()}) {
            for (String path : StringUtils.split(StringUtils.defaultString(field), ",")) {
                if (!path.startsWith(context.getString(R.string.qiniu_url))) {
                    return path;
                }
            }
        }
        return null;
    }

    /** Puts url in place of path in whichever attachment list of event2 holds it. */
    static void replaceFile(Event2 event2, String path, String url) {
        // Runs on all three fields, so a path that appears in more than one list is replaced in
        // each of them.
        event2.setImg(replacePath(event2.getImg(), path, url));
        event2.setMedia(replacePath(event2.getMedia(), path, url));
        event2.setVoice(replacePath(event2.getVoice(), path, url));
    }

    /**
     * Swaps every entry equal to path, keeping order and the other entries. For example "a,b,a"
     * with path "a" and url "u" gives "u,b,u"; null or empty input comes back unchanged.
     */
    private static String replacePath(String paths, String path, String url) {
        if (TextUtils.isEmpty(paths)) {
            return paths;
        }
        String[] list = paths.split(",");
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(path)) {
                list[i] = url;
            }
        }
        return TextUtils.join(",", list);
    }

    /**
     * Posts the event JSON, which by now holds stored URLs, to the sync endpoint and maps the
     * response code to a handler message and a listener call.
     */
    private void postEvent(final Event2 event2) {
                    AsyncWebClient loginUser = AsyncWebClient.getInstance();
                    List<Param> list = new ArrayList<Param>();
                    list.add(new Param("jsonStr", event2.toString()));
                    loginUser.stringRequest("/api/protal/event/syncEvent", list,
                            new StringReqCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) JSON.parse(result);
                                    Message msg = new Message();
                                    // On code 0 the event is marked synced only when the code also
                                    // equals Constants.JSON_RESULT_OK; otherwise this branch
                                    // reports a failure.
                                    if (obj.getIntValue("code") == 0) {
                                        Bundle b = new Bundle();
                                        b.putString("msg",
                                                obj.getString("msg"));
                                        msg.setData(b);
                                        if (obj.getInteger("code") == Constants.JSON_RESULT_OK) {
                                            // The stored Event, not the posted copy, gets the
                                            // flag, so its local paths stay.
                                            event.setSyncFlag(1);
                                            eventService.save(event);
                                            msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS;
                                            handler.sendMessage(msg);
                                            ABLogUtil.i(event2.toString());
                                            if (eventListener != null) {
                                                eventListener.success();
                                            }
                                        } else {
                                            msg.what = Constants.MSG_WHAT_DOWNLOADFAILED;
                                            handler.sendMessage(msg);
                                            LogService.log(result);
                                            if (eventListener != null) {
                                                eventListener.failed();
                                            }
                                        }
                                    } else if (obj.getInteger("code") == 3) {
                                        // Code 3 also marks the event synced, yet it is reported
                                        // as an error; both handlers' error cases show the fixed
                                        // network message and do not read the bundle set below.
                                        event.setSyncFlag(1);
                                        eventService.save(event);
                                        msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
                                        Bundle b = new Bundle();
                                        b.putString("msg",
                                                obj.getString("msg"));
                                        msg.setData(b);
                                        handler.sendMessage(msg);
                                        LogService.log(result);
                                        if (eventListener != null) {
                                            eventListener.failed();
                                        }
                                    } else {
                                        // Any other code leaves the sync flag unchanged and
                                        // reports an error.
                                        msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
                                        Bundle b = new Bundle();
                                        b.putString("msg",
                                                obj.getString("msg"));
                                        msg.setData(b);
                                        handler.sendMessage(msg);
                                        LogService.log(result);
                                        if (eventListener != null) {
                                            eventListener.failed();
                                        }
                                    }
                                }

                                // A request error here shows a toast, tells the handler so it
                                // closes any progress UI, and notifies the listener.
                                @Override
                                public void onError(Throwable ex) {
                                    SToast.show(RouteApp.context, "上传失败");
                                    Message msg = new Message();
                                    msg.what = Constants.MSG_WHAT_DOWNLOADERROR;
                                    handler.sendMessage(msg);
                                    LogService.log("error----" + ex);
                                    ABLogUtil.i("error");
                                    if (eventListener != null) {
                                        eventListener.failed();
                                    }
                                }
                            });
    }

    /**
     * Only the event upload path calls this listener; track uploads do not use it.
     */
    public interface EventListener {
        void success();

        void failed();
    }

    /**
     * For the JSON, each attachment path becomes its bare file name while the file is added to
     * files, then the original strings are put back. For example img "/sd/a.jpg,/sd/b.jpg" is sent
     * as "a.jpg,b.jpg". files must already exist, so this runs after setJsonAndFile has set it.
     */
    public JSONObject dealEvent(Event event) {
        // These defaults are what gets restored, so a null or blank attachment field comes back as
        // an empty string.
        String oldImg = "", voice = "", media = "";
        if (event.getImg() != null) {
            String imgstr = "";
            oldImg = event.getImg();
            for (String string : event.getImg().split(",")) {
                // Unlike the track node handling, entries are added whether or not the file
                // exists.
                files.add(new File(string));
                if (StringUtils.isNotBlank(imgstr)) {
                    imgstr = imgstr + "," + FilenameUtils.getName(string);
                } else
                    imgstr = FilenameUtils.getName(string);
            }
            event.setImg(imgstr);
        }
        if (StringUtils.isNotBlank(event.getVoice())) {
            voice = event.getVoice();
            String voicestr = "";
            for (String string : event.getVoice().split(",")) {
                files.add(new File(string));
                if (StringUtils.isNotBlank(voicestr)) {
                    voicestr = voicestr + "," + FilenameUtils.getName(string);
                } else
                    voicestr = FilenameUtils.getName(string);
            }
            event.setVoice(voicestr);
        }
        if (StringUtils.isNotBlank(event.getMedia())) {
            media = event.getMedia();
            String mediastr = "";
            for (String string : event.getMedia().split(",")) {
                files.add(new File(string));
                if (StringUtils.isNotBlank(mediastr)) {
                    mediastr = mediastr + "," + FilenameUtils.getName(string);
                } else
                    mediastr = FilenameUtils.getName(string);
            }
            event.setMedia(mediastr);
        }
        // Events with no user take the logged-in user's id and login name, so a login user must be
        // present.
        if (StringUtils.isBlank(event.getUser())) {
            LoginUser user = AppContext.getLoginUser();
            event.setUserId(user.getId());
            event.setUser(user.getLoginName());
        }
        // Serialized while the fields hold bare names; the restore below runs only after this.
        JSONObject json = event.toJson();
        event.setImg(oldImg);
        event.setVoice(voice);
        event.setMedia(media);
        return json;
    }

    /**
     * Writes obj.toString() to data.json in the app directory, replacing earlier contents, using
     * the platform default charset; IO errors are printed and the File is still returned.
     */
    public File createFile(Object obj) {
        File dataFile = new File(EnvirUtils.getAppDirectory("data.json"));
        FileOutputStream out = null;
        try {
            // 如果文件不存在，就在相应目录创建该文件
            if (!dataFile.getParentFile().exists()) {
                dataFile.getParentFile().mkdirs();
            }
            if (!dataFile.exists()) {
                dataFile.createNewFile();
            }

            // 将相应的字符串写到文件中去
            String str = obj.toString();
            byte[] buff = str.getBytes();
            out = new FileOutputStream(dataFile);
            out.write(buff);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    // Closed in finally so the stream is released even when the write fails.
                    out.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return dataFile;
    }

    /**
     * Returns a two-entry list: the track JSON with its nodes, events and, for a task track, route
     * times, then a File array of every attachment gathered. Both entries are added only after all
     * JSON is built, so a JSONException yields an empty list.
     */
    public List<Object> setJsonAndFile(TrackService trackService, Track track, List<Event> events) {
        List<Object> list = new ArrayList<Object>();
        JSONArray nodeJsonArray = new JSONArray();
        // A fresh list per call, so files from an earlier call are not sent again; dealEvent below
        // adds to this same list.
        files = new ArrayList<File>();
        try {
            List<TrackNode> list2 = trackService.findNodes(track.getId());
            // routenodeid is reset for each node, so each node's JSON carries only its own route
            // node ids.
            String routenodeid = "";
            for (TrackNode trackNode : list2) {
                routenodeid = "";
                if (trackNode.getRouteNode() != null) {
                    for (RouteNode routeNode : trackNode.getRouteNode()) {
                        if (StringUtils.isNotBlank(routenodeid)) {
                            // Route node ids are joined with commas, for example ids 4 and 7 give
                            // "4,7".
                            routenodeid = routenodeid + ","
                                    +  routeNode.getId().toString();
                        } else {
                            routenodeid =routeNode.getId().toString();
                        }
                    }
                }
                if (StringUtils.isNotBlank(trackNode.getImg())) {
                    String[] strImgs = trackNode.getImg().split(",");
                    String newImg = "";
                    for (String s :strImgs){
                        // Only non-blank paths whose file exists are kept; for example
                        // "/x/a.jpg,/x/gone.jpg" with gone.jpg missing becomes "a.jpg" with one
                        // file added.
                        if (StringUtils.isNotBlank(s)&&new File(s).exists()){
                            files.add(new File(s));
                            if(StringUtils.isNotBlank(newImg)){
                                newImg = newImg +"," + FilenameUtils.getName(s);
                            }else {
                                newImg = FilenameUtils.getName(s);
                            }
                        }
                    }
                    // The node object itself now holds bare names, which toJson then serializes.
                    trackNode.setImg(newImg);
                }
                if (StringUtils.isNotBlank(trackNode.getVoice())) {
                    String[] voiceStrings = trackNode.getVoice().split(",");
                    String voices="";
                    for(String s:voiceStrings){
                        if (StringUtils.isNotBlank(s)&&new File(s).exists()){
                            files.add(new File(s));
                            if(StringUtils.isNotBlank(voices)){
                                voices = voices + ","+ FilenameUtils.getName(s);
                            }else {
                                voices = FilenameUtils.getName(s);
                            }
                        }
                    }
                    trackNode.setVoice(voices);
                }
                if (StringUtils.isNotBlank(trackNode.getMedia())) {
                    String[] mediaStrings = trackNode.getMedia().split(",");
                    String medias="";
                    for(String s:mediaStrings){
                        if (StringUtils.isNotBlank(s)&&new File(s).exists()){
                            files.add(new File(s));
                            if (StringUtils.isNotBlank(medias)){
                                medias = medias+","+FilenameUtils.getName(s);
                            }else {
                                medias = FilenameUtils.getName(s);
                            }
                        }
                    }
                    trackNode.setMedia(medias);
                }
                JSONObject json = trackNode.toJson();
                // The routeNode key is added only when the node has at least one route node.
                if (StringUtils.isNotBlank(routenodeid)) {
                    json.put("routeNode", routenodeid);
                }
                nodeJsonArray.put(json);
            }
            JSONObject trackJson = track.toJson();
            // Event files are appended after all node files, since dealEvent writes to the same
            // list.
            JSONArray eventJosnes = dealEvents(events);
            trackJson.put("nodes", nodeJsonArray);
            // The events key is left out when there are no events.
            if (eventJosnes.length() > 0) {
                trackJson.put("events", eventJosnes);
            }
            if (track.getTask()!=null){
                trackJson.put("task",track.getTask().getId());
                // Created on first use with the Activity, and dealTimes also relies on this field
                // being set.
                if (routeService==null){
                    routeService = new RouteService(context);
                }
                List<RouteTime> list3 = routeService.getTimes(track.getId());
                trackJson.put("times",dealTimes(list3));
            }
            list.add(trackJson);
            list.add(files.toArray(new File[0]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Turns route times into JSON with each one's node id, first filling in and saving the
     * logged-in user for entries with user id 0 or a blank name. Any exception returns null, and
     * org.json's put with a null value removes the key, so the track JSON then has no times.
     */
    public JSONArray dealTimes(List<RouteTime> times){
        try {
        JSONArray jsonArray = new JSONArray();
            if (times !=null){
                for (RouteTime routeTime : times){
                    if (routeTime.getUserId().intValue()==0||StringUtils.isBlank(routeTime.getUserName())){
                        routeTime.setUserId(AppContext.getLoginUser().getId());
                        routeTime.setUserName(AppContext.getLoginUser().getRealName());
                        routeService.saveRouteTime(routeTime);
                    }
                    JSONObject jsonObject = routeTime.toJson();
                    jsonObject.put("nodeId",routeTime.getRouteNode().getId());
                    jsonArray.put(jsonObject);
                }
            }
            return jsonArray;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * A null list gives an empty array, and each event's attachment files join the current files
     * list.
     */
    public JSONArray dealEvents(List<Event> events) {
        JSONArray array = new JSONArray();
        if (events != null) {
            for (Event event : events) {
                array.put(dealEvent(event));
            }
        }
        return array;
    }

    /**
     * Sends only the user's id and the file name of the cached image, without its directory.
     */
    public JSONObject dealLoginUserVO(LoginUser loginUser) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", loginUser.getId());
            object.put("img", FilenameUtils.getName(loginUser.getCacheImg()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public void uploadObject(String url, String jsonString) {

    }

}
