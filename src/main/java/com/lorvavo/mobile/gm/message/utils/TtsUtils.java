/*
 * Queues text and speaks it one item at a time through the iFlytek SpeechSynthesizer. play appends
 * to the queue and posts CHECK_TTS_PLAY to a Handler. When nothing is playing, that posts
 * TTS_PLAY, which takes the queue head and starts speaking; onCompleted clears the playing flag
 * and posts TTS_PLAY again so the next item follows. Local SPEAK_START and SPEAK_STOP broadcasts
 * announce the start and end of speech, and while an item speaks a popup under the most recent
 * anchor view shows its text. stop empties the queue and halts the current speech.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.lorvavo.mobile.gm.R;

import java.util.LinkedList;

public class TtsUtils {

    private SpeechSynthesizer mTts;
    private static TtsUtils instance;
    /**
     * Set when an item is taken from the queue and kept true by the progress callbacks until
     * onCompleted or stop; TTS_PLAY starts nothing while it is true, which keeps speech to one
     * item at a time.
     */
    private boolean isPlaying = false;
    /**
     * Static and replaced by each getInstance call, while the instance is built once, so the
     * Handler, broadcast manager and synthesizer keep the first caller's context and later popups
     * inflate with the latest one.
     */
    private static Context mContext;
    /**
     * FIFO queue: play adds at the tail and TTS_PLAY removes from the head.
     */
    private LinkedList<String> wordList = new LinkedList<>();
    private final int TTS_PLAY = 1;
    private final int CHECK_TTS_PLAY = 2;
    private Handler handler;
    private PopupWindow mPopupWindow;
    private View mParentView;
    private TextView mTvContent;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Text for the popup; TTS_PLAY sets it to the item it takes, and play also sets it to newly
     * queued text.
     */
    private String mContent;


    public static TtsUtils getInstance(Context context) {
        mContext = context;
        if(instance == null) {
            instance = new TtsUtils();
        }
        return instance;
    }

    private TtsUtils() {
            // A Handler built with no Looper argument binds to the thread running this
            // constructor, which is the thread of the first getInstance call, so every queue start
            // runs there.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case TTS_PLAY: {
                            synchronized (mTts){
                                if (!isPlaying && mTts != null && wordList.size() > 0) {
                                    isPlaying = true;
                                    final String word = wordList.removeFirst();
                                    mContent = word;
                                    if (mTts == null) {
                                        initTTS();
                                    }
                                    mTts.startSpeaking(word, new SynthesizerListener() {
                                        @Override
                                        public void onSpeakBegin() {
                                            isPlaying = true;
                                            Intent intent = new Intent();
                                            intent.setAction("com.lorvavo.mobile.gm.SPEAK_START");
                                            localBroadcastManager.sendBroadcast(intent);
                                            if(mParentView != null){
                                                createPopupWindow();
                                            }
                                        }

                                        @Override
                                        public void onSpeakPaused() {
                                        }

                                        @Override
                                        public void onSpeakResumed() {
                                            isPlaying = true;
                                        }

                                        @Override
                                        public void onBufferProgress(int i, int i1, int i2, String s) {
                                            isPlaying = true;
                                        }

                                        @Override
                                        public void onSpeakProgress(int i, int i1, int i2) {
                                            isPlaying = true;
                                        }

                                        @Override
                                        public void onCompleted(SpeechError speechError) {
                                            isPlaying = false;
                                            // Posting TTS_PLAY instead of calling it directly lets
                                            // the next item start after this callback returns; it
                                            // is posted whatever speechError holds, so a failed
                                            // item does not halt the queue.
                                            handler.obtainMessage(TTS_PLAY).sendToTarget();
                                            Intent intent = new Intent();
                                            intent.setAction("com.lorvavo.mobile.gm.SPEAK_STOP");
                                            localBroadcastManager.sendBroadcast(intent);
                                            if(mParentView != null && mPopupWindow != null) {
                                                mPopupWindow.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onEvent(int i, int i1, int i2, Bundle bundle) {
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        case CHECK_TTS_PLAY: {
                            // Only a trigger: TTS_PLAY checks isPlaying again together with the
                            // queue size before taking anything.
                            if (!isPlaying) {
                                handler.obtainMessage(TTS_PLAY).sendToTarget();
                            }
                            break;
                        }
                        default: {
                        }
                    }
                }
            };
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        initTTS();
    }

    private void initTTS() {
        mTts = SpeechSynthesizer.createSynthesizer(mContext, null);
    }

    /**
     * Sets cloud synthesis, the voice, speed 65 and volume 80 as string parameters; play reapplies
     * them on every call.
     */
    private void setParameters() {
        // 根据合成引擎设置相应参数
            mTts.setParameter("engine_type", "cloud");
            mTts.setParameter("engine_mode", "auto");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", "aisbabyxu");
        //设置合成语速
        mTts.setParameter("speed", "65");
        //设置合成音量
        mTts.setParameter("volume", "80");
    }

    /**
     * Adds the text to the end of the queue. mParentView is shared, so the popup shows under the
     * most recently given anchor; it shows the item being spoken.
     */
    public void play(final String word, final View parentView) {
        // If the synthesizer could not be created, the text is dropped without being queued.
        if(mTts != null) {
            setParameters();        //设置播放参数
            mParentView = parentView;
            mContent = word;
            if (wordList != null) {
                wordList.addLast(word);
            }
            // Queueing only posts a message, so speaking starts later on the Handler's thread,
            // never inside this call.
            handler.obtainMessage(CHECK_TTS_PLAY).sendToTarget();
        }
    }

    public void stop() {
        if(wordList != null) {
            wordList.clear();
        }
        isPlaying = false;
        // The SPEAK_STOP broadcast and popup dismissal happen only while the synthesizer reports
        // speaking, so calling stop when idle just clears the queue and the flag.
        if(mTts != null) {
            if(mTts.isSpeaking()) {
                mTts.stopSpeaking();
                Intent intent = new Intent();
                intent.setAction("com.lorvavo.mobile.gm.SPEAK_STOP");
                localBroadcastManager.sendBroadcast(intent);
                if(mParentView != null) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Builds a new popup for each item from onSpeakBegin. The popup takes no touch events, so
     * touches reach what lies beneath, and it sits below the anchor, raised 150 pixels.
     */
    private void createPopupWindow() {
        if(mParentView == null) return;
        View view = View.inflate(mContext, R.layout.layout_weather_info, null);
        mTvContent = (TextView) view.findViewById(R.id.tv_content);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTvContent.getLayoutParams();
        // Both side margins are the anchor's measured width plus 20: a 100-pixel anchor gives
        // 120-pixel margins on each side, and an anchor not yet measured gives 20.
        layoutParams.leftMargin = mParentView.getMeasuredWidth() + 20;
        layoutParams.rightMargin = mParentView.getMeasuredWidth() + 20;
        mTvContent.setLayoutParams(layoutParams);
        mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setTouchable(false);
        mPopupWindow.setOutsideTouchable(false);
        mTvContent.setText(mContent);
        mPopupWindow.showAsDropDown(mParentView, 0, -150);
    }
}
