/*
 * Plays one bundled notice sound on the music stream at full volume and restores the earlier
 * volume when the sound finishes. play first runs preSound, which records the current music
 * volume, raises it to the maximum, releases any earlier player and builds a fresh one from the
 * raw resource, preparing it synchronously before start is called. The player, audio manager and
 * saved volume are static, so every call shares them.
 */
package com.lorvavo.mobile.gm.message.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lorvavo.mobile.gm.R;

import java.io.IOException;

public class TaskNoticeUtils {

    private static MediaPlayer mMediaPlayer;
    private static AudioManager mAudioManager;
    private static int mCurrentVolume;

    public TaskNoticeUtils() {
    }

    /**
     * 播放任务提示音
     */
    public static void play(Context context) {
        preSound(context);
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private static void preSound(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);//设置为最大音量

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.seekTo(0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);//恢复原音量
                player.release();
                // A later play may already have stored a newer player, so the field is cleared
                // only when it still holds the one that finished.
                if (mMediaPlayer == player) {
                    mMediaPlayer = null;
                }
            }
        });

        AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(R.raw.task_notice);
        try {
            mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
            fileDescriptor.close();
            mMediaPlayer.prepare();
        } catch (IOException ioe) {
            // If reading or preparing fails, the player is dropped and the field left null, so
            // play skips start.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
