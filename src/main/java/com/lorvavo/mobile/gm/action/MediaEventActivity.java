/*
 * Chooses between a VideoView and a voice panel from the intent extras and plays the attachment in
 * the chosen one. Video uses the VideoView with a media controller. Voice uses one MediaPlayer
 * held in a field; any earlier player is released before a new one is made, and it is prepared
 * asynchronously so the screen stays responsive. Two flags carry a voice that was still loading
 * across onPause and onResume, so it starts again when the screen returns. A missing url and a
 * failed video both switch to the voice panel with a message.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.service.LogService;

/**
 * Plays the voice or video attachment of a track event. Extras: "type" is "event_voice" or
 * "event_media", "url" a local path or an http address.
 */
public class MediaEventActivity extends Activity {

    /**
     * Only TYPE_MEDIA is tested; any other type, including a missing one, is played as voice.
     */
    public static final String TYPE_VOICE = "event_voice";
    public static final String TYPE_MEDIA = "event_media";

    VideoView mVideoView;
    LinearLayout mLlVoice;
    ImageView mIvVoice;
    TextView mTvVoiceState;
    private MediaPlayer mPlayer;
    // prepareAsync not yet answered; load again on resume
    private boolean voiceLoading, reloadVoice;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_event);

        initViews();
        initData();
    }

    private void initViews() {
        mVideoView = findViewById(R.id.video_view);
        mLlVoice = findViewById(R.id.ll_voice);
        mIvVoice = findViewById(R.id.iv_voice);
        mTvVoiceState = findViewById(R.id.tv_voice_state);
    }

    private void initData() {
        String type = getIntent().getStringExtra("type");
        url = getIntent().getStringExtra("url");
        // With no url the panel only shows the message; no tap listener is set, so the icon does
        // nothing.
        if (TextUtils.isEmpty(url)) {
            mLlVoice.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.GONE);
            mTvVoiceState.setText("文件不存在");
            return;
        }
        if (TYPE_MEDIA.equals(type)) {
            playVideo();
        } else {
            mLlVoice.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.GONE);
            mIvVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap stops a running playback, otherwise it plays the voice again.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopVoice();
                        mTvVoiceState.setText("已停止，点击播放");
                    } else {
                        playVoice();
                    }
                }
            });
            playVoice();
        }
    }

    private void playVideo() {
        mLlVoice.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mVideoView.setVisibility(View.GONE);
                mLlVoice.setVisibility(View.VISIBLE);
                // The video icon replaces the voice icon, so the panel shows which kind failed.
                mIvVoice.setImageResource(R.drawable.ac_event_media);
                mTvVoiceState.setText("视频播放失败");
                // Returning true marks the error handled, so VideoView shows no dialog of its own.
                return true;
            }
        });
        // 网络地址用 URI 播放，本地路径直接播放
        if (url.startsWith("http")) {
            // startsWith("http") also matches https addresses.
            mVideoView.setVideoURI(Uri.parse(url));
        } else {
            mVideoView.setVideoPath(url);
        }
        // start() may come before the video is ready; VideoView begins playing once it has
        // prepared.
        mVideoView.start();
    }

    private void playVoice() {
        // Releases any earlier player, so only one exists at a time.
        stopVoice();
        mPlayer = new MediaPlayer();
        try {
            // setDataSource takes both a file path and an http address.
            mPlayer.setDataSource(url);
            // The player is created on the main thread, so its callbacks arrive there and may set
            // the view text.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    voiceLoading = false;
                    mp.start();
                    mTvVoiceState.setText("正在播放...");
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mTvVoiceState.setText("播放完成，点击重新播放");
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    voiceLoading = false;
                    mTvVoiceState.setText("语音播放失败");
                    // Returning true keeps the completion callback from running, so the failure
                    // text is not replaced by the finished text.
                    return true;
                }
            });
            mTvVoiceState.setText("正在加载...");
            voiceLoading = true;
            // Returns at once; onPrepared or onError ends the loading state.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            LogService.log(e);
            mTvVoiceState.setText("语音播放失败");
        }
    }

    private void stopVoice() {
        if (mPlayer != null) {
            try {
                // isPlaying throws IllegalStateException in some player states, such as after an
                // error; catching it lets release still run.
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
            } catch (IllegalStateException e) {
                LogService.log(e);
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null && (mPlayer.isPlaying() || voiceLoading)) {
            // Only a voice still loading is restarted on resume; one that was already playing
            // stays stopped until tapped.
            reloadVoice = voiceLoading;
            voiceLoading = false;
            stopVoice();
            mTvVoiceState.setText("已停止，点击播放");
        }
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before playing, so a later resume does not load again.
        if (reloadVoice) {
            reloadVoice = false;
            playVoice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both the voice player and the video's player when the screen goes away.
        stopVoice();
        mVideoView.stopPlayback();
    }
}
