// Stand-in for the Baidu recorder SDK (not served here): the JNI recorder, kept in Java with no native codec.
package com.baidu.recorder.jni;

import com.baidu.recorder.api.SessionStateListener;

/**
 * Recorder front end. Calls return 0 on success and -1 on failure, as the native library does.
 * No encoding happens here: the recorder keeps its options and counts what it is given, which
 * feeds the upload statistics.
 */
public class BRecorderJNI {
    private static final int OK = 0;
    private static final int ERROR = -1;

    private SessionStateListener listener;
    private boolean opened = false;
    private boolean released = false;
    private String filePath;
    private boolean audioEnabled;

    private int videoWidth;
    private int videoHeight;
    private int videoIterator;
    private long videoReportAction;
    private long videoBitrate;

    private int audioChannels;
    private int audioSampleRate;
    private long audioBitrate;
    private long audioEncoder;

    private long openTimeMs;
    private long bytesSupplied;
    private long videoFrames;

    public synchronized int open(String filePath, boolean audioEnabled) {
        if (released || filePath == null || filePath.isEmpty()) {
            notifyError(ERROR);
            return ERROR;
        }
        this.filePath = filePath;
        this.audioEnabled = audioEnabled;
        this.opened = true;
        this.openTimeMs = System.currentTimeMillis();
        this.bytesSupplied = 0;
        this.videoFrames = 0;
        return OK;
    }

    public synchronized int close() {
        if (!opened) {
            return ERROR;
        }
        opened = false;
        return OK;
    }

    public synchronized int supplyVideoFrame(byte[] buffer, long pts, long dts) {
        if (!opened || buffer == null || buffer.length == 0) {
            return ERROR;
        }
        bytesSupplied += buffer.length;
        videoFrames++;
        return OK;
    }

    public synchronized int supplyAudioSamples(byte[] buffer, long pts, long dts) {
        if (!opened || !audioEnabled || buffer == null) {
            return ERROR;
        }
        bytesSupplied += buffer.length;
        return OK;
    }

    public synchronized void setVideoOptions(int width, int height, int iterator, long reportAction) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoIterator = iterator;
        this.videoReportAction = reportAction;
    }

    public synchronized void setAudioOptions(int channels, int sampleRate, long bitrate, long encoder) {
        this.audioChannels = channels;
        this.audioSampleRate = sampleRate;
        this.audioBitrate = bitrate;
        this.audioEncoder = encoder;
    }

    public synchronized void changeVideoBitrate(long bitrate) {
        this.videoBitrate = bitrate;
    }

    public synchronized void release() {
        opened = false;
        released = true;
        listener = null;
    }

    public synchronized void setListener(SessionStateListener listener) {
        this.listener = listener;
    }

    /** Bytes supplied since open, in kilobits per second; 0 when not open. */
    public synchronized double getCurrentUploadBandwidthKbps() {
        long elapsed = elapsedMs();
        return elapsed <= 0 ? 0 : bytesSupplied * 8.0 / elapsed;
    }

    /** Video frames supplied since open, per second; 0 when not open. */
    public synchronized double getCurrentUploadFps() {
        long elapsed = elapsedMs();
        return elapsed <= 0 ? 0 : videoFrames * 1000.0 / elapsed;
    }

    private long elapsedMs() {
        return opened ? System.currentTimeMillis() - openTimeMs : 0;
    }

    private void notifyError(int code) {
        if (listener != null) {
            listener.onSessionError(code);
        }
    }
}
