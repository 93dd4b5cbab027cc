package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import org.apache.commons.lang.StringUtils;

/**
 * 修改密码
 * Opened from the login screen's link. The code has no password endpoint, so the change is kept
 * on this device: the remembered account and password ("login_name" / "login_pwd", which the
 * login screen fills in) are replaced. When a password is remembered for the account, the old
 * password must match it.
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
		String account = etAccount.getText().toString().trim();
		String oldPwd = etOldPwd.getText().toString().trim();
		String newPwd = etNewPwd.getText().toString().trim();
		String confirmPwd = etConfirmPwd.getText().toString().trim();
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
			String savedName = AppPrefs.getSharedString(this, "login_name", "");
			String savedPwd = AppPrefs.getSharedString(this, "login_pwd", "");
			if (account.equals(savedName) && StringUtils.isNotBlank(savedPwd) && !savedPwd.equals(oldPwd)) {
				prompt("原密码错误");
				return;
			}
			AppPrefs.putSharedString(this, "login_name", account);
			AppPrefs.putSharedString(this, "login_pwd", newPwd);
			prompt("密码修改成功");
			finish();
		}
	}
}
