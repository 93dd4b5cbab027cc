package com.lorvavo.mobile.gm;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast for this app: Android gives an app that targets SDK 23 a text toast with its
 * view, the message as the view's first child; Robolectric's toast has no view. Registered for the
 * tests and the start driver in robolectric.properties.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// a null message shows an empty toast, as Android's TextView does
		Toast toast = ShadowToast.makeText(context, text == null ? "" : text, duration);
		// The message is child 0 of this layout; setText below finds it by that position.
		LinearLayout view = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		view.addView(message);
		toast.setView(view);
		return toast;
	}

	@Override
	@Implementation
	protected void setText(CharSequence text) {
		super.setText(text);
		// Null for a toast not made by makeText above; then only the shadow's text changes.
		if (getView() != null) {
			((TextView) ((LinearLayout) getView()).getChildAt(0)).setText(text);
		}
	}
}
