package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.EffectEntity;
import com.lorvavo.mobile.gm.domain.FeatureEntity;
import com.lorvavo.mobile.gm.domain.GdInfo;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.PeasantEntity;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.widget.TableDialog;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The caller of TableDialog that the first commit lacks (README, "Forestry records"): a feature
 * picked on the map shows its attributes; the organisation and enterprise links reverse-geocode the
 * feature's point, post the area as a sticky GdInfo and open the new-record screen; the peasant and
 * effect links store a record for the feature and the user and open its edit screen.
 */
public class MapFeatureCaller implements TableDialog.OnCallBackListener {
	private final Activity map;
	private final FeatureEntity feature;

	private MapFeatureCaller(Activity map, FeatureEntity feature) {
		this.map = map;
		this.feature = feature;
	}

	/**
	 * Shows the attribute dialog for a feature, with this class handling its links.
	 */
	public static TableDialog show(Activity map, FeatureEntity feature) {
		TableDialog dialog = new TableDialog();
		dialog.setFeatureEntity(feature);
		dialog.setOnCallBackListener(new MapFeatureCaller(map, feature));
		dialog.show(map.getFragmentManager(), "feature");
		return dialog;
	}

	/** A 小班 of 荔城街道 (增城区) as the forestry map server describes it. */
	static FeatureEntity feature() {
		FeatureEntity feature = new FeatureEntity();
		feature.setCounty("增城区");
		feature.setTowns("荔城街道");
		feature.setVillage("棠村");
		feature.setCommunity(3);
		feature.setNumber("0127");
		feature.setTreeName("J51000000159");
		// lngUser and latUser equal lng and lat here.
		feature.setArea(30);
		feature.setLng(113.815);
		feature.setLat(23.29);
		feature.setLngUser(113.815);
		feature.setLatUser(23.29);
		return feature;
	}

	@Override
	public void organization() {
		openWithArea(OrganizationNewActivity.class);
	}

	@Override
	public void enterprise() {
		openWithArea(EnterpriseNewActivity.class);
	}

	@Override
	public void peasant() {
		// The sticky post comes before the screen starts, so the event is already waiting when the
		// new screen registers on the EventBus.
		EventBus.getDefault().postSticky(peasant(feature));
		map.startActivity(new Intent(map, PeasantActivity.class));
	}

	@Override
	public void effect() {
		EventBus.getDefault().postSticky(effectRecord());
		map.startActivity(new Intent(map, EffectActivity.class));
	}

	/**
	 * The check link does nothing.
	 */
	@Override
	public void check() {
	}

	/** An effect record of the logged-in user, stored. */
	static EffectEntity effectRecord() {
		EffectEntity effect = new EffectEntity();
		effect.setUserId(AppContext.getLoginUser().getId());
		effect.save();
		return effect;
	}

	/** The feature's peasant record for the logged-in user, stored. */
	static PeasantEntity peasant(FeatureEntity feature) {
		LoginUser user = AppContext.getLoginUser();
		PeasantEntity peasant = new PeasantEntity();
		peasant.setCounty(feature.getCounty());
		peasant.setTowns(feature.getTowns());
		peasant.setVillage(feature.getVillage());
		peasant.setCommunity(feature.getCommunity());
		peasant.setNumber(feature.getNumber());
		peasant.setLng(feature.getLng());
		peasant.setLat(feature.getLat());
		peasant.setLngUser(feature.getLngUser());
		peasant.setLatUser(feature.getLatUser());
		// The date is the current day, in the device's default time zone.
		peasant.setDate(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
		peasant.setUserId(user.getId());
		peasant.setUserName(user.getRealName());
		peasant.save();
		return peasant;
	}

	/**
	 * Reverse-geocodes the feature's point and then opens the screen. The screen opens even when
	 * the search fails.
	 */
	private void openWithArea(final Class<? extends Activity> screen) {
		GeocodeSearch search = new GeocodeSearch(map);
		search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				GdInfo area = new GdInfo();
				MapPoint point = new MapPoint();
				point.lng = feature.getLng();
				point.lat = feature.getLat();
				// The point is always the feature's own lng and lat, whatever the search returns.
				area.setPoint(point);
				// Only on rCode 1000 are the address fields filled. Otherwise GdInfo carries the
				// point alone.
				if (rCode == 1000) {
					RegeocodeAddress address = result.getRegeocodeAddress();
					area.setAdCode(address.getAdCode());
					area.setDistrict(address.getDistrict());
					area.setTownship(address.getTownship());
					area.setTownCode(address.getTowncode());
				}
				EventBus.getDefault().postSticky(area);
				map.startActivity(new Intent(map, screen));
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		});
		// LatLonPoint takes latitude first. The search radius is 100.
		search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(feature.getLat(), feature.getLng()), 100, GeocodeSearch.AMAP));
	}
}
