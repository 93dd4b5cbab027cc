/*
 * Binding this service starts an update download. onBind reads the URL extra, empties the app's
 * external Download/App folder and enqueues a DownloadManager request that saves to track.apk
 * there. A content observer on the downloads provider triggers polling on a single-thread
 * executor. The polling queries bytes so far and total size and posts them to downLoadHandler,
 * which reports the fraction to the static listener. The completion broadcast stops polling,
 * starts installing track.apk and reports 1.0; onDestroy unregisters the receiver and observer and
 * stops polling.
 */
package com.lorvavo.mobile.gm.util.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.lorvavo.mobile.gm.R;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {

    /**
     * This subfolder of the app's external files dir is used three times: to clear old files, as
     * the download destination and to find the APK for install.
     */
    public static final String APP_DOWNLOAD_PATH = Environment.DIRECTORY_DOWNLOADS + File.separator + "App";
    public static final int HANDLE_DOWNLOAD = 1;
    public static final String SP_DOWNLOAD_URL = "download_url";
    public static final float UNBIND_SERVICE = 1.0F;
    /**
     * This field is static, so one listener is shared by every instance and calls to
     * setOnProgressListener on any instance replace it.
     */
    public static OnProgressListener onProgressListener;
    private ScheduledExecutorService scheduledExecutorService;
    private DownloadChangeObserver downloadObserver;
    private BroadcastReceiver downLoadBroadcast;
    private DownloadManager downloadManager;
    private DownloadBinder binder;
    /**
     * This id is returned by enqueue and filters every progress query to this one download.
     */
    private long downloadId;
    private String downloadUrl;

    /**
     * The handler is built with the no-argument constructor, so it runs on the looper of the
     * thread that creates the service.
     */
    public Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onProgressListener != null && HANDLE_DOWNLOAD == msg.what) {
                // arg1 is bytes so far and arg2 the total. The -1 defaults from a query that found
                // no row, and a total of zero, are dropped instead of reported.
                if (msg.arg1 < 0 || msg.arg2 <= 0) {
                    return;
                }
                // For example, arg1 = 512 and arg2 = 2048 give 0.25.
                float p = msg.arg1 / (float) msg.arg2;
                onProgressListener.onProgress(p);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind reads the URL from the SP_DOWNLOAD_URL extra and starts a fresh download.
        downloadUrl = intent.getStringExtra(SP_DOWNLOAD_URL);
        // Empties the folder before the new request; install later looks up the fixed name
        // track.apk in that same folder.
        removeOldApk();
        downloadApk(downloadUrl);
        return binder;
    }

    private void removeOldApk() {
        File externalFilesDir = getExternalFilesDir(APP_DOWNLOAD_PATH);
        if (externalFilesDir != null) {
            String path = externalFilesDir.getAbsolutePath();
            FileUtils.deleteAllInDir(path);
            LogUtils.i(externalFilesDir.getAbsolutePath());
        }
    }

    private void downloadApk(String url) {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The observer's constructor also creates the executor, so the executor exists before any
        // change notification arrives, and the observer is registered before enqueue so changes
        // from the start are seen.
        downloadObserver = new DownloadChangeObserver();
        registerContentObserver();

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);
        request.setDestinationInExternalFilesDir(this, APP_DOWNLOAD_PATH, "track.apk");
        LogUtils.i(APP_DOWNLOAD_PATH,"track.apk");
        request.setAllowedOverRoaming(true);
        request.setTitle(Utils.getApp().getString(R.string.app_update));
        request.setDescription(Utils.getApp().getString(R.string.app_update_detail));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The MIME type comes from the URL's file extension, for example "apk" for a URL ending in
        // ".apk"; it is null when the extension has no known type.
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(url)));
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        // enqueue uses the local manager, while queries use the downloadManager field; both come
        // from the same system service.
        downloadId = manager.enqueue(request);
        registerBroadcast();
    }

    /**
     * Listens for download completion and notification clicks; the receiver is registered on the
     * service's own context.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(downLoadBroadcast, intentFilter);
    }

    private void unregisterBroadcast() {
        if (downLoadBroadcast != null) {
            unregisterReceiver(downLoadBroadcast);
            // Clearing the field makes a second call do nothing.
            downLoadBroadcast = null;
        }
    }

    private void registerContentObserver() {
        if (downloadObserver != null) {
            Uri uri = Uri.parse("content://downloads/my_downloads");
            // Passing false means only changes to this exact URI are reported, not to its child
            // URIs.
            getContentResolver().registerContentObserver(uri, false, downloadObserver);
        }
    }

    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * Shuts down the polling executor and drops progress messages still queued on the handler. It
     * is called both on completion and in onDestroy; the isShutdown check makes the second call
     * harmless.
     */
    private void close() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (downLoadHandler != null) {
            downLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    private class DownloadChangeObserver extends ContentObserver {

        DownloadChangeObserver() {
            // Change notifications are delivered on downLoadHandler's thread.
            super(downLoadHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Once close has shut the executor, later notifications are ignored; scheduling on a
            // shut-down executor would throw RejectedExecutionException.
            if (scheduledExecutorService.isShutdown()) {
                return;
            }
            // Each notification that gets here schedules a task on the executor that runs
            // updateProgress every millisecond, starting immediately.
            scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.MILLISECONDS);
        }
    }

    private class DownLoadBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // Queued progress messages are cleared first, so none arrive after the final
                    // 1.0 below.
                    close();
                    File externalFilesDir = context.getExternalFilesDir(APP_DOWNLOAD_PATH);
                    // The path is rebuilt from the same folder and the same fixed file name used
                    // as the request destination.
                    AppUtils.installApp(externalFilesDir.getAbsolutePath() + File.separator + "track.apk");
                    if (onProgressListener != null) {
                        onProgressListener.onProgress(1.0F);
                    }
                    break;
                case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                    break;
                default:
                    break;
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Runs on the executor thread. It sends bytes so far as arg1, total as arg2 and the boxed
     * status as obj.
     */
    private void updateProgress() {
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        downLoadHandler.sendMessage(downLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1],
                bytesAndStatus[2]));
    }

    /**
     * 通过query查询下载状态，包括已下载数据大小，总大小，下载状态
     */
    private int[] getBytesAndStatus(long downloadId) {

        // The defaults -1, -1, 0 remain when no row matches the id; the handler then discards the
        // message.
        int[] bytesAndStatus = new int[] { -1, -1, 0 };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor c = downloadManager.query(query)) {
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        return bytesAndStatus;
    }

    /**
     * Writes the static field, so the listener applies to all instances.
     */
    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    public interface OnProgressListener {
        void onProgress(float progress);
    }

    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Order of shutdown: the receiver and observer are removed, then polling is stopped and
     * pending messages dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
        unregisterContentObserver();
        close();
    }
}
