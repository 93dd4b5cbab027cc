/*
 * Drives login through the settings hub: the main screen opens the hub, the hub opens the login
 * screen, the agreement dialog is accepted, the test waits for the screen to finish, and the
 * result is handed back to the hub. The tests check the stored user and preferences, remembered
 * credentials, validation and server error toasts, the agreement link, and a server-side password
 * change. BackendTest starts a fresh backend before each test and stops it after, so the changed
 * password does not carry into other tests.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.AgreementActivity;
import com.lorvavo.mobile.gm.action.LoginActivity;
import com.lorvavo.mobile.gm.action.ModifyPwdActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.widget.ImgTxtArrowBtn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends BackendTest {
	/** The hub as the main screen's control opens it. */
	static SetActivity openHub() throws Exception {
		// The location service must be running and bindable before MainActivity is built.
		Host.runLocationService();
		return openHub(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	public static SetActivity openHub(MainActivity main) {
		main.findViewById(R.id.btn_set).performClick();
		// The hub is built from the intent the main screen started, so results can be matched to
		// it.
		Intent hub = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SetActivity.class, hub).setup().get();
	}

	/** Logs in from the hub's login button; returns the login screen after its submit. */
	static LoginActivity login(SetActivity hub, String name, String pwd, boolean remember) throws Exception {
		hub.findViewById(R.id.btn_login).performClick();
		Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
		// The login screen is built from the hub's intent, so login.getIntent() can later be
		// passed back as the request.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.input_username)).setText(name);
		((EditText) login.findViewById(R.id.input_password)).setText(pwd);
		((CheckBox) login.findViewById(R.id.pwdCheck)).setChecked(remember);
		// Submitting returns at once. The login goes on after the agreement dialog and the
		// server's answer, so callers wait for isFinishing.
		login.findViewById(R.id.button_submit).performClick();
		return login;
	}

	/** Logs ranger1 in through the hub and hands the login result back to it. */
	static void loginRanger(SetActivity hub) throws Exception {
		LoginActivity login = login(hub, "ranger1", "123456", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		Waits.until(login::isFinishing);
		// The login's result code and intent are handed to the hub, as the system would deliver
		// them.
		shadowOf(hub).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void consentThenLoginShowsTheUserInTheHubAndIsRemembered() throws Exception {
		SetActivity hub = openHub();
		// Before any login, the logged-out block is showing.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.before_login).getVisibility());

		LoginActivity login = login(hub, "ranger1", "123456", true);
		// The agreement dialog comes first; agreeing goes on with the login.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		Waits.until(login::isFinishing);
		// 23 is the result code a successful login sets; the hub is given the same code below.
		assertEquals(23, shadowOf(login).getResultCode());
		assertEquals("ranger1", AppContext.getLoginUser().getLoginName());
		// The default passed in is 1, so reading 0 shows the login wrote this key.
		assertEquals(0, AppPrefs.getSharedInt(login, "user_login", 1));
		assertEquals("ranger1", AppPrefs.getSharedString(login, "xg_token", ""));
		// eFence is filled in later than the finish, so it is waited for separately.
		Waits.until(() -> AppPrefs.getSharedString(login, "eFence", "").contains("lng1"));

		shadowOf(hub).receiveResult(login.getIntent(), 23, shadowOf(login).getResultIntent());
		assertEquals(View.GONE, hub.findViewById(R.id.before_login).getVisibility());
		ImgTxtArrowBtn user = hub.findViewById(R.id.after_login);
		assertEquals(View.VISIBLE, user.getVisibility());
		assertEquals("张林", ((TextView) user.findViewById(R.id.txt)).getText().toString());

		// "remember" fills the next login screen in
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// remember was true for this login, so a new login screen fills in both the name and the
		// password.
		assertEquals("ranger1", ((EditText) again.findViewById(R.id.input_username)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.input_password)).getText().toString());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndEmptyFieldsAreRefused() throws Exception {
		SetActivity hub = openHub();
		LoginActivity login = login(hub, "ranger1", "bad", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		// The server's error message is shown as a toast, the screen stays open, and no user is
		// stored.
		Waits.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(AppContext.getLoginUser());

		((EditText) login.findViewById(R.id.input_password)).setText("");
		// An empty password is refused locally, with no wait.
		login.findViewById(R.id.button_submit).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.input_username)).setText(" ");
		login.findViewById(R.id.button_submit).performClick();
		// The password is still empty here, yet the toast is the one for the account. So the name
		// is checked first, and a single space counts as empty.
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTwoLinksOpenTheAgreementAndAServerSidePasswordChange() throws Exception {
		SetActivity hub = openHub();
		// Logging ranger2 in first makes it the known account, which the change-password screen
		// fills in below.
		LoginActivity login = login(hub, "ranger2", "123456", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		Waits.until(login::isFinishing);

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_agreement).performClick();
		Intent agreement = shadowOf(login).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
		// The agreement screen only has to build without error.
		Robolectric.buildActivity(AgreementActivity.class, agreement).setup();

		login.findViewById(R.id.tv_modify_pwd).performClick();
		Intent modify = shadowOf(login).getNextStartedActivity();
		ModifyPwdActivity screen = Robolectric.buildActivity(ModifyPwdActivity.class, modify).setup().get();
		assertEquals("ranger2", ((EditText) screen.findViewById(R.id.et_account)).getText().toString());
		((EditText) screen.findViewById(R.id.et_old_pwd)).setText("wrong");
		((EditText) screen.findViewById(R.id.et_new_pwd)).setText("654321");
		((EditText) screen.findViewById(R.id.et_confirm_pwd)).setText("654320");
		// Mismatched new passwords are refused locally, so the toast is there at once. The wrong
		// old password, by contrast, comes back from the server and is waited for.
		screen.findViewById(R.id.btn_confirm).performClick();
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.et_confirm_pwd)).setText("654321");
		screen.findViewById(R.id.btn_confirm).performClick();
		Waits.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) screen.findViewById(R.id.et_old_pwd)).setText("123456");
		screen.findViewById(R.id.btn_confirm).performClick();
		// With the right old password, the change succeeds and the screen finishes.
		Waits.until(screen::isFinishing);

		// The old password is now refused by the server, and only the new one logs in, returning
		// code 23.
		LoginActivity old = login(openHub(), "ranger2", "123456", false);
		Waits.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(old.isFinishing());
		LoginActivity fresh = login(openHub(), "ranger2", "654321", false);
		Waits.until(fresh::isFinishing);
		assertEquals(23, shadowOf(fresh).getResultCode());
	}
}
