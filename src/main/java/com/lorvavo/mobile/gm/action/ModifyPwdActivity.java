/*
 * Checks four trimmed fields in order and, once they pass, posts the account with the old and new
 * password and reacts to the JSON reply. The account field is filled in before any input. A reply
 * whose code equals the success constant closes the screen; any other code shows the server's msg,
 * text that is not JSON shows a system error, and a request failure a network error. The stored
 * login name and password are read when the reply arrives, not when the request is sent.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 修改密码
 * Opened from the login screen's link. The change goes to the server (/api/protal/user/modifyPwd:
 * login_name, pwd = the old password, new_pwd), which checks the old password; on success a
 * password remembered for this account ("login_pwd") becomes the new one.
 */
public class ModifyPwdActivity extends LeafActivity {

	@Component(R.id.et_account)
	private EditText etAccount;

	@Component(R.id.et_old_pwd)
	private EditText etOldPwd;

	@Component(R.id.et_new_pwd)
	private EditText etNewPwd;

	@Component(R.id.et_confirm_pwd)
	private EditText etConfirmPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected String getHeadTitle() {
		return "修改密码";
	}

	@Override
	protected int getLayOut() {
		return R.layout.modify_pwd;
	}

	private void init() {
		// The account of the logged-in user, else the one remembered by the login screen.
		LoginUser user = AppContext.getLoginUser();
		if (user != null && StringUtils.isNotBlank(user.getLoginName())) {
			etAccount.setText(user.getLoginName());
		} else {
			// Empty when no name has been remembered, which leaves the field blank.
			etAccount.setText(AppPrefs.getSharedString(this, "login_name", ""));
		}
		((ImgBtn) findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				modify();
			}
		});
	}

	private void modify() {
		// All four values are trimmed, so leading or trailing spaces never reach the server.
		final String account = etAccount.getText().toString().trim();
		String oldPwd = etOldPwd.getText().toString().trim();
		final String newPwd = etNewPwd.getText().toString().trim();
		String confirmPwd = etConfirmPwd.getText().toString().trim();
		// The first failing check wins: a blank new password with a different confirmation shows
		// only the blank message.
		if (StringUtils.isBlank(account)) {
			prompt("账号不能为空");
		} else if (StringUtils.isBlank(oldPwd)) {
			prompt("原密码不能为空");
		} else if (StringUtils.isBlank(newPwd)) {
			prompt("新密码不能为空");
		} else if (!newPwd.equals(confirmPwd)) {
			prompt("两次输入的新密码不一致");
		} else if (newPwd.equals(oldPwd)) {
			prompt("新密码不能与原密码相同");
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("login_name", account);
			map.put("pwd", oldPwd);
			map.put("new_pwd", newPwd);
			AsyncWebClient.getInstance().post("/api/protal/user/modifyPwd", map, new VolleyCallBack() {
				@Override
				public void onSuccess(String t) {
					JSONObject json;
					try {
						// Text that is not JSON throws JSONException and becomes null, shown as a
						// system error.
						json = JSON.parseObject(t);
					} catch (JSONException e) {
						json = null;
					}
					if (json == null) {
						prompt("系统错误");
					} else if (json.getInteger("code") == Constants.JSON_RESULT_OK) {
						// 记住的密码随之更新
						if (account.equals(AppPrefs.getSharedString(ModifyPwdActivity.this, "login_name", ""))
								&& StringUtils.isNotBlank(AppPrefs.getSharedString(ModifyPwdActivity.this, "login_pwd", ""))) {
							// Only the remembered account with a remembered password is updated;
							// otherwise nothing is stored, so no password is saved for an account
							// that never chose to remember one.
							AppPrefs.putSharedString(ModifyPwdActivity.this, "login_pwd", newPwd);
						}
						prompt("密码修改成功");
						// The screen closes only on success; after an error the fields stay for
						// another try.
						finish();
					} else {
						prompt(json.getString("msg"));
					}
				}

				@Override
				public void onError(VolleyError error) {
					prompt("网络连接失败");
				}
			});
		}
	}
}
