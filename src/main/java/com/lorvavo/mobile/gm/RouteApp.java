/*
 * Acts as the process-wide application object. On start it sets up storage, the service URL
 * prefix, downloads and the push channel in every process. Only when it runs in the main process
 * does it go on to set up crash handling, city-specific assets and cleanup, map licensing,
 * screen-scale preferences, speech, crash reporting and the shared upload manager. Static fields
 * hand the context, resources and upload manager to the rest of the app. Each upload method first
 * posts for a token, then passes the file to the shared upload manager and reports the result,
 * progress and cancellation through one listener, so uploads depend on onCreate having finished in
 * the main process.
 */
package com.lorvavo.mobile.gm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RomUtils;
import com.esri.android.runtime.ArcGISRuntime;
import com.iflytek.cloud.SpeechUtility;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.context.ResourceManager;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.service.DaemonService;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.CacheUtils;
import com.lorvavo.mobile.gm.util.CrashHandler;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.liulishuo.filedownloader.FileDownloader;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.litepal.LitePal;

/**
 * Holds application-wide state in static fields, so code without an Activity reference can reach
 * the context, resources and uploader.
 */
public class RouteApp extends Application {
    /**
     * Assigned only inside the main-process branch of onCreate, so getInstance returns null in any
     * other process.
     */
    private static RouteApp app;

    /**
     * Set before the process check, so every process of the app has it; getContext and
     * getObjectContext both return this same value.
     */
    public static Context context;
    private Handler handler;
    public static String url_prefix;
    /**
     * One shared instance created by initUploadManager; the three upload methods call put on it,
     * so it is null until the main process has finished onCreate.
     */
    private static UploadManager uploadManager;
    public static NotificationManager notificationManager;
    public static Resources resources;
    public static String cityName;
    /**
     * Drawable chosen from cityName: the "CQ" icon for that city and the other icon for every
     * other value.
     */
    public static int launcherIconId;

