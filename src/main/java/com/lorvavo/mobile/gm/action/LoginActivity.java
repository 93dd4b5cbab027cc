/*
 * Runs the login screen. It reads the account and password, optionally remembers them in shared
 * preferences, and logs in only once the agreement flag has been set. It then binds the account to
 * the cloud push service (one package name skips this step) and posts the credentials to the login
 * endpoint. Login outcomes reach the UI as Messages to the handler built in onCreate, which
 * dismisses the progress dialog and shows a prompt. On success it caches the user, fetches
 * electronic-fence data, broadcasts a local login event, sets the result and finishes. The same
 * handler also takes download counts and forwards some of them to the application's handler.
 */
package com.lorvavo.mobile.gm.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.UploadTaskCompleteIntentService;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 登录主窗体
 *
 */
public class LoginActivity extends LeafActivity {


    @Component(R.id.input_username)
    private EditText mUserName;

    @Component(R.id.input_password)
    private EditText passWord;

    @Component(R.id.pwdCheck)
    private CheckBox pwdCheck;

    /**
     * Created in onCreate before any listener can run. Login callbacks post to it, and it is also
     * passed to TaskService.
     */
    private Handler handler;
    /**
     * These evaluate to 131073, 131074 and 131075. They share one switch with MODIFY and the
     * Constants message codes, so a clash with any of those would stop the switch from compiling.
     */
    private static final int FAILURE = 65536 * 2 + 1;
    private static final int ERROR = 65536 * 2 + 2;
    private static final int SUCCESS = 65536 * 2 + 3;
    private static final int MODIFY = 1001;

    /**
     * 登录对话框
     */
    private ProgressDialog dialog;
    /**
     * Built with the handler in onCreate and released in onDestroy.
     */
    private TaskService taskService;
    private RouteService routeService;
    private TrackService trackService;
    private AsyncWebClient webClient;
    /**
     * Both fields are filled from the application each time a download count is forwarded.
     */
    private RouteApp app = null;
    private Handler appHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webClient = AsyncWebClient.getInstance();
        // A Handler built with no arguments uses the current thread's Looper, which is the main
        // thread here. So handleMessage runs on the UI thread, whichever thread posted the
        // message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted when push binding fails or when the login request gets a network
                    // error.
                    case FAILURE:
                        dialog.dismiss();
                        prompt("网络连接失败");
                        break;
                    case ERROR:
                        // The text travels in the message bundle under "msg". It is either the
                        // server's message or a fixed system-error text.
                        String m = msg.getData().getString("msg");
                        prompt(m);
                        dialog.dismiss();
                        break;
                    case SUCCESS:
                        AppPrefs.putSharedInt(LoginActivity.this, "user_login", 0);
                        prompt(msg.getData().getString("login_name") + "登录成功");
                        dialog.dismiss();
                        // 发送广播
                        sendBroadcast();
                        // Returns the original intent with USERLOGIN_RESULT_OK, so a caller that
                        // started this screen for a result can react to the login.
                        setResult(Constants.USERLOGIN_RESULT_OK, getIntent());
                        finish();
                        break;

                    // 消息更新，转发给应用的主处理器
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS_NOTICE:
                        setResult(Constants.NOTICE_RESULT_OK);
                        prompt("已更新" + msg.arg1 + "条新消息");
                        // A fresh Message is built rather than re-sending msg, because msg is
                        // still being dispatched. Only the count in arg1 is carried over under the
                        // matching _SUM code.
                        Message msg1 = new Message();
                        msg1.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_NOTICE_SUM;
                        msg1.arg1 = msg.arg1;
                        app = (RouteApp) getApplication();
                        appHandler = app.gethandler();
                        appHandler.sendMessage(msg1);
                        break;
                    // 任务更新，同时上传离线任务
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS_TASK:
                        setResult(Constants.TASK_RESULT_OK);
                        prompt("已更新" + msg.arg1 + "条新任务");
                        startService(new Intent(LoginActivity.this, UploadTaskCompleteIntentService.class));
                        break;

                    // 林木种类更新
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS_VARIETIES:
                        setResult(Constants.VARIETIES_RESULT_OK);
                        prompt("已更新" + msg.arg1 + "条新林木种类");
                        Message msg2 = new Message();
                        msg2.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_VARIETIES_SUM;
                        msg2.arg1 = msg.arg1;
                        app = (RouteApp) getApplication();
                        appHandler = app.gethandler();
                        appHandler.sendMessage(msg2);
                        break;
                    // 地点更新
                    case Constants.MSG_WHAT_DOWNLOADSUCCESS_DISTRICT:
                        setResult(Constants.DISTRICT_RESULT_OK);
                        prompt("已更新" + msg.arg1 + "条新地点");
                        Message msgm = new Message();
                        msgm.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_DISTRICT_SUM;
                        msgm.arg1 = msg.arg1;
                        app = (RouteApp) getApplication();
                        appHandler = app.gethandler();
                        appHandler.sendMessage(msgm);
                        break;

