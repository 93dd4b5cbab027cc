// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served here.
package com.iflytek.cloud;

import android.os.Bundle;

/** Progress of one startSpeaking call; every callback comes on the main thread. */
public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    /** null when the text was spoken to the end, otherwise the error. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
