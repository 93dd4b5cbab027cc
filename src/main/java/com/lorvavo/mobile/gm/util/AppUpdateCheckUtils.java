/*
 * Checks the server for a newer build of this app and, if one is offered, guides the user through
 * download and install. checkUpdate tests the network and calls getAppVersion. If that request
 * fails it is retried against the base URL in R.string.update_url, and a reply with code 0 passes
 * its result to updateApp's dialog. Choosing update shows a progress dialog and binds
 * DownloadService; the progress callback unbinds at completion and enables the install button.
 * When there is no network, no update or an error, the activity in toActivityClass is started if
 * set, and most of these paths also finish the current activity.
 */
package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.service.DownloadService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新
 */

public class AppUpdateCheckUtils {

    protected final String TAG = "UploadUtils";

    /**
     * Value of the response's code field meaning an update is described in result; any other code
     * counts as no update.
     */
    private static final int REQUEST_SUCCEED_CODE = 0;

    private static AppUpdateCheckUtils appUpdateCheckUtils;
    /**
     * Activity to continue to when no update is installed; when null, nothing is started.
     */
    private Class toActivityClass;

    private Activity mActivity;
    private AlertDialog alertDialogNewVersion;
    private ProgressDialog progress;

    private AppUpdateCheckUtils(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public Class getToActivityClass() {
        return toActivityClass;
    }

    public void setToActivityClass(Class toActivityClass) {
        this.toActivityClass = toActivityClass;
    }

    /**
     * Returns the cached instance only for the same activity. A different activity replaces it,
     * discarding the old dialogs and toActivityClass, so the target class must be set again after
     * a call with a new activity.
     */
    public static AppUpdateCheckUtils getInstants(Activity activity) {
        if (appUpdateCheckUtils == null || appUpdateCheckUtils.mActivity != activity) {
            appUpdateCheckUtils = new AppUpdateCheckUtils(activity);
        }
        return appUpdateCheckUtils;
    }

    public void checkUpdate() {
        if (alertDialogNewVersion != null && !alertDialogNewVersion.isShowing() && progress != null && !progress.isShowing()) {
            return;
        }
        // With neither Wi-Fi nor a connection it shows a toast and moves on to toActivityClass,
        // without finishing the current activity.
        if (!SysUtils.isWIFIEnabled(mActivity) && !SysUtils.isConntected(mActivity)) {
            SToast.show(mActivity, "当前无网络，请检查手机网络情况！");
            if (toActivityClass != null) {
                mActivity.startActivity(new Intent(mActivity, toActivityClass));
            }
        } else {
            LogUtils.i("getAppVersion");
            getAppVersion();
        }
    }

    /**
     * Sends the package name and the current version code. A transport error falls through to
     * getAppVersionHttps.
     */
    private void getAppVersion() {
        AsyncWebClient webClient = AsyncWebClient.getInstance();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("name", mActivity.getPackageName());
        paramsMap.put("versionCode", String.valueOf(AppUpdateCheckUtils.getAppVersionCode(mActivity)));
        webClient.post("/api/protal/app/checkAppVersion",
                paramsMap, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {  //code: 0 成功
                        LogUtils.d(response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getInt("code") == REQUEST_SUCCEED_CODE) {
                                JSONObject jsonObject = object.getJSONObject("result");
                                updateApp(jsonObject);
                            } else {
                                if (toActivityClass != null) {
                                    mActivity.startActivity(new Intent(mActivity, toActivityClass));
                                }
                                mActivity.finish();
                            }
                        } catch (JSONException e) {
                            if (toActivityClass != null) {
                                mActivity.startActivity(new Intent(mActivity, toActivityClass));
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        getAppVersionHttps();
                    }
                });
    }

    /**
     * Second attempt, using the full URL from R.string.update_url with the same parameters. Every
     * failure here, including a transport error, finishes the activity, and there is no further
     * retry.
     */
    private void getAppVersionHttps() {
        AsyncWebClient webClient = AsyncWebClient.getInstance();
        final int versionCode = AppUpdateCheckUtils.getAppVersionCode(mActivity);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("name", mActivity.getPackageName());
        paramsMap.put("versionCode", String.valueOf(versionCode));
        webClient.postWithBaseURL(mActivity.getString(R.string.update_url),
        paramsMap, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {  //code: 0 成功
                LogUtils.d(response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("code") == REQUEST_SUCCEED_CODE) {
                        JSONObject jsonObject = object.getJSONObject("result");
                        updateApp(jsonObject);
                    } else {
                        if (toActivityClass != null) {
                            mActivity.startActivity(new Intent(mActivity, toActivityClass));
                        }
                        mActivity.finish();
                    }
                } catch (JSONException e) {
                    if (toActivityClass != null) {
                        mActivity.startActivity(new Intent(mActivity, toActivityClass));
                    }
                    mActivity.finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (toActivityClass != null) {
                    mActivity.startActivity(new Intent(mActivity, toActivityClass));
                }
                mActivity.finish();
            }
        }, TAG);
    }

