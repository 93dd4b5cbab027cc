/*
 * Drives the user profile screen end to end against the backend server inherited from BackendTest.
 * The first test logs in from the settings hub and opens the profile for a result. It then runs
 * the avatar chain by feeding each started activity's result back by hand, and waits for the
 * asynchronous upload. After logout it checks that the login user, task data and contacts are gone
 * and that the hub receives result 37. The second test saves two users through UserService and
 * checks that the ranger list grid opens the chosen user's profile, which hides the logout button.
 */
package com.lorvavo.mobile.gm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import com.lorvavo.mobile.gm.action.PhotoPickerActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.UserActivity;
import com.lorvavo.mobile.gm.action.UserListActivity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.service.UserService;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.crop_pic.CropImage;
import com.lorvavo.mobile.gm.widget.TxtEdit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends BackendTest {
	@Test
	public void theProfileShowsTheUserTakesANewAvatarAndLogsOut() throws Exception {
		// Prepares task data through the map test's helper; the logout checks further down expect
		// task 1 to be gone from TaskService.
		TaskMapTest.downloadedTask();
		// A contact with id 2 is stored straight in the message database, so the countOf() of zero
		// after logout shows the table was emptied rather than never filled.
		User contact = new User();
		contact.setId(2);
		contact.setRealName("李森");
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getDao(User.class).create(contact);

		SetActivity hub = LoginTest.openHub();
		LoginTest.loginRanger(hub);
		hub.findViewById(R.id.after_login).performClick();
		// The profile is started for a result; this intent is kept so that result can be handed
		// back to the hub with receiveResult once the profile has logged out.
		Intent open = shadowOf(hub).getNextStartedActivityForResult().intent;
		UserActivity profile = Robolectric.buildActivity(UserActivity.class, open).setup().get();
		assertEquals("张林", ((TxtEdit) profile.findViewById(R.id.realName)).getText());
		assertEquals("从化区护林站", ((TxtEdit) profile.findViewById(R.id.dept)).getText());

		// avatar: picker → crop → compress → upload → uploadHeadImg → stored user
		profile.findViewById(R.id.headImg).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
		ArrayList<String> picked = new ArrayList<>();
		picked.add(photo().getPath());
		// Answers the picker with one path under the picker_result key; the profile reacts by
		// starting the crop screen, which is the next started activity read below.
		shadowOf(profile).receiveResult(pick, UserActivity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
		Intent cropIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		// Finds the button by its label anywhere in the crop window's view tree and clicks it,
		// which must finish the crop with RESULT_OK and a result intent.
		ContactsTest.find(crop.getWindow().getDecorView(), Button.class, b -> "保存".contentEquals(b.getText())).performClick();
		assertEquals(CropImage.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(profile).receiveResult(cropIntent, CropImage.RESULT_OK, shadowOf(crop).getResultIntent());

		String qiniu = profile.getString(R.string.qiniu_url);
		// The image is uploaded off the main thread, so the test polls until the login user's head
		// image URL begins with the qiniu_url string resource.
		Waits.until(() -> AppContext.getLoginUser().getHeadImg().startsWith(qiniu));
		// The icon_url sent to uploadHeadImg must be the same URL that ended up in the stored
		// login user.
		assertEquals(AppContext.getLoginUser().getHeadImg(), server.received("/api/protal/user/uploadHeadImg").get(0).getString("icon_url"));

		profile.findViewById(R.id.login_out).performClick();
		// 37 is the code passed on to the hub below, where it must switch the hub to its
		// logged-out view.
		assertEquals(37, shadowOf(profile).getResultCode());
		assertNull(AppContext.getLoginUser());
		assertEquals(1, AppPrefs.getSharedInt(profile, "user_login", 0));
		assertNull(new TaskService(profile).findById(1));
		assertEquals(0, new DatabaseHelper(profile).getDao(User.class).countOf());
		shadowOf(hub).receiveResult(open, 37, shadowOf(profile).getResultIntent());
		assertEquals(View.VISIBLE, hub.findViewById(R.id.before_login).getVisibility());
	}

	@Test
	public void theRangerListOpensThePickedRangersProfile() throws Exception {
		SetActivity hub = LoginTest.openHub();
		LoginTest.loginRanger(hub);
		UserService users = new UserService(hub);
		users.save(new LoginUser(JSON.parseObject("{\"id\":3,\"login_name\":\"ranger3\",\"real_name\":\"王木\",\"phone\":\"13800000003\","
				+ "\"email\":\"\",\"dept_id\":102,\"dept_name\":\"增城区护林站\",\"head_img\":\"\"}")));
		users.save(AppContext.getLoginUser());

		UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.gridView);
		// Both saved users are listed; although user 3 was saved first, the logged-in user's cell
		// comes first.
		assertEquals(2, grid.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh cell, apart from the grid's own
		// layout.
		View first = grid.getAdapter().getView(0, null, grid);
		assertTrue(((TextView) first.findViewById(R.id.btnTitle)).getText().toString().startsWith("张林"));
		View second = grid.getAdapter().getView(1, null, grid);
		second.findViewById(R.id.imgTxtBtn).performClick();
		// The list uses a plain start, not a start for result, so the next started activity is
		// read here.
		Intent open = shadowOf(list).getNextStartedActivity();
		UserActivity profile = Robolectric.buildActivity(UserActivity.class, open).setup().get();
		assertEquals("王木", ((TxtEdit) profile.findViewById(R.id.realName)).getText());
		// On another user's profile the logout button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.login_out).getVisibility());
	}

	/**
	 * Writes a 400 by 300 JPEG of one colour to DCIM/ranger.jpg on external storage; mkdirs
	 * creates the folder, which need not exist, and the returned path is what the picker result
	 * carries.
	 */
	private static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 60));
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/ranger.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
