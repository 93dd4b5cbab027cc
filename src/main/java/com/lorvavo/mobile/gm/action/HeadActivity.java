/*
 * Abstract FragmentActivity base that puts a TitleBar header above subclass content. onCreate sets
 * the shared leafcontainer layout, titles the head from getHeadTitle, inflates getLayOut into the
 * container, then runs Injector.bindComponent so annotated fields resolve against the finished
 * views.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.aop.Injector;
import com.lorvavo.mobile.gm.widget.TitleBar;

/**
 * 加载头部视图的Activity
 *
 */
public abstract class HeadActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leafcontainer);
		getHead().setText(getHeadTitle());
		LinearLayout v = (LinearLayout) findViewById(R.id.container);
		getLayoutInflater().inflate(getLayOut(), v);
		Injector.bindComponent(this);
	}

	/**
	 * Looks the header up on each call instead of caching it.
	 */
	protected TitleBar getHead() {
		return (TitleBar) findViewById(R.id.head);
	}

	protected abstract String getHeadTitle();

	protected abstract int getLayOut();
}
