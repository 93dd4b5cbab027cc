/*
 * Chooses which Google tile service GoogleMapLayer uses and whether cached tiles are due for
 * renewal, once per incoming intent on the IntentService worker thread. It starts an asynchronous
 * download of one fixed tile, forces type 1 on Huawei devices, then records an update time in
 * AppPrefs and pings four tile hosts. The download callbacks and the ping result both write the
 * static GoogleMapLayer.mapServiceType, and the typeChosen lock decides which of them applies.
 */
package com.lorvavo.mobile.gm.map.arcgismap;

import android.app.IntentService;
import android.content.Intent;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RomUtils;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.PingNet;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.PingNetEntity;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap.GoogleMapLayer;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.DownloadListener;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PingNetService extends IntentService {
    public PingNetService() {
        super("PingNetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        initGoogleTileLayer();
    }

    private void initGoogleTileLayer() {
        LogUtils.w("initGoogleTileLayer");

        String urlDown = "http://mt0.google.cn/vt/lyrs=s&hl=zh-CN&gl=cn&x=52343&y=27812&z=16&s=Galileo";
        String savePath = "/storage/emulated/0/Inc/LinGuanTong/tiledcache/t1/l16/c52343r27812.inc";

        // Asynchronous; its answer decides the type (Huawei devices keep type 1), and the checks
        // below only set it while the download has not answered.
        final AtomicBoolean typeChosen = new AtomicBoolean(false);
        // The callbacks write the type without checking typeChosen, so a download answer overrides
        // the ping choice even when it arrives after the pings.
        AsyncWebClient.getInstance().downloadFile(urlDown, savePath, new DownloadListener() {
            @Override
            public void processFinish(JSONObject result) {
                // Locking on typeChosen pairs with the block after the pings, so a callback cannot
                // run between that block's check and its write.
                synchronized (typeChosen) {
                    if (!RomUtils.isHuawei()) {
                        GoogleMapLayer.mapServiceType = 0;
                        typeChosen.set(true);
                    }
                }
            }

            @Override
            public void processChange(long totalLength, long currentLength) {

            }

            @Override
            public void failure(Throwable throwable) {
                synchronized (typeChosen) {
                    if (!RomUtils.isHuawei()) {
                        GoogleMapLayer.mapServiceType = 1;
                        typeChosen.set(true);
                    }
                }
            }
        });

        // Huawei returns before the time bookkeeping and the pings, so isTilesUpdateTime is not
        // changed on those devices.
        if (RomUtils.isHuawei()) {
            GoogleMapLayer.mapServiceType = 1;
            return;
        }

        // oldTime is read before any write, so the flag below uses the previously stored time; if
        // reading throws, it stays 0 and the elapsed time counts from the epoch, which sets the
        // flag.
        long oldTime = 0l;
        try {
            oldTime = AppPrefs.getSharedLong(this, "mapUpdateTime");
            // 210 days is 18,144,000,000 ms; the 1000l factor makes the product a long, while 210
            // * 24 * 60 * 60 alone is 18,144,000 and still fits in an int.
            if (Calendar.getInstance().getTimeInMillis() - oldTime > 210 * 24 * 60 * 60 * 1000l)
                AppPrefs.putSharedLong(this, "mapUpdateTime", Calendar.getInstance().getTimeInMillis());
        } catch (Exception e) {
        }

        // Six 30-day months are 15,552,000,000 ms; for example, a stored time 200 days old sets
        // the flag but is not rewritten yet, because the rewrite above waits for 210 days.
        GoogleMapLayer.isTilesUpdateTime = (Calendar.getInstance().getTimeInMillis() - oldTime) > (6l * 30 * 24 * 60 * 60 * 1000l);
        LogUtils.w("GoogleMapLayer.isTilesUpdateTime" + GoogleMapLayer.isTilesUpdateTime + "oldTime " +oldTime);

        // The four pings run one after another on this worker thread, each blocking until it
        // returns.
        PingNetEntity pingNet0 = PingNet.ping(new PingNetEntity("mt0.google.cn", 1, 1000, new StringBuffer()));
        PingNetEntity pingNet1 = PingNet.ping(new PingNetEntity("mt1.google.cn", 1, 1000, new StringBuffer()));
        PingNetEntity pingNet2 = PingNet.ping(new PingNetEntity("mt2.google.cn", 1, 1000, new StringBuffer()));
        PingNetEntity pingNet3 = PingNet.ping(new PingNetEntity("mt3.google.cn", 1, 1000, new StringBuffer()));
        LogUtils.w("ping" + "\nmt0:" + pingNet0.toString() + "\nmt1:" + pingNet1.toString() + "\nmt2:" + pingNet2.toString() + "\nmt3:" + pingNet3.toString());
        // service type 0 only when all four tile hosts answer the ping
        synchronized (typeChosen) {
            if (!typeChosen.get()) {
                if ((pingNet0.isResult() && pingNet1.isResult() && pingNet2.isResult() && pingNet3.isResult())) {
                    GoogleMapLayer.mapServiceType = 0;
                }else {
                    GoogleMapLayer.mapServiceType = 1;
                }
            }
        }

    }
}
