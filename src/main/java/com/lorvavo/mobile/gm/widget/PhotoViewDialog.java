/*
 * Shows one image in a frameless dialog using PhotoView's zoomable view. Remote paths are loaded
 * through Glide, and other paths are set as a URI. The caller sets the path with setPath before
 * show. The path is kept in saved state, so a recreated dialog shows the same image.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lorvavo.mobile.gm.R;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewDialog extends DialogFragment {
    private String path;
    private OnCallBackListener onCallBackListener;

    public interface OnCallBackListener {
        void organization();
    }

    public void setOnCallBackListener(OnCallBackListener onCallBackListener) {
        this.onCallBackListener = onCallBackListener;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance starts with no path, so the path is read back from the bundle; a
        // path already set through setPath takes precedence.
        if (savedInstanceState != null && path == null) {
            path = savedInstanceState.getString("path");
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_photo_view, null);
        PhotoView pv = v.findViewById(R.id.pv);
        if (!TextUtils.isEmpty(path)) {
            // A path that starts with "http", which includes "https", goes to Glide. Anything
            // else, such as a file or content URI string, is parsed and set directly.
            if (path.startsWith("http")) {
                Glide.with(this).load(path).into(pv);
            } else {
                pv.setImageURI(Uri.parse(path));
            }
        }
        return v;
    }
}
