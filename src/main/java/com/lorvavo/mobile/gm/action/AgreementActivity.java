package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

/**
 * 服务协议与隐私政策
 * Opened from the login screen's agreement link; shows the text, the head button closes it.
 * Consent itself is given in the login screen's agreement dialog.
 */
public class AgreementActivity extends LeafActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((ImgBtn) this.findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing is recorded when the screen is closed. Consent is given only in
						// the login screen's dialog.
						finish();
					}
				});
	}

	@Override
	protected String getHeadTitle() {
		return "服务协议与隐私政策";
	}

	@Override
	protected int getLayOut() {
		return R.layout.agreement;
	}

}
