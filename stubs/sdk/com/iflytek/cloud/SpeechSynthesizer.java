// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Speaks through android's {@link TextToSpeech}. For each startSpeaking the listener gets, on the
 * main thread, onSpeakBegin when the engine starts the utterance and then onCompleted(null) when
 * it is done, or onCompleted(SpeechError) when it fails. stopSpeaking ends the current utterance
 * without further callbacks. Of the parameters, "speed" and "volume" (0..100, 50 = normal speed)
 * are applied; the others are kept.
 */
public class SpeechSynthesizer {
    private static final int ERROR_ENGINE = 20999;
    private static SpeechSynthesizer instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Bundle params = new Bundle();
    private final TextToSpeech tts;
    /** null until the engine reports; then SUCCESS or ERROR. */
    private Integer initStatus;
    private String pendingText;
    private String currentId;
    private SynthesizerListener current;
    private boolean speaking;
    private int counter;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        // Unlike the iFlytek SDK, which synthesizes with its own cloud or local engine, this stub
        // speaks with android's TextToSpeech, so the voice and the usable parameters come from the
        // device's engine.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onEngineInit(status, initListener);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                dispatch(utteranceId, 0, null);
            }

            @Override
            public void onDone(String utteranceId) {
                dispatch(utteranceId, 1, null);
            }

            @Override
            public void onError(String utteranceId) {
                dispatch(utteranceId, 1, new SpeechError(ERROR_ENGINE, "text to speech failed"));
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                dispatch(utteranceId, 1, new SpeechError(ERROR_ENGINE, "text to speech failed: " + errorCode));
            }
        });
    }

    /** The one synthesizer, bound to the application context. */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new SpeechSynthesizer(app, listener);
        } else if (listener != null) {
            final Integer status = instance.initStatus;
            if (status != null) listener.onInit(status == TextToSpeech.SUCCESS ? 0 : ERROR_ENGINE);
        }
        return instance;
    }

    public boolean setParameter(String key, String value) {
        if (key == null) return false;
        params.putString(key, value);
        try {
            if ("speed".equals(key) && value != null) {
                tts.setSpeechRate(Math.max(1, Integer.parseInt(value)) / 50f);
            }
        } catch (NumberFormatException ignored) {
        }
        return true;
    }

    /** Starts speaking text, replacing any utterance in progress. Returns 0. */
    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        current = listener;
        currentId = "xf-" + (++counter);
        speaking = true;
        if (initStatus != null && initStatus != TextToSpeech.SUCCESS) {
            fail(currentId, "text to speech engine unavailable");
        } else if (speak(text) != TextToSpeech.SUCCESS) {
            if (initStatus == null) {
                pendingText = text; // engine not bound yet: speak once it reports
            } else {
                fail(currentId, "text to speech failed");
            }
        }
        // Always 0 here, even when the engine is unavailable or speak fails, so a failure shows
        // only through onCompleted; the SDK's startSpeaking returns a nonzero error code instead.
        return 0;
    }

    public synchronized void stopSpeaking() {
        current = null;
        currentId = null;
        pendingText = null;
        speaking = false;
        tts.stop();
    }

    public synchronized boolean isSpeaking() {
        return speaking;
    }

    private int speak(String text) {
        Bundle b = new Bundle();
        try {
            String volume = params.getString("volume");
            if (volume != null) b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(volume) / 100f);
        } catch (NumberFormatException ignored) {
        }
        return tts.speak(text == null ? "" : text, TextToSpeech.QUEUE_FLUSH, b, currentId);
    }

    private synchronized void onEngineInit(int status, InitListener initListener) {
        initStatus = status;
        if (initListener != null) initListener.onInit(status == TextToSpeech.SUCCESS ? 0 : ERROR_ENGINE);
        if (pendingText != null) {
            String text = pendingText;
            pendingText = null;
            if (status != TextToSpeech.SUCCESS || speak(text) != TextToSpeech.SUCCESS) {
                fail(currentId, "text to speech engine unavailable");
            }
        }
    }

    private void fail(String utteranceId, String message) {
        dispatch(utteranceId, 1, new SpeechError(ERROR_ENGINE, message));
    }

    /** what: 0 = begin, 1 = completed. Runs the callback on the main thread if still current. */
    private void dispatch(final String utteranceId, final int what, final SpeechError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                SynthesizerListener l;
                synchronized (SpeechSynthesizer.this) {
                    if (utteranceId == null || !utteranceId.equals(currentId) || current == null) return;
                    l = current;
                    if (what == 1) {
                        speaking = false;
                        current = null;
                        currentId = null;
                    }
                }
                // Only onSpeakBegin and onCompleted are called in this stub; the SDK also reports
                // onBufferProgress and onSpeakProgress while it synthesizes and plays, so a
                // listener that relies on those gets nothing here.
                if (what == 0) l.onSpeakBegin();
                else l.onCompleted(error);
            }
        });
    }
}
