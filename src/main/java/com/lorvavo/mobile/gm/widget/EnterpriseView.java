/*
 * A self-inflating form block that wires a name field, a violation chooser, a remark field, a
 * photo grid and a video list. The two adapters hold photoList and videoList themselves, so every
 * change to those lists is followed by a notify on the matching adapter. Capturing media is left
 * to the host: the photo and video buttons report this block's index through CheckedListener, and
 * the host hands the new path back through notifyData. setData fills the block from a stored
 * entity and getResult reads it back as a map, while thumbnails and video rows open a viewer
 * dialog or remove their entry.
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
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.util.UUIDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form block for one wood-related enterprise: name, a violation choice, a remark, and lists of
 * photo and video paths shown in a three-column grid and a vertical list. The serial number
 * ("uuid") identifies the enterprise on the server: a loaded entity keeps its own, a new block
 * gets a fresh one.
 */
public class EnterpriseView extends LinearLayout {

    private RecyclerView rlvPhoto, rlvVideo;
    private List<String> photoList = new ArrayList<>();
    private List<String> videoList = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private VideoAdapter videoAdapter;
    private TextView tvDelete, tvPhoto, tvVideo;
    private EditText etName, etRemark;
    private ChooseView cvViolation;
    /**
     * Set by setData and by the chooser's listener; getResult reads it only once the chooser
     * reports a selection.
     */
    private boolean violation;
    /**
     * Generated per instance at construction; setData replaces it only when the entity carries a
     * non-empty serial number.
     */
    private String uuid = UUIDUtil.getUUID();
    /**
     * Assigned by the host; echoed in both take callbacks and in getResult's map.
     */
    private int index;
    private CheckedListener checkedListener;

    public EnterpriseView(Context context) {
        this(context, null);
    }

    public EnterpriseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so initView runs exactly once per block.
     */
    public EnterpriseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setCheckedListener(CheckedListener mChecked) {
        this.checkedListener = mChecked;
    }

    /**
     * Hides the delete action and fills the form from an existing entity, keeping its serial
     * number.
     */
    public void setData(EnterpriseEntity mEntity) {
        tvDelete.setVisibility(GONE);
        // An entity without a serial number keeps the value generated for this block.
        if (!TextUtils.isEmpty(mEntity.getSerialNumber())) {
            uuid = mEntity.getSerialNumber();
        }
        etName.setText(mEntity.getName());
        // ChooseView position 0 means a violation and 1 means none, matching the listener below.
        violation = mEntity.isEsViolation();
        cvViolation.setIndex(violation ? 0 : 1);
        etRemark.setText(mEntity.getRemarks());
        // The lists are cleared and refilled rather than replaced because the adapters keep
        // references to these same list objects; clearing first also stops a second setData from
        // duplicating entries.
        photoList.clear();
        if (mEntity.getPhotoList() != null) {
            photoList.addAll(mEntity.getPhotoList());
        }
        imageAdapter.notifyDataSetChanged();
        videoList.clear();
        if (mEntity.getVideoList() != null) {
            videoList.addAll(mEntity.getVideoList());
        }
        videoAdapter.notifyDataSetChanged();
    }

    private void initView(final Context context) {
        // Attaching to this block makes the layout's views its children, and the returned view is
        // the block itself, so the lookups below search its own tree.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_enterprise, this, true);
        tvDelete = view.findViewById(R.id.tv_delete);
        etName = view.findViewById(R.id.et_name);
        cvViolation = view.findViewById(R.id.cv_violation);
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
                // The context is cast to Activity to reach its FragmentManager, so the block must
                // be built with an Activity context.
                photoViewDialog.show(((Activity) context).getFragmentManager(), "");
            }

            @Override
            public void delete(int pos) {
                photoList.remove(pos);
                // A full refresh rebinds every remaining thumbnail after the removal shifts their
                // positions.
                imageAdapter.notifyDataSetChanged();
            }
        });
        rlvPhoto.setAdapter(imageAdapter);
        rlvPhoto.setLayoutManager(new GridLayoutManager(context, 3));
        tvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden blocks are skipped by the hosts when they save.
                setVisibility(GONE);
            }
        });
        cvViolation.setCheckedListener(new ChooseView.CheckedListener() {
            @Override
            public void checked(View v, int pos) {
                // Position 0 counts as a violation and every other position as none.
                violation = pos == 0;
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
                // A full refresh rebinds every row, so each row's open and delete handlers, which
                // keep the position from binding time, get the shifted positions.
                videoAdapter.notifyDataSetChanged();
            }
        });
        rlvVideo.setAdapter(videoAdapter);
        rlvVideo.setLayoutManager(new LinearLayoutManager(context));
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
     * Both methods receive the index given to setIndex.
     */
    public interface CheckedListener {
        void takePhoto(int id);

        void takeVideo(int id);
    }

    /**
     * Either argument may be null or empty to add only the other; e.g. notifyData(path, null)
     * appends one photo and refreshes only the photo grid.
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
     * Returns null when the trimmed name is empty or no violation option is chosen; callers treat
     * null as incomplete input. The lists are copies, so each saved entity keeps its own.
     */
    public Map<String, Object> getResult() {
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (!cvViolation.isChecked()) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", uuid);
        // Stored as a Boolean, taken from the last chooser selection or from setData.
        map.put("violation", violation);
        map.put("name", name);
        map.put("photo", new ArrayList<>(photoList));
        map.put("video", new ArrayList<>(videoList));
        map.put("index", index);
        // The remark is optional and may be an empty string.
        map.put("remark", etRemark.getText().toString().trim());
        return map;
    }
}
