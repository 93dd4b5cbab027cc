package com.lorvavo.mobile.gm;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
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
		// Granted before create(), so the service holds location access from its first step.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = new Intent("com.lorvavo.mobile.gm.service.tool.LocationProcessService");
		// The app's bind intent must match this one, action and package alike, or the shadow hands
		// it no binder.
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		LocationProcessService service = Robolectric.buildService(LocationProcessService.class, intent).create().get();
		// Registered after create(), so the binder handed out comes from a created service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), LocationProcessService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Creates FileDownloader's download service (on a device it runs in the ":filedownloader" process)
	 * and hands its binder to the library when it binds the service. In its own process the service
	 * has its own message flow; here it shares the app's, so the app's receiver is put back and the
	 * download messages reach it directly instead of through the binder.
	 */
	public static void runFileDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		// Explicit component: the library binds this class, not an action.
		Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
		Service service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get();
		// Must follow create(), which left the shared flow with the service's receiver; without it
		// download messages would not reach the app's side.
		MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
	}
}
