// Stand-in for the Baidu recorder SDK (not served here): encoder frame notification.
package com.baidu.recorder.capture.encoder;

/** Told just before a frame is swapped into the record surface, so the encoder can drain its output. */
public interface FrameListener {
    void frameAvailableSoon();
}
