// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.storage;

/** Told on the main thread how much of the file has been sent (0..1). */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
