/*
 * Fixed screen showing the incar layout under a set title, with the header's left button closing
 * it.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

public class IncarActivity extends LeafActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((ImgBtn) this.findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected String getHeadTitle() {
		return "示例科技";
	}

	@Override
	protected int getLayOut() {
		return R.layout.incar;
	}

}
