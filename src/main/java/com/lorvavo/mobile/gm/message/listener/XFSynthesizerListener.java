/*
 * No-op implementation of the iFlytek SynthesizerListener: every speech-synthesis callback,
 * including progress, completion with a possible SpeechError and generic events, is ignored. It
 * can be passed where a listener is required, or subclassed to override just the needed callbacks.
 */
package com.lorvavo.mobile.gm.message.listener;

import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

/**
 * Description: 语音合成回调监听
 */

public class XFSynthesizerListener implements SynthesizerListener {
    @Override
    public void onSpeakBegin() {

    }

    @Override
    public void onSpeakPaused() {

    }

    @Override
    public void onSpeakResumed() {

    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String s) {

    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {

    }

    @Override
    public void onCompleted(SpeechError speechError) {

    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }
}
