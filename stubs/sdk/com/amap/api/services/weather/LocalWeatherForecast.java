// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.weather;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A city's forecast, from the backend's answer: one LocalDayWeatherForecast per day, today first. */
public class LocalWeatherForecast {
    private final JSONObject forecast;

    LocalWeatherForecast(JSONObject forecast) {
        this.forecast = forecast;
    }

    public String getCity() {
        return forecast.optString("city");
    }

    public List<LocalDayWeatherForecast> getWeatherForecast() {
        List<LocalDayWeatherForecast> days = new ArrayList<>();
        JSONArray casts = forecast.optJSONArray("casts");
        for (int i = 0; casts != null && i < casts.length(); i++) {
            days.add(new LocalDayWeatherForecast(casts.optJSONObject(i)));
        }
        return days;
    }
}
