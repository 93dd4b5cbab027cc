// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served here.
package com.iflytek.cloud;

import android.content.Context;

/** Keeps the app's initialisation parameters ("appid=..."); there is no licence check. */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
