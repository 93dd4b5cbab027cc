// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.weather;

import org.json.JSONObject;

/** Live weather, from the backend's answer (AMap's field names). */
public class LocalWeatherLive {
    private final JSONObject live;

    LocalWeatherLive(JSONObject live) {
        this.live = live;
    }

    public String getCity() {
        return live.optString("city");
    }

    public String getWeather() {
        return live.optString("weather");
    }

    public String getTemperature() {
        return live.optString("temperature");
    }

    public String getWindDirection() {
        return live.optString("winddirection");
    }

    public String getWindPower() {
        return live.optString("windpower");
    }
}
