/*
 * Shows a zoomable image from a local file. The path comes from the url extra and Glide loads it
 * into the PhotoView; the progress bar stays until the image is ready, then the two views swap
 * visibility.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorvavo.mobile.gm.R;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ImgEventActivity extends Activity {

    PhotoView mPhotoView;
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_event);

        initViews();
        initData();
    }

    private void initViews() {
        mPhotoView = findViewById(R.id.photo_view);
        mProgressBar = findViewById(R.id.progress_bar);
    }

    private void initData() {
        // Used as a file path and wrapped in File, so the extra must be present.
        String url = getIntent().getStringExtra("url");

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(this).load(new File(url)).apply(options).into(new DrawableImageViewTarget(mPhotoView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // super sets the drawable on the view before the visibility swap.
                super.onResourceReady(resource, transition);
                mProgressBar.setVisibility(View.GONE);
                mPhotoView.setVisibility(View.VISIBLE);
            }
        });
    }
}
