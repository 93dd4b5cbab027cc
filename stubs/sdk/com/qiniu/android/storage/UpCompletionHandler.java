// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/** Told on the main thread when an upload ends; response is null unless info.isOK(). */
public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
