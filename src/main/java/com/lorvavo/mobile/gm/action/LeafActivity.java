/*
 * Same header-and-content setup as HeadActivity but built on BaseActivity: onCreate sets
 * leafcontainer, titles the head, inflates the subclass layout into container and binds annotated
 * components, so subclasses that call super.onCreate first can use those views at once.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.aop.Injector;
import com.lorvavo.mobile.gm.widget.TitleBar;

/**
 * 加载头部视图的Activity
 */
public abstract class LeafActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leafcontainer);
		// getHeadTitle runs here, before the subclass's own onCreate code, so it must not depend
		// on fields that code sets.
		getHead().setText(getHeadTitle());
		LinearLayout v = (LinearLayout) findViewById(R.id.container);
		getLayoutInflater().inflate(getLayOut(), v);
		Injector.bindComponent(this);
	}

	protected TitleBar getHead() {
		return (TitleBar) findViewById(R.id.head);
	}

	protected abstract String getHeadTitle();

	protected abstract int getLayOut();
}
