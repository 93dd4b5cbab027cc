/*
 * Settings screen that opens feature screens, edits stored preferences and runs the app update
 * check. onCreate builds the event and track services and wires the menu buttons in
 * initEventListener. It then creates a Handler for UpdateService to report to and starts one
 * update check right away; the handler shows a new-version prompt, an up-to-date note or a network
 * error, or installs the downloaded package. Which menu entries are visible depends on the package
 * name. initLogin runs from onResume and after each returned result, and switches the header
 * between the login button and the user's name and picture. Most screens are started for a result
 * so that onActivityResult can refresh login state, record the update flag or close this screen.
 */
package com.lorvavo.mobile.gm.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.UpdateService;
import com.lorvavo.mobile.gm.util.DataSynEventTask;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.ImgTxtArrowBtn;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.lorvavo.mobile.gm.widget.SetAdapter;
import com.lorvavo.mobile.gm.widget.ShakeAdapter;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置模块
 */
public class SetActivity extends LeafActivity {

    /**
     * Same object as this, kept as a Context so the handler, lambdas and anonymous listeners can
     * use it directly.
     */
    private Context activity;
    private EventService eventService;
    private SetAdapter setAdapter;
    @Component(R.id.before_login)
    private LinearLayout before_login;
    @Component(R.id.after_login)
    private ImgTxtArrowBtn after_login;
    @Component(R.id.btn_shakedis)
    private ImgTxtArrowBtn btn_shakedis;
    @Component(R.id.btn_version)
    private ImgTxtArrowBtn btn_version;
    private TextView tvVersion;
    /**
     * Read from PackageManager in initEventListener and reused in the up-to-date text of the
     * handler.
     */
    private String versionName;
    /**
     * Null until a child screen returns APP_UPDATE_LOADING with an "app_update" extra; the version
     * button then forwards it to VersionActivity.
     */
    private String updateFlag;
    private UpdateService updateService;
    private Handler controlHandler;
    /**
     * Held in a field so the cancel button listener created with the photo quality dialog can
     * dismiss that same dialog.
     */
    private AlertDialog currentDialog;
    private TrackService trackService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        trackService = new TrackService(this);
        eventService = new EventService(this);
        initEventListener();
        // Must exist before UpdateService is constructed, because it is passed to it. The
        // no-argument Handler binds to the looper of the thread running onCreate (the main
        // thread), so handleMessage can change views directly.
        controlHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj is read as a JSONObject with "url" and "is_force"; a missing key or
                    // wrong type throws into the outer catch, so only the "发现新版本" text change
                    // remains.
                    case Constants.MSG_WHAT_UPDATEAPP:
                        tvVersion.setText("发现新版本");
                        try {
                            JSONObject jv = (JSONObject) msg.obj;
                            final String apkUrl = jv.getString("url");
                            final PromptDialog dlg = new PromptDialog(activity);
                            dlg.setCancelable(false);
                            dlg.setMessage("发现新版本，是否更新");
                            dlg.setNegativeButton("跳过").setOnClickListener(v -> {
                                try {
                                    if (jv.getInt("is_force") == 0) {
                                        RouteApp.getInstance().exit();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dlg.dismiss();
                            });
                            // Accepting dismisses the prompt and starts UpdateService with the
                            // package address under the "appinstallurl" extra.
                            dlg.setPositiveButton("更新").setOnClickListener(v -> {
                                dlg.dismiss();
                                try {
                                    Intent intent = new Intent(activity, UpdateService.class);
                                    intent.putExtra("appinstallurl", apkUrl);
                                    activity.startService(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case Constants.MSG_WHAT_NOTUPDATE:
                        // Puts the version back into the text with an up-to-date note and stops
                        // UpdateService, since there is nothing to download.
                        tvVersion.setText("当前版本：" + versionName + "\n已是最新版本");
                        activity.stopService(new Intent(activity, UpdateService.class));
                        break;
                    case Constants.MSG_WHAT_DOWNLOADERROR:
                        prompt("网络连接失败");
                        break;
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS:
                        // The download is expected at "inc.apk" inside the "apk" app directory
                        // from EnvirUtils; after handing it to installApk the service is stopped.
                        updateService.installApk(new File(EnvirUtils.getAppDirectory("apk") + "/" + "inc.apk"), activity);
                        activity.stopService(new Intent(activity, UpdateService.class));
                        break;
                    default:
                        break;
                }
            }
        };
        // Created after initEventListener. That is fine because the version text listener reads
        // updateService only when it is clicked, and by then it has been assigned.
        updateService = new UpdateService(this, controlHandler);
        updateService.checkUpdate();

        // 按包名显示不同的菜单项
        String pName = AppUtils.getAppPackageName();
        // Only the package "com.lorvavo.mobile.gmcqsf" shows the organ, effect, enterprise and peasant
        // entries with their separators, and hides event and task. Every other package gets the
        // opposite set.
        switch (pName) {
            case "com.lorvavo.mobile.gmcqsf":
                findViewById(R.id.btn_event).setVisibility(View.GONE);
                findViewById(R.id.btn_task).setVisibility(View.GONE);
                findViewById(R.id.btn_organ).setVisibility(View.VISIBLE);
                findViewById(R.id.view_one).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_effect).setVisibility(View.VISIBLE);
                findViewById(R.id.view_two).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_enterprise).setVisibility(View.VISIBLE);
                findViewById(R.id.view_three).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_peasant).setVisibility(View.VISIBLE);
                findViewById(R.id.view_four).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.btn_event).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_task).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_organ).setVisibility(View.GONE);
                findViewById(R.id.view_one).setVisibility(View.GONE);
                findViewById(R.id.btn_effect).setVisibility(View.GONE);
                findViewById(R.id.view_two).setVisibility(View.GONE);
                findViewById(R.id.btn_enterprise).setVisibility(View.GONE);
                findViewById(R.id.view_three).setVisibility(View.GONE);
                findViewById(R.id.btn_peasant).setVisibility(View.GONE);
                findViewById(R.id.view_four).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected int getLayOut() {
        return R.layout.set;
    }

    @Override
    protected String getHeadTitle() {
        return "设置";
    }

    private void initEventListener() {
        // If the package lookup fails, the text keeps its layout default and versionName stays
        // null.
        tvVersion = (TextView) findViewById(R.id.tv_version);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            tvVersion.setText("当前版本：" + versionName + "\n点击检查版本");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查服务器上的软件版本
                updateService.checkUpdate();
            }
        });
        // 返回
        ((ImgBtn) findViewById(R.id.btn_headbtn)).setVisibility(View.VISIBLE);
        ((ImgBtn) findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns SETTING_RESULT_OK and passes back the intent that started this screen as
                // the result data.
                setResult(Constants.SETTING_RESULT_OK, getIntent());
                finish();
            }
        });

        ((Button) findViewById(R.id.btn_login)).setOnClickListener((View.OnClickListener) v -> {
            Intent intent = new Intent(SetActivity.this, LoginActivity.class);
            startActivityForResult(intent, 0);
        });
        // 用户中心
        ((ImgTxtArrowBtn) findViewById(R.id.after_login)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, UserActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_event)).setOnBtnClickListener(new OnBtnClickListener() {
            public void onClick(View v) {
                // user_login defaults to 1 when unset, so a fresh install counts as logged out. A
                // value of 1, or no user in AppContext, shows the login dialog instead of the
                // list. The source, forest, task and track record entries use the same check; the
                // danger entry does not.
                int config = AppPrefs.getSharedInt(SetActivity.this, "user_login", 1);

                if (config == 1 || AppContext.getLoginUser() == null) {
                    DlgHelper.loginDialog(activity);
                    return;
                }
                Intent intent = new Intent(SetActivity.this, EventListActivity.class);
                // The eventType extra picks the list: 1 here, 2 for source, 3 for forest and 4 for
                // danger.
                intent.putExtra("eventType", 1);
                startActivityForResult(intent, 0);
            }
        });
        // 溯源追查
        ((ImgTxtArrowBtn) findViewById(R.id.btn_source)).setOnBtnClickListener(new OnBtnClickListener() {
            public void onClick(View v) {
                int config = AppPrefs.getSharedInt(SetActivity.this, "user_login", 1);
                if (config == 1 || AppContext.getLoginUser() == null) {
                    DlgHelper.loginDialog(activity);
                    return;
                }
                Intent intent = new Intent(SetActivity.this, EventListActivity.class);
                intent.putExtra("eventType", 2);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_forest)).setOnBtnClickListener(new OnBtnClickListener() {
            public void onClick(View v) {
                int config = AppPrefs.getSharedInt(SetActivity.this, "user_login", 1);
                if (config == 1 || AppContext.getLoginUser() == null) {
                    DlgHelper.loginDialog(activity);
                    return;
                }
                Intent intent = new Intent(SetActivity.this, EventListActivity.class);
                intent.putExtra("eventType", 3);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_danger)).setOnBtnClickListener(new OnBtnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, EventListActivity.class);
                intent.putExtra("eventType", 4);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_incar)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, IncarActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_incar)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(SetActivity.this, SetActivity.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });
        //我的任务
        ((ImgTxtArrowBtn) findViewById(R.id.btn_task)).setOnBtnClickListener(new OnBtnClickListener() {
            public void onClick(View v) {
                int config = AppPrefs.getSharedInt(SetActivity.this, "user_login", 1);
                if (config == 1 || AppContext.getLoginUser() == null) {
                    DlgHelper.loginDialog(activity);
                    return;
                }
                Intent intent = new Intent(SetActivity.this, TaskListActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        //轨迹记录
        ((ImgTxtArrowBtn) findViewById(R.id.btn_track_record)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                int config = AppPrefs.getSharedInt(SetActivity.this, "user_login", 1);
                if (config == 1 || AppContext.getLoginUser() == null) {
                    DlgHelper.loginDialog(activity);
                    return;
                }
                Intent intent = new Intent(SetActivity.this, TrackListActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        ((ImgTxtArrowBtn) findViewById(R.id.btn_offlinemap)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this screen first means going back from the map download screen skips
                // settings. finish() does not stop the rest of the method, so the new screen still
                // starts.
                finish();
                Intent intent = new Intent(SetActivity.this,
                        DownloadMapActivity.class);
                startActivity(intent);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_clear)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // Each removeSynced returns how many synced rows it deleted; counts of 3 and 5
                // give "清理完成!\n共清理已上传事件3条、轨迹5条".
                int evtcnt = eventService.removeSynced();
                int trkcnt = trackService.removeSynced();
                SToast.show(SetActivity.this, "清理完成!" + "\n共清理已上传事件"
                        + evtcnt + "条、轨迹" + trkcnt + "条");
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_trackdis)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {

                int config = AppPrefs.getSharedInt(SetActivity.this,
                        "route_trackdistance", 5);
                // 5米一档，换算为选项下标
                int def = config / 5 - 1;
                // A stored 15 gives def = 15 / 5 - 1 = 2, so "15米" is checked; the unset default
                // of 5 gives 0.
                String[] dis = new String[]{"5米", "10米", "15米", "20米"};
                new AlertDialog.Builder(SetActivity.this)
                        .setTitle("请选择")
                        .setIcon(android.R.drawable.ic_dialog_map)
                        .setSingleChoiceItems(dis, def,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // This is the inverse of the index calculation: picking
                                        // index 3 stores (3 + 1) * 5 = 20, so reopening the dialog
                                        // checks the same item.
                                        AppPrefs.putSharedInt(SetActivity.this,
                                                "route_trackdistance",
                                                (which + 1) * 5);
                                        dialog.dismiss();
                                    }

                                }).setNegativeButton("取消", null).show();
            }
        });
        // 照片质量：低、中、高，SetAdapter 存入 route_photoquality
        ((ImgTxtArrowBtn) findViewById(R.id.btn_photoquality)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog window holds the listviewdialog layout. SetAdapter gets the three
                // levels from getLevel and the dialog itself.
                currentDialog = DlgHelper.loadDlg(SetActivity.this, R.layout.listviewdialog, 0.85, 0.4);
                Window window = currentDialog.getWindow();
                ((TextView) window.findViewById(R.id.title)).setText("照片质量");
                setAdapter = new SetAdapter(SetActivity.this, getLevel(), currentDialog);
                ((ListView) window.findViewById(R.id.listview)).setAdapter(setAdapter);
                window.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });
            }
        });
        btn_shakedis.setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // A local final dialog, captured by the cancel listener below and also passed to
                // ShakeAdapter.
                final AlertDialog dialog = DlgHelper.loadDlg(SetActivity.this,
                        R.layout.listviewdialog, 0.85, 0.53);
                Window window = dialog.getWindow();
                TextView title = (TextView) window.findViewById(R.id.title);
                title.setText("摇一摇距离");
                ListView listView = (ListView) window
                        .findViewById(R.id.listview);
                // 适配器
                listView.setAdapter(new ShakeAdapter(SetActivity.this, dialog));

                Button cancel2 = (Button) window.findViewById(R.id.btn_cancel);
                cancel2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tints the cancel button light green just before the dialog closes.
                        v.setBackgroundColor(getResources().getColor(R.color.light_green));
                        dialog.dismiss();
                    }
                });

            }
        });

        ((ImgTxtArrowBtn) findViewById(R.id.btn_contacts)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, AidListActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        btn_version.setOnBtnClickListener(new OnBtnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetActivity.this, VersionActivity.class);
                // Sends the flag recorded in onActivityResult, or null if no child screen has
                // returned one.
                intent.putExtra("app_update", updateFlag);
                startActivityForResult(intent, 0);
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_organ)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                // The organ, effect, enterprise and peasant screens are started without a result.
                // Returning from them refreshes login state only through onResume.
                startActivity(new Intent(SetActivity.this, OrganListActivity.class));
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_effect)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetActivity.this, EffectListActivity.class));
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_enterprise)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetActivity.this, EnterpriseListActivity.class));
            }
        });
        ((ImgTxtArrowBtn) findViewById(R.id.btn_peasant)).setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetActivity.this, PeasantListActivity.class));
            }
        });
    }

    // 3个等级：低、中、高
    public ArrayList getLevel() {
        // Builds a new list on each call, ordered low, medium, high.
        ArrayList list = new ArrayList();
        list.add("低");
        list.add("中");
        list.add("高");
        return list;
    }

    /**
     * 检查登录
     */
    public void initLogin() {
        // This defaults to 0, unlike the default of 1 in the button checks, so an unset flag with
        // a user in AppContext shows that user. If the flag is 0 and there is no user, neither
        // view changes visibility.
        int has = AppPrefs.getSharedInt(this, "user_login", 0);
        if (has == 0) {
            LoginUser user = AppContext.getLoginUser();
            if (user != null) {
                before_login.setVisibility(View.GONE);
                after_login.setVisibility(View.VISIBLE);
                after_login.setImg(this, user.getHeadImg());
                after_login.setText(user.getRealName());
            }
        } else {
            before_login.setVisibility(View.VISIBLE);
            after_login.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from a child screen this runs before onResume, so initLogin runs here and
        // again in onResume.
        super.onActivityResult(requestCode, resultCode, data);
        // 重登录
        initLogin();
        // 检查升级返回
        if (resultCode == Constants.APP_UPDATE_LOADING && data != null) {
            updateFlag = data.getExtras().getString("app_update");
        }
        // Casts the "task" extra to Task, posts it on the default EventBus wrapped in
        // DataSynEventTask, then closes settings.
        if (resultCode == Constants.TASK_RESULT_OK && data != null && data.getExtras() != null) {
            Object obj = data.getExtras().get("task");
            EventBus.getDefault().post(new DataSynEventTask((Task) obj));
            finish();
        }
        // A finished track screen also closes settings; this check does not need any result data.
        if (resultCode == Constants.TRACK_RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onResume() {
        // Refreshes the header each time the screen comes to the foreground, for example after
        // logging in or out elsewhere.
        super.onResume();
        // 重登录
        initLogin();
    }
}
