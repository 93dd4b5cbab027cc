/*
 * Sends a place name to the weather endpoint through AsyncWebClient and writes the returned text
 * to the log. A caller gets the shared instance with getInstance, then calls execute, which stores
 * a TtsUtils and an anchor view in fields before making the request. Two private methods map
 * fragments of a place name to a numeric cityId through if-else chains in which the first matching
 * fragment wins.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;
import android.view.View;

import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.Param;
import com.lorvavo.mobile.gm.net.StringReqCallback;
import com.lorvavo.mobile.gm.service.LogService;

import java.util.ArrayList;
import java.util.List;

public class WeatherUtils {

    /**
     * Starts at 0 and is written only by selectGZ and selectCQ; a name that matches no fragment
     * leaves the previous value in place.
     */
    private int cityId;
    private static WeatherUtils instance;
    /**
     * Static and replaced on every getInstance call, although the instance itself is created only
     * on the first.
     */
    private static Context mContext;
    /**
     * Static, so each execute call replaces the helper for every user of the singleton.
     */
    private static TtsUtils mTtsUtils;
    private View mParentView;

    private WeatherUtils() {

    }

    public static WeatherUtils getInstance(Context context) {
        mContext = context;
        if(instance == null) {
            instance = new WeatherUtils();

        }
        return instance;
    }

    /**
     * Stores the speech helper and anchor, replacing any earlier ones, then requests weather for
     * cityName.
     */
    public void execute(TtsUtils ttsUtils, View parentView, String cityName) {
        mTtsUtils = ttsUtils;
        mParentView = parentView;
        loadData(cityName);
    }

    /**
     * Matches by contains, so cityName must not be null and any name holding a listed fragment
     * matches; a name with 都匀 and no earlier fragment sets 101260401.
     */
    private void selectGZ(String cityName) {
        if(cityName.contains("瓮安")) {
            cityId = 101260403;
        } else if(cityName.contains("福泉")) {
            cityId = 101260405;
        } else if(cityName.contains("龙里")) {
            cityId = 101260407;
        } else if(cityName.contains("贵定")) {
            cityId = 101260402;
        } else if(cityName.contains("都匀")) {
            cityId = 101260401;
        } else if(cityName.contains("三都水族")) {
            cityId = 101260411;
        } else if(cityName.contains("长顺")) {
            cityId = 101260404;
        } else if(cityName.contains("惠水")) {
            cityId = 101260406;
        } else if(cityName.contains("平塘")) {
            cityId = 101260409;
        } else if(cityName.contains("独山")) {
            cityId = 101260410;
        } else if(cityName.contains("荔波")) {
            cityId = 101260412;
        } else if(cityName.contains("罗甸")) {
            cityId = 101260408;
        }
    }

    /**
     * The central-area branch comes last and shares one ID across several fragments, so a name
     * holding both 重庆 and 万州 stops at the 万州 test and gets 101041300, not 101040100.
     */
    private void selectCQ(String cityName) {
        if(cityName.contains("城口")){
            cityId = 101041600;
        } else if(cityName.contains("巫溪")) {
            cityId = 101041800;
        } else if(cityName.contains("巫山")) {
            cityId = 101042000;
        } else if(cityName.contains("开州")) {
            cityId = 101041500;
        } else if(cityName.contains("奉节")) {
            cityId = 101041900;
        } else if(cityName.contains("云阳")) {
            cityId = 101041700;
        } else if(cityName.contains("万州")) {
            cityId = 101041300;
        } else if(cityName.contains("梁平")) {
            cityId = 101042300;
        } else if(cityName.contains("忠县")) {
            cityId = 101042400;
        } else if(cityName.contains("石柱")) {
            cityId = 101042500;
        } else if(cityName.contains("黔江")) {
            cityId = 101041100;
        } else if(cityName.contains("垫江")) {
            cityId = 101042200;
        } else if(cityName.contains("丰都")) {
            cityId = 101043000;
        } else if(cityName.contains("彭水")) {
            cityId = 101043200;
        } else if(cityName.contains("酉阳")) {
            cityId = 101043400;
        } else if(cityName.contains("秀山")) {
            cityId = 101043600;
        } else if(cityName.contains("长寿")) {
            cityId = 101041000;
        } else if(cityName.contains("涪陵")) {
            cityId = 101041400;
        } else if(cityName.contains("武隆")) {
            cityId = 101043100;
        } else if(cityName.contains("南川")) {
            cityId = 101040400;
        } else if(cityName.contains("万盛")) {
            cityId = 101040600;
        } else if(cityName.contains("綦江")) {
            cityId = 101043300;
        } else if(cityName.contains("合川")) {
            cityId = 101040300;
        } else if(cityName.contains("璧山")) {
            cityId = 101042900;
        } else if(cityName.contains("江津")) {
            cityId = 101040500;
        } else if(cityName.contains("潼南")) {
            cityId = 101042100;
        } else if(cityName.contains("铜梁")) {
            cityId = 101042800;
        } else if(cityName.contains("永川")) {
            cityId = 101040200;
        } else if(cityName.contains("大足")) {
            cityId = 101042600;
        } else if(cityName.contains("荣昌")) {
            cityId = 101042700;
        } else if(cityName.contains("重庆")
                || cityName.contains("主城") || cityName.contains("渝中") || cityName.contains("江北") || cityName.contains("南岸")
                || cityName.contains("九龙坡") || cityName.contains("沙坪坝") || cityName.contains("大渡口") || cityName.contains("北碚")
                || cityName.contains("渝北") || cityName.contains("巴南")) {
            cityId = 101040100;
        }
    }

    /**
     * Sends one parameter, city_name, holding the raw name; no cityId is included.
     */
    private void loadData(String cityName) {
        List<Param> params = new ArrayList<>();
        params.add(new Param("city_name", cityName));
        AsyncWebClient.getInstance().stringRequest("/protal/weather/mobileLoadWeather", params, new StringReqCallback() {
            // Empty, so a failed request produces no log entry or other effect here.
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onSuccess(String responseInfo) {
                // The response text is written to the log as received, without parsing.
                LogService.log(responseInfo);
            }
        });

    }
}
