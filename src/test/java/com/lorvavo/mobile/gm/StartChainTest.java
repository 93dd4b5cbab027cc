/*
 * Checks the launch chain with the shared backend server. On the first launch the splash shows a
 * three-page guide, and only its button opens BootstrapActivity, while a later launch skips the
 * guide. BootstrapActivity then goes on to MainActivity when the server offers no newer version,
 * or stops on an update dialog when the newer version is forced.
 */
package com.lorvavo.mobile.gm;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lorvavo.mobile.gm.action.SplashFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartChainTest extends SharedBackendTest {
	@Test
	public void firstLaunchShowsTheGuideWhoseLastPageOpensBootstrapAndLaterLaunchesGoStraightThere() {
		SplashFragmentActivity first = Robolectric.buildActivity(SplashFragmentActivity.class).setup().get();
		ViewPager pager = first.findViewById(R.id.vPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Until the guide's button is pressed the splash starts nothing.
		assertNull(shadowOf(first).getNextStartedActivity());

		pager.setCurrentItem(2);
		first.findViewById(R.id.welBtn).performClick();
		assertEquals(BootstrapActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		// The first launch's state stays in this test's app, so this launch builds no pager and
		// goes straight on.
		SplashFragmentActivity second = Robolectric.buildActivity(SplashFragmentActivity.class).setup().get();
		assertNull(second.findViewById(R.id.vPager));
		assertEquals(BootstrapActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootstrapOpensTheMainScreenWhenNoUpdateIsOffered() throws Exception {
		// Version 1.0 is offered, so no update dialog holds the bootstrap back.
		server.setAppVersion(1, "1.0", 1);
		BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
		Waits.until(bootstrap::isFinishing);
		Intent next = shadowOf(bootstrap).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aForcedUpdateShowsTheUpdateDialogWithoutSkip() throws Exception {
		// A newer version with 0 as the last argument, which this test treats as forced.
		server.setAppVersion(2, "1.1", 0);
		BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本:1.1", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
		// A forced update hides the negative button, so the bootstrap neither finishes nor opens
		// the next screen.
		assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(bootstrap.isFinishing());
		assertNull(shadowOf(bootstrap).getNextStartedActivity());
	}
}
