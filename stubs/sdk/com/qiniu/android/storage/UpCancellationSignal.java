// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.storage;

/** Polled while sending; true stops the upload. */
public interface UpCancellationSignal {
    boolean isCancelled();
}
