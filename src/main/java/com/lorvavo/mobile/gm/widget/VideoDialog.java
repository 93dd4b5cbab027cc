/*
 * Frameless dialog fragment that plays one video. The caller sets the path before showing the
 * dialog. The path is saved with instance state and restored in onCreate if not already set.
 * onCreateView starts playback at once, and onDestroy stops it.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.lorvavo.mobile.gm.R;

public class VideoDialog extends DialogFragment {

    private OnCallBackListener onCallBackListener;
    private String path;
    VideoView videoView;

    public VideoDialog() {
    }

    /**
     * 回调接口
     */
    public interface OnCallBackListener {
        public void organization();
    }

    /**
     * 注册回调接口
     *
     * @param onCallBackListener
     */
    public void setOnCallBackListener(OnCallBackListener onCallBackListener) {
        this.onCallBackListener = onCallBackListener;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A path set by the caller after recreation takes precedence over the saved one.
        if (savedInstanceState != null && path == null) {
            path = savedInstanceState.getString("path");
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_video_view, null);

        videoView = (VideoView) view.findViewById(R.id.videoView);

        // Logs the path, or "null" if none was set.
        Log.e("vd", String.valueOf(path));
        // 网络地址用 URI 播放，本地路径直接播放
        if (!TextUtils.isEmpty(path)) {
            // Paths starting with "http" are parsed as URIs for streaming; anything else is
            // treated as a local file path.
            if (path.startsWith("http")) {
                videoView.setVideoURI(Uri.parse(path));
            } else {
                videoView.setVideoPath(path);
            }
            videoView.start();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If onCreateView never ran, videoView is null; the exception that follows is caught and
        // printed.
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