    /**
     * 取得软件版本号
     */
    private static int getAppVersionCode(Context context) {
        // Stays 0 if the package lookup fails, so version code 0 is then sent.
        int versioncode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versioncode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtils.e("getAppVersion");
        }
        LogUtils.d("该应用的版本号: " + versioncode);
        return versioncode;
    }

    /**
     * Ties the download service's progress to the progress dialog; the binder is cast to
     * DownloadService.DownloadBinder.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            DownloadService downloadService = binder.getService();
            //接口回调,下载进度
            downloadService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(float fraction) {
                    // fraction runs from 0 to 1 and is shown as a percentage: 0.375 becomes (int)
                    // 37.5 = 37.
                    progress.setProgress((int) (100 * fraction));
                    // Completion is detected by exact equality with 1.0f; isBindService keeps a
                    // repeated 1.0 report from unbinding twice.
                    if (fraction == 1.0f) {
                        if(isBindService) {
                            progress.setProgress(100);
                            mActivity.unbindService(conn);
                            isBindService = false;
                            // The install button is disabled in initProgressBar and becomes usable
                            // only here.
                            progress.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Holds bindService's result while bound; it is cleared once the download completes and the
     * service is unbound.
     */
    private boolean isBindService;
    /**
     * Every key read here must be present. A missing url, hint, version_name or is_force throws
     * before the dialog is shown, and the catch only prints it, which leaves no dialog and no
     * navigation.
     */
    private void updateApp(JSONObject result) {
        try {

            final String apkUrl = result.getString("url");
            String updateVerHint = result.getString("hint");
            final String versionName = result.getString("version_name");
            int isForcedUpdate = result.getInt("is_force");

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            alertDialogNewVersion = builder.create();
            // Not cancelable, so the back key cannot dismiss it and the user must pick a button.
            alertDialogNewVersion.setCancelable(false);
            alertDialogNewVersion.setTitle("发现新版本:" + versionName);
            alertDialogNewVersion.setMessage("更新内容：\n" + updateVerHint);
            alertDialogNewVersion.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialogNewVersion.dismiss();
                    // An empty url only dismisses the dialog; nothing further happens.
                    if (TextUtils.isEmpty(apkUrl)) return;
                    downLoadCs(apkUrl);
                }
            });

            if (isForcedUpdate != 0) {
                alertDialogNewVersion.setButton(AlertDialog.BUTTON_NEGATIVE, "跳过", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialogNewVersion.dismiss();
                        if (toActivityClass != null) {
                            mActivity.startActivity(new Intent(mActivity, toActivityClass));
                        }
                        mActivity.finish();
                    }
                });
            }

            alertDialogNewVersion.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show is called before getButton because AlertDialog buttons exist only once the dialog is
     * shown; the install button then stays disabled until the progress listener reports
     * completion.
     */
    private void initProgressBar() {
        progress = new ProgressDialog(mActivity);
        progress.setTitle("提示");
        progress.setMessage("安装包正在下载中...");

        progress.setButton(ProgressDialog.BUTTON_POSITIVE, "安装新版本！",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Installs mobVideo.apk from the app's external files directory under
                        // DownloadService.APP_DOWNLOAD_PATH, then finishes the activity.
                        AppUtils.installApp(mActivity.getExternalFilesDir(DownloadService.APP_DOWNLOAD_PATH).getAbsolutePath() + File.separator + "mobVideo.apk");
                        mActivity.finish();
                    }
                });
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(1);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        progress.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The progress dialog is created before binding, so it exists when the first progress callback
     * arrives. The URL travels as the download_url extra, and BIND_AUTO_CREATE starts the service
     * if needed.
     */
    private void downLoadCs(final String url) {
        initProgressBar();
        Intent intent = new Intent(mActivity, DownloadService.class);
        intent.putExtra("download_url", url);
        isBindService = mActivity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

}
