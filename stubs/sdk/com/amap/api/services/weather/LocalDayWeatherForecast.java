// Stand-in for the AMap search SDK (com.amap.api.services; AMap's servers are not reachable here).
package com.amap.api.services.weather;

import org.json.JSONObject;

/** One forecast day, from the backend's answer (AMap's field names): date "yyyy-MM-dd", week "1" (Monday) to "7". */
public class LocalDayWeatherForecast {
    private final JSONObject cast;

    LocalDayWeatherForecast(JSONObject cast) {
        this.cast = cast;
    }

    public String getDate() {
        return cast.optString("date");
    }

    public String getWeek() {
        return cast.optString("week");
    }

    public String getDayWeather() {
        return cast.optString("dayweather");
    }

    public String getDayTemp() {
        return cast.optString("daytemp");
    }

    public String getNightTemp() {
        return cast.optString("nighttemp");
    }

    public String getDayWindDirection() {
        return cast.optString("daywind");
    }

    public String getDayWindPower() {
        return cast.optString("daypower");
    }
}
