/*
 * Third splash page of a pager: inflates the splashthr layout and wires its welBtn so a tap opens
 * BootstrapActivity and finishes the hosting activity, which ends the splash sequence.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvavo.mobile.gm.BootstrapActivity;
import com.lorvavo.mobile.gm.R;

public class ViewPagerThrFragment extends Fragment {
	private Button welBtn;
	private Intent intent;
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself; init and initEventListener both read this view field, so it must be
		// set first.
		view = inflater.inflate(R.layout.splashthr,container,false);
		init();
		initEventListener();
		return view;
	}

	private void init() {
		welBtn =(Button)view.findViewById(R.id.welBtn);
	}
	
	private void initEventListener() {
		this.view.findViewById(R.id.welBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(),BootstrapActivity.class);
				getActivity().startActivity(intent);
				// Finishing after starting BootstrapActivity takes the splash activity off the
				// back stack, so Back does not return to it.
				getActivity().finish();// 在这里结束initial界面
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