    @Override
    public void onCreate() {
        super.onCreate();

        LitePal.initialize(this);

        context = getApplicationContext();
        url_prefix = getString(R.string.service_url);
        FileDownloader.setupOnApplicationOnCreate(this);
        initCloudChannel(this);
        // Compares the package name with the name of the current process; a secondary process has
        // a different name, and a null from getCurProcessName also fails equals, so all setup
        // inside this block runs only in the main process.
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext()))) {
            CrashHandler.getInstance().initCrash(this);
            cityName = getString(R.string.city_name);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            resources = this.getResources();
            // Must follow the cityName assignment above, because clearOldData reads it; it also
            // uses the static context set earlier.
            clearOldData();
            initArcGisLogoClean();
            app = this;
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Stores the display size as a ratio to a 1080x1920 base, written as strings; for
            // example a 720x1280 screen gives 720 / 1080.0 = 0.666... for scaleWidth and 1280 /
            // 1920.0 = 0.666... for scaleHeight.
            AppPrefs.putSharedString(this, "scaleWidth", String.valueOf(display.getWidth() / 1080.0));
            AppPrefs.putSharedString(this, "scaleHeight", String.valueOf(display.getHeight() / 1920.0));

            SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID");
            // The daemon service is started only on API 21 or later and only for the "CQ" city.
            if (Build.VERSION.SDK_INT >= 21 && cityName.equals("CQ")) {
                startService(new Intent(this, DaemonService.class));
            }
            switch (cityName) {
                case "CQ":
                    launcherIconId = R.drawable.ic_launcher_cq;
                    break;
                default:
                    launcherIconId = R.drawable.ic_launcher_gz;
                    break;
            }
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
            // Creates the shared uploader used by the static upload methods; without this call
            // their put calls would reach a null field.
            initUploadManager(this);
        }
    }

    private void clearOldData() {
        SharedPreferences sp = context.getSharedPreferences("config", MODE_PRIVATE);
        // One-time wipe guarded by the "cleared" flag in the "config" preferences, and only for
        // the "CQ" city; for other cities the flag is never read or set.
        if (cityName.equals("CQ") && !sp.getBoolean("cleared", false)) {
            CacheUtils.DeleteFile(new File("data/data/" + getPackageName()));
            // commit writes synchronously, so the flag is stored before startup continues and the
            // wipe does not repeat on the next launch.
            sp.edit().putBoolean("cleared", true).commit();
        }
    }

    @Override
    public void onTerminate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        exit();
        super.onTerminate();
    }

    public boolean isDebug() {
        return true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler gethandler() {
        return this.handler;
    }

    public static RouteApp getInstance() {
        return app;
    }

    public static Context getContext() {
        return RouteApp.context;
    }

    /**
     * Closes the ORM database helper, releases ResourceManager, then kills the current process; an
     * exception while closing the helper is printed and does not stop the release or the kill.
     */
    public void exit() {
        try {
            DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
            if (helper != null) {
                helper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResourceManager.release();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void initArcGisLogoClean() {
        ABLogUtil.i("initArcGisLogoClean");
        ArcGISRuntime.setClientId(getResources().getString(R.string.client_id));
        ArcGISRuntime.License.setLicense("YOUR_ARCGIS_LICENSE_STRING");
    }

    public static Context getObjectContext() {
        return context;
    }

    /**
     * Finds the calling process's name by matching its pid against the running app processes that
     * ActivityManager reports, and returns null when no entry matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Builds a key of the form trackManager/<path>/<yyyy-MM-dd>/<random UUID>, so keys are grouped
     * by the caller's folder and by day, and the fresh UUID makes each call distinct; for path
     * "photo" the result looks like trackManager/photo/<today>/<uuid>.
     */
    public static String getQnkey(String path) {
        String key = "trackManager/" + path + "/";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        key += simpleDateFormat.format(new Date()) + "/";
        UUID uuid = UUID.randomUUID();
        key += uuid;
        return key;
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudChannel(Context applicationContext) {
        // Runs in every process, before the main-process check, so each process registers with the
        // push service; success and failure are only logged.
        PushServiceFactory.init(applicationContext);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.d();
                Log.d("initCloudChannel", "init cloudchannel success");
                Log.d("initCloudChannel", pushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("initCloudChannel", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);

            }
        });
    }

    /**
     * Uploads the file under a generated key; the key keeps the file's extension.
     */
    public static void upLoadFile(final String imgPath, final String type,
                                  final FileUploaderListener listener) {
        // Posts to the token endpoint with no body; the upload itself starts only inside
        // onSuccess, so the whole flow is asynchronous and the listener is the caller's only way
        // to learn the outcome.
        AsyncWebClient.getInstance().post(context.getString(R.string.qiniu_token), null, new VolleyCallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject != null) {
                    // Three failure paths report through onKeyError: a reply that parses to null,
                    // a code other than JSON_RESULT_OK, and a missing or empty token in "result".
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        String token = jsonObject.getString("result");
                        if (token != null && token.length() > 0) {
                            // The key is getQnkey(type) plus a dot and the text after the last dot
                            // of the path; for "/sdcard/a.jpg" with type "photo" that gives
                            // trackManager/photo/<day>/<uuid>.jpg. With no dot, lastIndexOf gives
                            // -1 and the whole path becomes the suffix.
                            uploadManager.put(imgPath, getQnkey(type) + "." + imgPath.substring(imgPath.lastIndexOf(".") + 1), token, new UpCompletionHandler() {
                                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                                    listener.onComplete(key, info, response);
                                    ABLogUtil.i("qiniu" + key + ",\r\n " + info + ",\r\n " + response);
                                }
                            }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                public void progress(String key, double percent) {
                                    listener.progress(key, percent);
                                }
                            }, new com.qiniu.android.storage.UpCancellationSignal() {
                                public boolean isCancelled() {
                                    return listener.isCancelled();
                                }
                            }));
                        } else {
                            Exception e = new Exception("无效token！");
                            listener.onKeyError(e);
                            ABLogUtil.e(e.getMessage());
                        }
                    } else {
                        Exception e = new Exception("获取token失败！");
                        listener.onKeyError(e);
                        ABLogUtil.e(e.getMessage());
                    }
                } else {
                    Exception e = new Exception("获取token返回失败！");
                    listener.onKeyError(e);
                    ABLogUtil.e(e.getMessage());
                }
            }

            // A failed token request is reported the same way as a bad reply, through onKeyError,
            // so the listener can tell them apart only by message.
            @Override
            public void onError(VolleyError error) {
                Exception e = new Exception("七牛token获取error，请重试！");
                listener.onKeyError(e);
                ABLogUtil.e(e.getMessage());
            }
        });
    }

    /**
     * Uploads a log file with the same token flow as upLoadFile, but it passes the File itself and
     * builds a fixed key rather than a dated random one.
     */
    public static void upLoadLog(final File upFile, final FileUploaderListener listener) {
        AsyncWebClient.getInstance().post(context.getString(R.string.qiniu_token), null, new VolleyCallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject != null) {
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        String token = jsonObject.getString("result");
                        if (token != null && token.length() > 0) {
                            uploadManager.put(upFile, "track/AppLog/" + RomUtils.getRomInfo().getName() + "/" + upFile.getName(), token, new UpCompletionHandler() {
                                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                                    listener.onComplete(key, info, response);
                                    ABLogUtil.i("qiniu" + key + ",\r\n " + info + ",\r\n " + response);
                                }
                            }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                public void progress(String key, double percent) {
                                    listener.progress(key, percent);
                                }
                            }, new com.qiniu.android.storage.UpCancellationSignal() {
                                public boolean isCancelled() {
                                    return listener.isCancelled();
                                }
                            }));
                        } else {
                            Exception e = new Exception("无效token！");
                            listener.onKeyError(e);
                            ABLogUtil.e(e.getMessage());
                        }
                    } else {
                        Exception e = new Exception("获取token失败！");
                        listener.onKeyError(e);
                        ABLogUtil.e(e.getMessage());
                    }
                } else {
                    Exception e = new Exception("获取token返回失败！");
                    listener.onKeyError(e);
                    ABLogUtil.e(e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Exception e = new Exception("七牛token获取error，请重试！");
                listener.onKeyError(e);
                ABLogUtil.e(e.getMessage());
            }
        });
    }

    /**
     * Variant in which the caller supplies the local path, as fileName, and the full storage key;
     * no key is generated here.
     */
    public static void upLoadFile(String fileName, final String key, final String filePath,
                                  final FileUploaderListener listener) {
        AsyncWebClient.getInstance().post(context.getString(R.string.qiniu_token), null, new VolleyCallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject != null) {
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        String token = jsonObject.getString("result");
                        if (token != null && token.length() > 0) {
                            // The complete callback's own key parameter shadows the outer key
                            // argument, so the listener receives the key that the uploader
                            // reports.
                            uploadManager.put(fileName, key, token, new UpCompletionHandler() {
                                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                                    listener.onComplete(key, info, response);
                                    ABLogUtil.i("qiniu" + key + ",\r\n " + info + ",\r\n " + response);
                                }
                            }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                public void progress(String key, double percent) {
                                    listener.progress(key, percent);
                                }
                            }, new com.qiniu.android.storage.UpCancellationSignal() {
                                public boolean isCancelled() {
                                    return listener.isCancelled();
                                }
                            }));
                        } else {
                            Exception e = new Exception("无效token！");
                            listener.onKeyError(e);
                            ABLogUtil.e(e.getMessage());
                        }
                    } else {
                        Exception e = new Exception("获取token失败！");
                        listener.onKeyError(e);
                        ABLogUtil.e(e.getMessage());
                    }
                } else {
                    Exception e = new Exception("获取token返回失败！");
                    listener.onKeyError(e);
                    ABLogUtil.e(e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Exception e = new Exception("七牛token获取error，请重试！");
                listener.onKeyError(e);
                ABLogUtil.e(e.getMessage());
            }
        });
    }

    private void initUploadManager(RouteApp app) {
        // Chunks are 512 KB (524288 bytes) and the threshold is 1 MB (1048576 bytes): a 3 MB file
        // is above the threshold and goes up in 6 chunks, while a 500 KB file is sent in one
        // request. Timeouts are in seconds: 10 to connect and 60 to wait for a response.
        Configuration config = new Configuration.Builder().chunkSize(512 * 1024) // 分片上传时，每片的大小
                .putThreshhold(1024 * 1024) // 启用分片上传阀值
                .connectTimeout(10) // 链接超时（秒）
                .useHttps(true) // 是否使用https上传域名
                .responseTimeout(60) // 服务器响应超时（秒）
                .zone(FixedZone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP
                .build();
// 重用uploadManager。一般地，只需要创建一个uploadManager对象
        uploadManager = new UploadManager(config);

    }
}
