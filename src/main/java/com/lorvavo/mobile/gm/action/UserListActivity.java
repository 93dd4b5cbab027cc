/*
 * Shows the users returned by UserService.loadAll in a grid through UserAdapter, titled 群成员, and
 * the header button closes the screen.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.service.UserService;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.UserAdapter;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

public class UserListActivity extends LeafActivity {
	private UserService userService = null;
	@Override
	protected String getHeadTitle() {
		return "群成员";
	}

	@Override
	protected int getLayOut() {
		return R.layout.usergridview;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The list is loaded once here, so the grid keeps that snapshot while the screen is open.
		userService = new UserService(this);
		UserAdapter adapter = new UserAdapter(this, userService.loadAll());
		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		((ImgBtn) findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {
					public void onClick(View btn) {
						finish();
					}
				});
	}
}
