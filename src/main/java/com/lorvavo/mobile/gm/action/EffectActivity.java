/*
 * Loads a stored record from a sticky bus event into two working media lists, photos in a
 * three-column grid and videos in a vertical list, and writes both lists back to the record's row
 * on confirm. Every add or remove on a list is followed by notifyDataSetChanged on the matching
 * adapter. Photos come back from the camera through onActivityResult and are saved by ImageUtil
 * with a time and name watermark text. Videos come back as a path extra. The record field stays
 * null until the event arrives, and confirm refuses to save without it.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EffectEntity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.ImageAdapter;
import com.lorvavo.mobile.gm.widget.PhotoViewDialog;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;
import com.lorvavo.mobile.gm.widget.VideoAdapter;
import com.lorvavo.mobile.gm.widget.VideoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 小班除治表
 * Edits one record picked in EffectListActivity, which posts it as a sticky event: its photos and
 * videos can be taken, viewed and removed. Confirm saves the record locally and marks it as not
 * uploaded; the list screen uploads it.
 */
public class EffectActivity extends Activity {

    /**
     * Used as the folder files are saved under and as the first part of each photo and video file
     * name.
     */
    private static final String FOLDER = "小班除治";

    private ImageView ivBack, ivConfirm;
    private TextView tvPhoto, tvVideo;
    private RecyclerView rlvPhoto, rlvVideo;
    /**
     * Working copies of the record's media paths; confirm copies them into the record, so the
     * record itself is unchanged until then.
     */
    private List<String> photoList = new ArrayList<>();
    private List<String> videoList = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private VideoAdapter videoAdapter;
    /**
     * Null until mainEvent runs; confirm checks for this before saving.
     */
    private EffectEntity effectEntity;
    /**
     * The user's name ends every photo and video file name.
     */
    private String photoEnd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);
        initView();
        // Registering delivers any pending sticky record, and mainEvent notifies both adapters, so
        // initView must run first to create them.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivConfirm = (ImageView) findViewById(R.id.iv_confirm);
        tvPhoto = (TextView) findViewById(R.id.tv_photo);
        tvVideo = (TextView) findViewById(R.id.tv_video);
        rlvPhoto = (RecyclerView) findViewById(R.id.rlv_photo);
        rlvVideo = (RecyclerView) findViewById(R.id.rlv_video);
        // With no stored user or real name the suffix stays empty, so file names then end with a
        // bare underscore.
        LoginUser user = AppContext.getLoginUser();
        if (user != null && user.getRealName() != null) {
            photoEnd = user.getRealName();
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        imageAdapter = new ImageAdapter(photoList, this);
        imageAdapter.setOnCallListener(new ImageAdapter.OnCallListener() {
            @Override
            public void photo(int position) {
                // The position comes from the adapter row, so it indexes photoList directly.
                PhotoViewDialog dialog = new PhotoViewDialog();
                dialog.setPath(photoList.get(position));
                dialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                // The record keeps this path until confirm writes the shortened list back.
                photoList.remove(position);
                imageAdapter.notifyDataSetChanged();
            }
        });
        rlvPhoto.setAdapter(imageAdapter);
        rlvPhoto.setLayoutManager(new GridLayoutManager(this, 3));
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onActivityResult with the photo request code.
                ImageUtil.takePhoto(EffectActivity.this);
            }
        });
        videoAdapter = new VideoAdapter(videoList, this);
        videoAdapter.setOnCallListener(new VideoAdapter.OnCallListener() {
            @Override
            public void video(int position) {
                VideoDialog dialog = new VideoDialog();
                dialog.setPath(videoList.get(position));
                dialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                videoList.remove(position);
                videoAdapter.notifyDataSetChanged();
            }
        });
        rlvVideo.setAdapter(videoAdapter);
        rlvVideo.setLayoutManager(new LinearLayoutManager(this));
        rlvVideo.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording goes under incar/小班除治 with a name made of the folder, the current
                // milliseconds and the user's name; its path comes back in the result intent's
                // "path" extra.
                String path = "incar/" + FOLDER;
                String name = FOLDER + "_" + System.currentTimeMillis() + "_" + photoEnd;
                ImageUtil.takeVideo(EffectActivity.this, path, name);
            }
        });
    }

    /**
     * Sticky, so the record posted before this activity registered is still delivered. Only this
     * event is removed afterwards, so other screens' sticky events stay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void mainEvent(EffectEntity data) {
        EventBus.getDefault().removeStickyEvent(data);
        effectEntity = data;
        Log.e("vd", data.toString());
        // Clearing first means a second delivered record replaces the lists instead of appending
        // to them.
        photoList.clear();
        videoList.clear();
        // A record with no media yet may hold null lists, which leave the working lists empty.
        if (data.getPhotoList() != null) {
            photoList.addAll(data.getPhotoList());
        }
        if (data.getVideoList() != null) {
            videoList.addAll(data.getVideoList());
        }
        imageAdapter.notifyDataSetChanged();
        videoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20 is the photo capture and 40 the video recording (ImageUtil).
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            // The same formatted time goes into both the file name and the watermark, so the two
            // match for one photo.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            String time = formatter.format(new Date(System.currentTimeMillis()));
            String name = FOLDER + "_" + time + "_" + photoEnd + ".jpg";
            String watermark = "时间:" + time + "   人员:" + photoEnd;
            // A null result means the image was not saved, and nothing is added.
            String photo = ImageUtil.saveImage(this, FOLDER, watermark, name);
            Log.e("vd", String.valueOf(photo));
            if (photo != null) {
                photoList.add(photo);
                imageAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO && resultCode == RESULT_OK && data != null) {//录制视频
            String video = data.getStringExtra("path");
            if (video != null) {
                videoList.add(video);
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the media lists back to the record's row. Empty lists are reset to their default so
     * update() clears them too, and the upload flag is reset so the list offers it for upload again.
     */
    private void confirm() {
        // update() targets the row by its id, so a record without one, or one that never arrived,
        // cannot be saved.
        if (effectEntity == null || effectEntity.getId() == null) {
            SToast.show(this, "保存本地出错");
            return;
        }
        if (photoList.size() > 0) {
            // A copy is stored, so later edits to the working list do not reach the record.
            effectEntity.setPhotoList(new ArrayList<>(photoList));
        } else {
            effectEntity.setPhotoList(new ArrayList<String>());
            effectEntity.setToDefault("photoList");
        }
        if (videoList.size() > 0) {
            effectEntity.setVideoList(new ArrayList<>(videoList));
        } else {
            effectEntity.setVideoList(new ArrayList<String>());
            effectEntity.setToDefault("videoList");
        }
        effectEntity.setUpload(false);
        effectEntity.setToDefault("upload");
        // update returns how many rows changed; zero keeps the screen open so the edits are not
        // lost.
        if (effectEntity.update(effectEntity.getId()) > 0) {
            SToast.show(this, "已保存本地");
            finish();
        } else {
            SToast.show(this, "保存本地出错");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops later sticky records from reaching a destroyed screen.
        EventBus.getDefault().unregister(this);
    }
}
