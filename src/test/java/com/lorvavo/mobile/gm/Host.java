package com.lorvavo.mobile.gm;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.lorvavo.mobile.gm.service.tool.LocationProcessService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the Android host does and Robolectric leaves to the test: runs a bound service. */
public final class Host {
	private Host() {
	}

	/** Grants the location permission, creates the location process service and hands its binder to whoever binds it by action. */
	public static LocationProcessService runLocationService() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent("com.lorvavo.mobile.gm.service.tool.LocationProcessService");
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		LocationProcessService service = Robolectric.buildService(LocationProcessService.class, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), LocationProcessService.class), service.onBind(intent));
		return service;
	}
}
