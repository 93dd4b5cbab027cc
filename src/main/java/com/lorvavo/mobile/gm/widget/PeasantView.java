/*
 * A form block for one entry: a name field, a two-option chooser, a remark field, a photo grid and
 * a video list, all inflated from layout_photo into this LinearLayout. The host gives the block a
 * position with setIndex and registers a CheckedListener. Tapping the photo or video label asks
 * the host to capture media for that index, and the host hands the resulting path back through
 * notifyData. setData fills the block from a saved PeasantEntity instead. getResult gathers the
 * fields into a map once a name is entered and the chooser has a choice, and returns null
 * otherwise.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.PeasantEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeasantView extends LinearLayout {

    private RecyclerView rlvPhoto, rlvVideo;
    /**
     * Backing lists shared with imageAdapter and videoAdapter; every change to them is followed by
     * notifyDataSetChanged so that the RecyclerViews redraw.
     */
    private List<String> photoList = new ArrayList<>();
    private List<String> videoList = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private VideoAdapter videoAdapter;
    private TextView tvDelete, tvPhoto, tvVideo;
    private EditText etName, etRemark;
    private ChooseView cvIsExist;
    /**
     * Set only by the chooser callback: true when option 0 is picked and false for option 1. It is
     * reported under "esexist" in getResult.
     */
    private boolean esexist;
    private String remark;
    /**
     * Position passed to takePhoto/takeVideo and returned as "index", so the host can route
     * captured media back to this block.
     */
    private int index;
    private CheckedListener checkedListener;

    /**
     * Every shorter constructor delegates here, so inflation and listener wiring happen exactly
     * once, in initView.
     */
    public PeasantView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setRemark(String remark) {
        this.remark = remark;
        etRemark.setText(remark);
    }

    /**
     * Fills the block to show a saved entry and hides the delete label. The chooser index maps
     * true to 0 and false to 1, the same mapping the chooser callback uses. Media paths are
     * appended rather than replaced, and a null or empty list leaves its adapter untouched.
     */
    public void setData(PeasantEntity mEntity) {
        tvDelete.setVisibility(GONE);
        etName.setText(mEntity.getName());
        cvIsExist.setIndex(mEntity.isEsexist() ? 0 : 1);
        etRemark.setText(mEntity.getRemarks());
        if (mEntity.getPhotoList() != null && mEntity.getPhotoList().size() > 0) {
            photoList.addAll(mEntity.getPhotoList());
            imageAdapter.notifyDataSetChanged();
        }
        if (mEntity.getVideoList() != null && mEntity.getVideoList().size() > 0) {
            videoList.addAll(mEntity.getVideoList());
            videoAdapter.notifyDataSetChanged();
        }
    }

    public void setCheckedListener(CheckedListener mChecked) {
        this.checkedListener = mChecked;
    }

    public PeasantView(Context context) {
        this(context, null);
    }

    public PeasantView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeasantView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void initView(Context context) {
        // With attachToRoot set to true, the layout is added directly under this LinearLayout, and
        // the lookups below run against it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_photo, this, true);
        tvDelete = view.findViewById(R.id.tv_delete);
        etName = view.findViewById(R.id.et_name);
        cvIsExist = view.findViewById(R.id.cv_is_exist);
        tvPhoto = view.findViewById(R.id.tv_photo);
        rlvPhoto = view.findViewById(R.id.rlv_photo);
        etRemark = view.findViewById(R.id.et_remark);
        tvVideo = view.findViewById(R.id.tv_video);
        rlvVideo = view.findViewById(R.id.rlv_video);
        imageAdapter = new ImageAdapter(photoList, context);
        imageAdapter.setOnCallListener(new ImageAdapter.OnCallListener() {
            @Override
            public void photo(int pos) {
                PhotoViewDialog photoViewDialog = new PhotoViewDialog();
                photoViewDialog.setPath(photoList.get(pos));
                // The context is cast to Activity to reach its FragmentManager, so this view must
                // be created with an Activity context.
                photoViewDialog.show(((Activity) context).getFragmentManager(), "");
            }

            @Override
            public void delete(int pos) {
                // Removes the item at the adapter position reported by the callback, then
                // refreshes the whole grid.
                photoList.remove(pos);
                imageAdapter.notifyDataSetChanged();
            }
        });
        rlvPhoto.setAdapter(imageAdapter);
        // Photos are laid out three per row.
        rlvPhoto.setLayoutManager(new GridLayoutManager(context, 3));
        tvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete only hides the block. Its lists and fields stay as they are, and
                // getResult still builds a result from them.
                setVisibility(GONE);
            }
        });
        cvIsExist.setCheckedListener(new ChooseView.CheckedListener() {
            @Override
            public void checked(View v, int pos) {
                esexist = pos == 0 ? true : false;
            }
        });
        tvPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedListener != null) {
                    checkedListener.takePhoto(index);
                }
            }
        });
        videoAdapter = new VideoAdapter(videoList, context);
        videoAdapter.setOnCallListener(new VideoAdapter.OnCallListener() {
            @Override
            public void video(int pos) {
                VideoDialog videoDialog = new VideoDialog();
                videoDialog.setPath(videoList.get(pos));
                videoDialog.show(((Activity) context).getFragmentManager(), "");
            }

            @Override
            public void delete(int pos) {
                videoList.remove(pos);
                videoAdapter.notifyDataSetChanged();
            }
        });
        rlvVideo.setAdapter(videoAdapter);
        rlvVideo.setLayoutManager(new LinearLayoutManager(context));
        // Each video row gets a 4 dp top gap and no other offset; the argument order is top,
        // bottom, left, right.
        rlvVideo.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        tvVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedListener != null) {
                    checkedListener.takeVideo(index);
                }
            }
        });
    }

    /**
     * Implemented by the host screen. The id is this block's index, so one listener can serve many
     * blocks.
     */
    public interface CheckedListener {
        void takePhoto(int id);

        void takeVideo(int id);
    }


    /**
     * Appends the host's captured photo and/or video path and skips whichever is null or empty, so
     * notifyData(path, null) adds only a photo.
     */
    public void notifyData(String photo, String video) {
        if (!TextUtils.isEmpty(photo)) {
            photoList.add(photo);
            imageAdapter.notifyDataSetChanged();
        }
        if (!TextUtils.isEmpty(video)) {
            videoList.add(video);
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the trimmed name is empty (a name of only spaces counts as empty) or when
     * the chooser has no selection. The "photo" and "video" entries are this view's own list
     * objects, not snapshots.
     */
    public Map<String, Object> getResult() {
        Map<String, Object> map = new HashMap<>();
        if (TextUtils.isEmpty(etName.getText().toString().trim())) {
            return null;
        }
        if (!cvIsExist.isChecked()) {
            return null;
        }
        map.put("name", etName.getText().toString().trim());
        map.put("esexist", esexist);
        map.put("photo", photoList);
        map.put("index", index);
        map.put("video", videoList);
        map.put("remark", etRemark.getText().toString().trim());
        return map;
    }
}
