package com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.action.SplashFragmentActivity;
import com.lorvavo.mobile.gm.map.arcgismap.PingNetService;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The basemap of the main screen. PingNetService, which the launcher starts, picks the tile host;
 * the image layer that the main screen puts on its map asks that host for a tile it has not cached,
 * stores it and serves it; offline it serves only what it has cached. The tile hosts are reached
 * through the run's proxy setting (pom.xml), which sends them to the backend stand-in. The map view
 * stand-in draws no tiles, so the test asks the layer for them as the map runtime does. (LEGACY
 * graphics: the native BitmapFactory.decodeFile needs java.io opened to Robolectric, which the build
 * does not do.)
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GoogleMapLayerTest extends AppTest {
	/** The probe tile that PingNetService downloads, at the path its code names. */
	private static final File PROBE = new File("/storage/emulated/0/Inc/LinGuanTong/tiledcache/t1/l16/c52343r27812.inc");

	private BackendServer server;

	/** The tile source and refresh flag are static: each test starts as a new app process does. */
	@Before
	public void newProcess() throws Exception {
		// The statics are reset before the backend starts, so nothing from an earlier test picks
		// the host.
		GoogleMapLayer.mapServiceType = 0;
		GoogleMapLayer.isTilesUpdateTime = false;
		server = startBackend();
		Host.runLocationService();
	}

	@After
	public void stopBackend() {
		server.stop();
		// The statics are reset again so that later tests start as a fresh process too.
		GoogleMapLayer.mapServiceType = 0;
		GoogleMapLayer.isTilesUpdateTime = false;
	}

	@Test
	public void theHostChosenAtLaunchServesTheMainMapATileNotYetCachedAndTheTileIsStored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Launching the splash screen starts PingNetService, and that start is read back as the
		// next started service.
		Robolectric.buildActivity(SplashFragmentActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PingNetService.class.getName(), started.getComponent().getClassName());
		// the probe is stored where the code says, on this machine's file system: where that can't be
		// written, the probe fails and the backup host is chosen
		boolean storable = PROBE.getParentFile().mkdirs() || PROBE.getParentFile().isDirectory();
		try {
			// The service is created and given one start with flags 0 and startId 1.
			PingNetService service = Robolectric.buildService(PingNetService.class, started).create().startCommand(0, 1).get();
			// The probe is finished once the service has stopped itself and the backend holds a
			// tile request.
			Waits.until(() -> shadowOf(service).isStoppedBySelf() && !server.received("/vt/").isEmpty());
			JSONObject probe = server.received("/vt/").get(0);
			assertEquals("mt0.google.cn", probe.getString("host"));
			// The request matches the probe's file name: l16/c52343r27812 is z 16, x 52343, y
			// 27812.
			assertEquals("s:52343,27812,16", probe.getString("lyrs") + ":" + probe.get("x") + "," + probe.get("y") + "," + probe.get("z"));
			// Host 0 is chosen when the probe could be stored, and host 1 when it could not.
			Waits.until(() -> GoogleMapLayer.mapServiceType == (storable ? 0 : 1));
			// first launch: no refresh time kept yet, so cached tiles are fetched again
			assertTrue(GoogleMapLayer.isTilesUpdateTime);
		} finally {
			PROBE.delete();
			// File.delete removes only empty directories, and the walk stops at the first path not
			// under "/storage".
			for (File dir = PROBE.getParentFile(); dir != null && dir.getPath().startsWith("/storage"); dir = dir.getParentFile()) {
				dir.delete();
			}
		}

		// The main screen is opened after the host has been chosen, so its image layer uses that
		// host.
		GoogleMapLayer image = imageLayer(Robolectric.buildActivity(MainActivity.class).setup().get());
		// the seed's first route node at level 17
		byte[] bytes = image.getTile(17, 106891, 56710);

		// A served tile decodes to a 256-pixel-wide image.
		Bitmap served = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(256, served.getWidth());
		assertEquals(Color.rgb(0x4A, 0x7A, 0x3C), served.getPixel(128, 128));
		List<JSONObject> asked = server.received("/vt/");
		// The host asked for the tile follows the mapServiceType picked at launch.
		assertEquals(GoogleMapLayer.mapServiceType == 0 ? "mt3.google.cn" : "mt3.map.tileserver.example", asked.get(asked.size() - 1).getString("host"));
		// The cache file is named like the probe: l17, column 106891, row 56710.
		Bitmap stored = BitmapFactory.decodeFile(MapTools.defaultPath + "t1/l17/c106891r56710.inc");
		assertEquals(Color.rgb(0x4A, 0x7A, 0x3C), stored.getPixel(128, 128));
	}

	@Test
	public void offlineACachedTileIsServedAndAnUncachedOneShowsNoTileRes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMapLayer image = imageLayer(main);
		// The first fetch happens while online, so the tile is cached and the request count is
		// noted.
		image.getTile(17, 106891, 56710);
		int asked = server.received("/vt/").size();
		// With no active network, the layer counts as offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		byte[] bytes = image.getTile(17, 106891, 56710);
		Bitmap served = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(Color.rgb(0x4A, 0x7A, 0x3C), served.getPixel(128, 128));

		// An uncached tile offline gives null, and the toast is posted, so idling shows it.
		assertNull(image.getTile(17, 106892, 56710));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.no_tile_res), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(MapTools.defaultPath + "t1/l17/c106892r56710.inc").exists());
		// Offline, no tile request reaches the backend.
		assertEquals(asked, server.received("/vt/").size());
	}

	/** The image layer that the main screen's map holds. */
	private static GoogleMapLayer imageLayer(MainActivity main) {
		MapView mapView = main.findViewById(R.id.mapView);
		// The first image-type layer is returned. If none is found, the test fails with an
		// AssertionError.
		for (Layer layer : mapView.getLayers()) {
			if (layer instanceof GoogleMapLayer && ((GoogleMapLayer) layer).getGoogleMapLayerType() == GoogleMapLayerTypes.IMAGE_GOOGLE_MAP) {
				return (GoogleMapLayer) layer;
			}
		}
		throw new AssertionError("no image layer on the main map");
	}
}
