// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.storage;

import java.util.Map;

/** Per-upload options: params and checkCrc are kept but unused; mimeType becomes Content-Type. */
public final class UploadOptions {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
