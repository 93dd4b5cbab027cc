/*
 * JobService that, when created, schedules itself as a persisted periodic job with id 1 and a
 * 30-second period. On each run it scans the running processes for one named after the package. If
 * none is found, a login user exists and the user_login preference is 0, it starts the app's
 * launch intent. Each job run completes synchronously.
 */
package com.lorvavo.mobile.gm.message.service;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.service.LogService;

import java.util.List;

/**
 * Description: 守护服务, 每次启动验证app进程存活情况, 如果进程销毁, 则启动app, 设置30秒定时
 */

public class DaemonService extends JobService {

    private String mProessName;

    @Override
    public void onCreate() {
        // Scheduling from onCreate with the fixed id replaces any job already registered under
        // that id, so repeated creation does not add duplicate jobs.
        super.onCreate();

        // 记录包名, 用于判断app进程是否存活
        mProessName = getPackageName();

        startJobSheduler();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        boolean isAppRunning = false;

        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The loop keeps scanning after a match; a single matching process name is enough to
            // set the flag.
            if (appProcess.processName.equals(mProessName)) {
                isAppRunning = true;
            }
        }

        if (!isAppRunning) {
            // 进程被kill, 做判断操作保证用户登录状态不会轻易退出
            boolean loginFlag = AppPrefs.getSharedInt(this, "user_login", 1) == 0;
            if (AppContext.getLoginUser() != null && loginFlag) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(mProessName);
                startActivity(intent);
            }
        }
        // Returning false tells the scheduler the work is finished, so jobFinished never needs to
        // be called.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void startJobSheduler() {
        try {
            int JOB_ID = 1;
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                    new ComponentName(getPackageName(), DaemonService.class.getName()));
            // 每30秒回调一次onStartJob方法
            builder.setPeriodic(30000L);
            // 系统重启是否保留定时
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            LogService.log(e);
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not rescheduled by this callback.
        return false;
    }
}
