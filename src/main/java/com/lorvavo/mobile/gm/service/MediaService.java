package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class MediaService {
    private Context context;
    private MediaPlayer mediaPlayer;

    public MediaService(Context context) {
        this.context = context;
    }

    /**
     * Reuses the existing player after stop and reset. If either call throws, the player is
     * released and replaced with a new one.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        } else {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
                this.release();
                mediaPlayer = new MediaPlayer();

            }
        }
    }

    public void playVoice(String path) {
        File f = new File(path);
        Uri file = Uri.parse("file://" + f.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME subtype comes from the file extension. For example, note.amr gives audio/amr,
        // and a path with no extension gives audio/ with nothing after the slash.
        String extension = FilenameUtils.getExtension(path);
        intent.setDataAndType(file, "audio/" + extension);
        context.startActivity(intent);
    }

    public void playMedia(String path) {
        File f = new File(path);
        Uri file = Uri.parse("file://" + f.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Videos are always sent as video/mp4, whatever the file extension.
        intent.setDataAndType(file, "video/mp4");
        context.startActivity(intent);
    }

    public void viewImg(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + file.getPath());
        intent.setDataAndType(uri, "image/*");
        context.startActivity(intent);
    }

    public void play(String url) throws Exception {
        this.initPlayer();
        mediaPlayer.setDataSource(url);

        // Preparation runs asynchronously and playback starts in the prepared listener. A failure
        // to start is only printed.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Synchronous variant: prepare blocks the calling thread until the source is ready, and errors
     * propagate to the caller. The stream type is applied before prepare.
     */
    public void play(Uri uri, int type) throws Exception {
        this.initPlayer();
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.setAudioStreamType(type);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
