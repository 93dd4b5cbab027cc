package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.mobile.gm.R;

/**
 * Second page of the intro pager; it only shows its picture and text.
 */
public class ViewPagerTwoFragment extends Fragment {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the pager attaches the returned page view to the
		// container.
		view = inflater.inflate(R.layout.splashtwo,container,false);
		return view;
	}
}
