/*
 * Reverse-geocodes one MapPoint through AMap's GeocodeSearch and reports at most one SearchResult
 * holding the formatted address, city and district. Each call builds a fresh GeocodeSearch,
 * registers its listener and then sends the asynchronous query, so the answer only ever reaches
 * the callback.
 */
package com.lorvavo.mobile.gm.map.amap;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.lorvavo.mobile.gm.geo.SearchResult;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.MapResultCallback;
import com.lorvavo.mobile.gm.map.MapSearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AMapSearcher implements MapSearcher{
    private Context context;
    public AMapSearcher(Context context){
        this.context = context;
    }

    @Override
    public void search(final MapResultCallback calback, Object... args) {


        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // 1000 is the success code this handler checks; any other code or a null result
                // leaves the address null.
                RegeocodeAddress rpeAddress = (regeocodeResult != null && i == 1000)
                        ? regeocodeResult.getRegeocodeAddress() : null;
                List<SearchResult> results = new ArrayList<>();
                if(rpeAddress!=null){
                    SearchResult result = new SearchResult();
                    result.name = rpeAddress.getFormatAddress();
                    // A blank city, such as an empty or all-space string, falls back to the
                    // province, so AMapWeather's later city query still gets a place name.
                    result.city = StringUtils.isBlank(rpeAddress.getCity()) ? rpeAddress.getProvince() : rpeAddress.getCity();
                    result.district = rpeAddress.getDistrict();
                    results.add(result);
                }
                // The callback fires on every reply, with one entry on success and an empty list
                // otherwise.
                calback.onResultSearched(results);

            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });

        // args[0] must be a MapPoint; any further arguments are ignored.
        MapPoint mpk = (MapPoint) args[0];
        // LatLonPoint takes latitude first; 200.0F is the query radius and "gps" is AMap's marker
        // for a WGS84 input point.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mpk.lat,
                mpk.lng), 200.0F, "gps");// 设置异步逆地理编码请求
        geocoderSearch.getFromLocationAsyn(query);
    }
}
