package com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.esri.android.map.Layer;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.MapHostActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * D9: the image basemap of the map screen serves tiles from the tile cache. The device is offline,
 * so a tile not in the cache takes the no-network branch and no tile host is asked. (LEGACY graphics:
 * the native BitmapFactory.decodeFile needs java.io opened to Robolectric, which the build does not do.)
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GoogleMapLayerTest extends AppTest {
	private MapHostActivity host;
	private GoogleMapLayer image;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(MapHostActivity.class).setup().get();
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Layer layer : host.mapView.getLayers()) {
			if (layer instanceof GoogleMapLayer && ((GoogleMapLayer) layer).getGoogleMapLayerType() == GoogleMapLayerTypes.IMAGE_GOOGLE_MAP) {
				image = (GoogleMapLayer) layer;
			}
		}
	}

	@Test
	public void aTileInTheCacheFolderIsServedFromThere() throws Exception {
		File tile = new File(MapTools.defaultPath + "t1/l16/c52343r27812.inc");
		tile.getParentFile().mkdirs();
		Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.rgb(0x4A, 0x7A, 0x3C));
		try (FileOutputStream out = new FileOutputStream(tile)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		byte[] bytes = image.getTile(16, 52343, 27812);

		Bitmap served = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(256, served.getWidth());
		assertEquals(Color.rgb(0x4A, 0x7A, 0x3C), served.getPixel(128, 128));
	}

	@Test
	public void aTileMissingFromTheCacheWithNoNetworkShowsNoTileRes() throws Exception {
		assertNull(image.getTile(16, 52343, 27813));
		assertEquals(host.getString(R.string.no_tile_res), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(MapTools.defaultPath + "t1/l16/c52343r27813.inc").exists());
	}
}