                    case MODIFY:
                        Intent intent = new Intent(LoginActivity.this, ModifyPwdActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
        // TaskService receives this handler, which gives it a path to post messages back to this
        // screen.
        taskService = new TaskService(this, handler);
        routeService = new RouteService(this);

        // Runs last, so the handler and services already exist when the listeners that init
        // installs can fire.
        init();
    }

    @Override
    protected String getHeadTitle() {
        return "登录";
    }

    @Override
    protected int getLayOut() {
        return R.layout.login;
    }



    /**
     * Pre-fills both fields from preferences. The checkbox starts checked only when a saved name
     * is present, because submit stores the values only while the box is checked and writes empty
     * strings otherwise.
     */
    private void init() {
        mUserName.setText(AppPrefs.getSharedString(this, "login_name", ""));
        passWord.setText(AppPrefs.getSharedString(this, "login_pwd", ""));
        if(StringUtils.isNotBlank(mUserName.getText().toString())){
            pwdCheck.setChecked(true);
        }
        initEventListener();
        SpannableString ss =  new SpannableString("请阅读并同意服务协议与隐私政策");
        // Colours from index 6 to the end, which is the text after the first six characters (the
        // agreement and privacy-policy names), in green.
        ss.setSpan(new   ForegroundColorSpan(Color.parseColor("#23b050")), 6, ss.length(),   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvAgree = findViewById(R.id.tv_agreement);
        tvAgree.setText(ss);
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,AgreementActivity.class));
            }
        });
        TextView tvPwd = findViewById(R.id.tv_modify_pwd);
        tvPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,ModifyPwdActivity.class));
            }
        });
    }

    /**
     * The back button closes the screen. The submit button saves or clears the remembered
     * credentials, then either starts the login or shows the agreement dialog.
     */
    public void initEventListener() {
        //返回按钮监听
        ImgBtn backBtn = findViewById(R.id.btn_headbtn);
        backBtn.setOnBtnClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //登录按钮
        findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    LogUtils.i("button_submit");
                    ((Button) v).setTextColor(getResources().getColor(R.color.cut_line));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Button) v).setTextColor(getResources().getColor(R.color.white));
                        }
                    }, 50);

                    if (((CheckBox)findViewById(R.id.pwdCheck)).isChecked()) {
                        // Both values are trimmed before saving, the same trimming checkout
                        // applies. Unchecking the box overwrites them with empty strings, so the
                        // next visit starts blank.
                        AppPrefs.putSharedString(LoginActivity.this, "login_pwd", passWord.getText().toString().trim());
                        AppPrefs.putSharedString(LoginActivity.this, "login_name", mUserName.getText().toString().trim());
                    } else {
                        AppPrefs.putSharedString(LoginActivity.this, "login_pwd", "");
                        AppPrefs.putSharedString(LoginActivity.this, "login_name", "");
                    }
                    try {
                        // checkout runs only when the agreement flag is true. Otherwise the
                        // agreement dialog is shown and this press sends no login request.
                        if(AppPrefs.getSharedBoolean(LoginActivity.this, "READ_SERVICE_AGREEMENT_PRIVACY_POLICY", false)){
                            checkout();
                        }else {
                            DlgHelper.readServiceAgreementPrivacyPolicy(LoginActivity.this);
                        }
                    }catch (Exception e){
                        LogService.log(e);
                    }
                    // 隐藏软键盘
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Validates the trimmed inputs in order, so the account is checked first. For example, an
     * account of "   " trims to blank and prompts for the account with no dialog or request. A new
     * progress dialog is created for each attempt, and the handler dismisses it.
     */
    private void checkout() {
        //登录
        final String username = mUserName.getText().toString().trim();
        final String password = passWord.getText().toString().trim();
        if (StringUtils.isBlank(username)) {
            prompt("账号不能为空");
        } else if (StringUtils.isBlank(password)) {
            prompt("密码不能为空");
        } else {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage("       正在登录...");
            dialog.show();

            // Under this package name, login is called straight away. The account doubles as the
            // token, and the package name sent to the server is the one without the "sf" suffix.
            if(getPackageName().equals("com.lorvavo.mobile.gmcqsf")){
                //该包名不经过推送绑定，直接登录
                login(username, password,username,"com.lorvavo.mobile.gmcq");

            }else{
                // 绑定账号
                bindAccount(username,password);
            }
        }
    }

    /**
     * On success, the account name is stored as "xg_token" and used as the login token. The same
     * package-name mapping as checkout is applied, so the server sees one name for both builds. On
     * failure, FAILURE is posted so the dialog gets dismissed.
     */
    private void bindAccount(final String username,final String password) {
        PushServiceFactory.getCloudPushService().bindAccount(username, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.d("bindAccount"+s);
                AppPrefs.putSharedString(LoginActivity.this, "xg_token", username);
                String packageName = getPackageName();
                if(packageName.equals("com.lorvavo.mobile.gmcqsf")){
                    packageName = "com.lorvavo.mobile.gmcq";
                }
                login(username, password,username,packageName);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                //绑定失败，通知主线程，提示用户登录不成功
                Message m = new Message();
                m.what = LoginActivity.FAILURE;
                LogUtils.i("onFail" + errorCode + "," + errorMessage);
                handler.sendMessage(m);
            }
        });
    }

    /**
     * 登录
     */
    private void login(final String username, final String password,final String token,final String packageName) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("login_name", username);
        map.put("pwd", password);
        map.put("token", token);
        map.put("package_name", packageName);
        LogUtils.i("login:"+username+","+packageName+","+token);
        webClient.post( "/api/protal/user/login", map, new VolleyCallBack() {
            @Override
            public void onSuccess(String t) {
                LogUtils.i(t);
                JSONObject json;
                try {
                    // A parse exception leaves json null, which leads into the ERROR branch below.
                    // A Toast is also shown directly in that case.
                    json = JSONObject.parseObject(t);
                }catch (JSONException e){
                    json = null;
                    Toast.makeText(LoginActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
                }

                if(json==null){
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    msg.getData().putString("msg", "系统错误，有问题账号");
                    msg.what = LoginActivity.ERROR;
                    handler.sendMessage(msg);
                }else if (json.getInteger("code") == Constants.JSON_RESULT_OK) {

                    Message msg = new Message();
                    //登录消息，登陆成功
                    msg.what = SUCCESS;
                    msg.setData(new Bundle());

                    //解析用户对象
                    JSONObject result = json.getJSONObject("result");
                    // The user is cached before SUCCESS is posted, so preferences already hold it
                    // when the activity finishes. The fence download is started but not awaited,
                    // so its callback may arrive after the screen has closed.
                    LoginUser logUser = saveCurrentUser(result);
                    msg.getData().putString("login_name", logUser.getLoginName());
                    downloadEFence(logUser.getId());

                    handler.sendMessage(msg);
                } else {
                    //登录失败，通知主线程，提示用户登录不成功
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    msg.getData().putString("msg", json.getString("msg"));
                    msg.what = LoginActivity.ERROR;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(VolleyError error) {
                LogUtils.i(error.toString());
                Message m = new Message();
                m.what = LoginActivity.FAILURE;
                handler.sendMessage(m);

            }
        });

    }


    /**
     * 获取电子围栏
     */
    public void downloadEFence(int userId) {
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("id", userId);
        params.put("jsonStr", jsonObject1.toJSONString());
        webClient.post("/api/fence/electronicFenceDetail", params, new VolleyCallBack() {
            @Override
            public void onSuccess(String t) {
                // A body that is not JSON is ignored silently. A parse that yields null shows the
                // retry toast instead. Only a success code stores the "result" object under
                // "eFence".
                if (isJson(t)) {
                    JSONObject jsonData = JSON.parseObject(t);
                    if (jsonData != null) {
                        if (jsonData.getInteger("code") == Constants.JSON_RESULT_OK) {
                            JSONObject result = jsonData.getJSONObject("result");
                            AppPrefs.putSharedString(LoginActivity.this, "eFence", result.toJSONString());
                            LogUtils.i(result.toJSONString());
                        } else {
                            SToast.show(LoginActivity.this, jsonData.getString("msg"));
                        }
                    } else {
                        SToast.show(LoginActivity.this, "获取电子围栏失败,请重试！");
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Only a toast is shown here. No message is posted, so the login flow does not
                // depend on the fence data.
                SToast.show(LoginActivity.this, "获取电子围栏失败,请检查网络！");
            }
        });
    }


    /**
     * 把登录的用户对象转换成model并缓存至本地
     *
     * @param result
     */
    private LoginUser saveCurrentUser(JSONObject result) {
        // model缓存至sharedprefs
        LoginUser logUser = new LoginUser(result);
        // Stored under "loginUser". The same object is returned so login can read its login name
        // and id.
        AppPrefs.putSharedObject(this, "loginUser", logUser);
        return logUser;

    }


    @Override
    protected void onDestroy() {
        // Releases the services created in onCreate.
        super.onDestroy();
        taskService.release();
        routeService.release();
    }

    private void sendBroadcast() {
        // 发送本地登录成功广播
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent through LocalBroadcastManager, so only receivers registered with it inside this app
        // process under this action string get the event.
        Intent intent = new Intent("com.lorvavo.mobile.gm.LOGIN_OK");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * 判断网络返回是否为json字符
     * @param json
     * @return
     */
    private boolean isJson(String json){
        // Returns true exactly when fastjson parses the text as an object without throwing, and
        // false on any exception.
        try {
            JSON.parseObject(json);
            return true;
        }catch (Exception e){
            return false;
        }
    }
}
