// Stand-in for the Baidu recorder SDK (not served here): the recorder control interface.
package com.baidu.recorder.recording;

import com.baidu.recorder.api.SessionStateListener;

/** Control side of a recorder: open/close, stream options and pushing of encoded input. */
public interface RecorderControl {
    int open(String filePath);

    int close();

    int pushVideoFrame(byte[] buffer, long pts, long dts);

    int pushAudioSamples(byte[] buffer, long pts, long dts);

    void setVideoOptions(int encWidth, int encHeight, int encIterator, long reportAction);

    void setAudioOptions(int channelCount, int sampleRate, long bitrate, long audioEncoder);

    void release();

    void setListener(SessionStateListener listener);
}
