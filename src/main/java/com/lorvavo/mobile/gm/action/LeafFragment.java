/*
 * Fragment version of LeafActivity: onCreateView inflates leafcontainer, titles the head and hides
 * its left view, inflates the subclass layout into container and binds annotated components before
 * returning the root view.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.aop.Injector;
import com.lorvavo.mobile.gm.widget.TitleBar;

/**
 * 加载头部视图的fragment
 */
public abstract class LeafFragment extends BaseFragment {

	/**
	 * Inflated root; getHead reads from it, so getHead works only after onCreateView has assigned
	 * it.
	 */
	public View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view.
		this.view = inflater.inflate(R.layout.leafcontainer, container, false);
		getHead().setText(getHeadTitle());
		getHead().hideLeftView();
		LinearLayout v = (LinearLayout) this.view.findViewById(R.id.container);
		// Uses the activity's inflater, so the fragment must be attached here.
		getActivity().getLayoutInflater().inflate(getLayOut(), v);
		Injector.bindComponent(this);
		return view;
	}

	protected TitleBar getHead() {
		return (TitleBar) view.findViewById(R.id.head);
	}

	protected abstract String getHeadTitle();

	protected abstract int getLayOut();
}
