/*
 * Looks up weather by chaining three asynchronous AMap requests: a reverse geocode of args[0]
 * through AMapSearcher, then a forecast query, then a live query, each started inside the previous
 * one's callback. The city queried is the one given to the constructor if present, otherwise the
 * geocoded city. The fields results, weather and mquery carry state across these callbacks, so
 * each search call replaces them. The caller gets one list: the forecast days in order, followed
 * by a single live entry.
 */
package com.lorvavo.mobile.gm.map.amap;

import android.app.Activity;

import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.lorvavo.mobile.gm.geo.SearchResult;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.MapResultCallback;
import com.lorvavo.mobile.gm.map.MapSearcher;
import com.lorvavo.mobile.gm.service.LogService;

import java.util.ArrayList;
import java.util.List;

public class AMapWeather implements MapSearcher{
    private Activity context;
    private String currentCity;
    private List<SearchResult> results;
    private WeatherSearch weather;
    private WeatherSearchQuery mquery;

    private MapPoint currentPoint;

    /**
     * A fixed city replaces the geocoded one in both weather queries; the reverse geocode still
     * runs first.
     */
    public AMapWeather(Activity context, String currentCity){
        this.context = context;
        this.currentCity = currentCity;
    }
    /**
     * Without a city, currentCity stays null and both queries use the city that the reverse
     * geocode returns.
     */
    public AMapWeather(Activity context){
        this.context = context;
    }

    @Override
    public void search(final MapResultCallback calback, Object... args) {
        AMapSearcher aMapSearcher = new AMapSearcher(context);
        // The point travels as args[0] to AMapSearcher, which casts it to MapPoint, so callers
        // must pass a MapPoint first.
        aMapSearcher.search(new MapResultCallback() {
            @Override
            public void onResultSearched(final List<SearchResult> result) {
                // AMapSearcher returns an empty list when geocoding fails; in that case no weather
                // query starts and calback is never called.
                if(!result.isEmpty() && result.get(0)!=null){
                    if(currentCity!=null){
                        mquery = new WeatherSearchQuery(currentCity,WeatherSearchQuery.WEATHER_TYPE_FORECAST);
                    }else{
                        mquery = new WeatherSearchQuery(result.get(0).city,WeatherSearchQuery.WEATHER_TYPE_FORECAST);
                    }
                    // The WeatherSearch is kept in a field because the live query below reuses the
                    // same object with a new query and listener.
                    weather = new WeatherSearch(context);
                    weather.setQuery(mquery);
                    weather.searchWeatherAsyn();
                    weather.setOnWeatherSearchListener(new WeatherSearch.OnWeatherSearchListener() {
                        @Override
                        public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int i) {
                        }
                        @Override
                        public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {
                            // A code of 1000 (success) is the only result handled. Any other code ends the
                            // chain and calback never fires.
                            if(i==1000){
                                if(localWeatherForecastResult!=null&&localWeatherForecastResult.getForecastResult()!=null){
                                    LocalWeatherForecast weatherForecast = localWeatherForecastResult.getForecastResult();
                                    List<LocalDayWeatherForecast> localDayWeatherForecast = weatherForecast.getWeatherForecast();
                                    // A new list is made for each forecast reply, so entries from
                                    // an earlier search never mix in.
                                    results = new ArrayList<SearchResult>();
                                    for(LocalDayWeatherForecast dayWeather:localDayWeatherForecast){
                                        SearchResult dayResult = new SearchResult();
                                        dayResult.day = dayWeather.getDate();
                                        dayResult.weather = dayWeather.getDayWeather();
                                        dayResult.temperature = dayWeather.getDayTemp();
                                        dayResult.nightTemp = dayWeather.getNightTemp();
                                        dayResult.wind = dayWeather.getDayWindDirection();
                                        dayResult.windPower = dayWeather.getDayWindPower();
                                        dayResult.dayWeek = dayWeather.getWeek();

                                        // city and district come from the geocode, not from
                                        // currentCity, even when a fixed city was given to the
                                        // constructor.
                                        dayResult.city = result.get(0).city;
                                        dayResult.district = result.get(0).district;
                                        results.add(dayResult);

                                        LogService.log("dayWeather.getDate()+LiveResult     "+dayWeather.getDate());

                                    }

                                    // 预报查询完成后再查询实时天气
                                    if(currentCity!=null){
                                        mquery = new WeatherSearchQuery(currentCity,WeatherSearchQuery.WEATHER_TYPE_LIVE);
                                    }else{
                                        mquery = new WeatherSearchQuery(result.get(0).city,WeatherSearchQuery.WEATHER_TYPE_LIVE);
                                    }
                                    // Setting a new listener on the reused WeatherSearch replaces
                                    // the forecast listener, so this second listener handles only
                                    // the live reply.
                                    weather.setQuery(mquery);
                                    weather.searchWeatherAsyn();
                                    weather.setOnWeatherSearchListener(new WeatherSearch.OnWeatherSearchListener() {
                                        @Override
                                        public void onWeatherLiveSearched(LocalWeatherLiveResult localWeatherLiveResult, int i) {
                                            // As with the forecast, a code other than 1000 or a
                                            // null live result ends the chain with no callback.
                                            if(i==1000){
                                                if(localWeatherLiveResult!=null&&localWeatherLiveResult.getLiveResult()!=null){
                                                    LocalWeatherLive localWeatherLive = localWeatherLiveResult.getLiveResult();
                                                    SearchResult liveResult = new SearchResult();

                                                    liveResult.weather = localWeatherLive.getWeather();
                                                    liveResult.temperature = localWeatherLive.getTemperature();
                                                    liveResult.wind = localWeatherLive.getWindDirection();
                                                    liveResult.windPower = localWeatherLive.getWindPower();
                                                    // Added after the loop, the live entry always comes
                                                    // last: with four forecast days the list holds five
                                                    // entries, and index 4 is the live one, whose day,
                                                    // city and district stay null.
                                                    results.add(liveResult);

                                                    // This is the only place calback fires, and only
                                                    // after both the forecast and the live request
                                                    // succeeded.
                                                    calback.onResultSearched(results);
                                                }
                                            }
                                        }
                                        @Override
                                        public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }, args[0]);
    }
}
