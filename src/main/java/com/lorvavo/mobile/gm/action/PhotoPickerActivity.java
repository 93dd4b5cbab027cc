/*
 * Runs a photo-picking screen in three stages. LoadPhotoTask fetches the folder map off the main
 * thread, showFloder copies one folder's photos into the shared photos list that PhotoAdapter
 * renders, and each tap returns a result, toggles a path in selected, or starts the camera. The
 * inner adapter reads photos, selected, showCamera and selectMode directly, so each change to
 * photos or selected is followed by notifyDataSetChanged. The camera path depends on cameraFile
 * surviving a recreation of the activity, which onSaveInstanceState and onCreate handle together.
 * Every exit with a result goes through returnResult.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Photo;
import com.lorvavo.mobile.gm.domain.PhotoFloder;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.PhotoUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 选择图片
 * Lists the device's jpeg/png images (PhotoUtils), grouped by folder. Extras: "is_show_camera"
 * (boolean) puts a camera cell first; "select_mode" 0 returns the tapped photo at once, 1 lets the
 * user tick up to "max_num" photos and confirm. The result is RESULT_OK with the chosen file paths
 * under "picker_result" (a taken photo is returned alone).
 */
public class PhotoPickerActivity extends Activity {

    /**
     * Public keys and values a caller uses to configure the picker and read its result.
     */
    public static final String EXTRA_SHOW_CAMERA = "is_show_camera";
    public static final String EXTRA_SELECT_MODE = "select_mode";
    public static final String EXTRA_MAX_MIX = "max_num";
    public static final String KEY_RESULT = "picker_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    /**
     * Used when the caller sets no max_num; onCreate raises values of zero or below to 1.
     */
    public static final int DEFAULT_NUM = 9;

    /**
     * Matched in onActivityResult to recognise the camera's reply.
     */
    private static final int REQUEST_CAMERA = 1;
    /**
     * PhotoUtils' key of the group that holds every photo.
     */
    private static final String ALL_PHOTO = "所有图片";

    private boolean showCamera;
    private int selectMode;
    private int maxNum;

    private GridView gridView;
    private TextView tvFloderName;
    private TextView tvPhotoNum;
    private Button btnCommit;
    private PhotoAdapter adapter;

    /**
     * Null until LoadPhotoTask finishes, and stays null if loading failed; showFloder and
     * chooseFloder both check for that.
     */
    private Map<String, PhotoFloder> floderMap;
    /**
     * The photos of the folder on screen, refilled in place so the adapter keeps seeing the same
     * list.
     */
    private List<Photo> photos = new ArrayList<>();
    /**
     * Chosen paths in tap order, limited to maxNum. Paths rather than positions are stored, so a
     * selection survives switching folders.
     */
    private ArrayList<String> selected = new ArrayList<>();
    /**
     * Target file of the pending camera request, kept across recreation through the camera_file
     * key.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        maxNum = getIntent().getIntExtra(EXTRA_MAX_MIX, DEFAULT_NUM);
        if (maxNum <= 0) {
            maxNum = 1;
        }
        // The camera app can cause this activity to be recreated while it is in front; restoring
        // the path lets onActivityResult still find the picture.
        if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
            cameraFile = new File(savedInstanceState.getString("camera_file"));
        }
        initView();
        new LoadPhotoTask().execute();
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.photo_gridview);
        tvFloderName = (TextView) findViewById(R.id.tv_floder_name);
        tvPhotoNum = (TextView) findViewById(R.id.tv_photo_num);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (selectMode == MODE_MULTI) {
            btnCommit.setVisibility(View.VISIBLE);
            btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected.isEmpty()) {
                        SToast.show(PhotoPickerActivity.this, "请选择图片");
                    } else {
                        returnResult(selected);
                    }
                }
            });
        } else {
            btnCommit.setVisibility(View.GONE);
        }
        // Called before any selection, so the button starts disabled with a count of zero; in
        // single mode it is hidden anyway.
        refreshCommit();
        adapter = new PhotoAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera cell shown, position 0 is the camera and the adapter shifts
                // photo positions by one.
                if (adapter.isCamera(position)) {
                    takePhoto();
                    return;
                }
                Photo photo = (Photo) adapter.getItem(position);
                if (selectMode == MODE_SINGLE) {
                    ArrayList<String> result = new ArrayList<>();
                    result.add(photo.getPath());
                    returnResult(result);
                } else {
                    toggle(photo.getPath());
                }
            }
        });
        tvFloderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFloder();
            }
        });
    }

    /**
     * Removing is always allowed; adding at the limit only shows the message and returns without
     * redrawing. Example with maxNum 2 and two paths chosen: a third path is refused, while
     * tapping one of the two frees a place.
     */
    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxNum) {
            SToast.show(this, "最多只能选择" + maxNum + "张");
            return;
        } else {
            selected.add(path);
        }
        refreshCommit();
        adapter.notifyDataSetChanged();
    }

    private void refreshCommit() {
        btnCommit.setText("完成(" + selected.size() + "/" + maxNum + ")");
        btnCommit.setEnabled(!selected.isEmpty());
    }

    /**
     * Shows one folder's photos; ALL_PHOTO is the group holding every photo.
     */
    private void showFloder(String key) {
        // With no map or no such group, for example after a failed load, the grid is empty and the
        // all-photos label is shown.
        photos.clear();
        PhotoFloder floder = floderMap == null ? null : floderMap.get(key);
        if (floder != null && floder.getPhotoList() != null) {
            photos.addAll(floder.getPhotoList());
            tvFloderName.setText(floder.getName());
        } else {
            tvFloderName.setText(ALL_PHOTO);
        }
        tvPhotoNum.setText("共" + photos.size() + "张");
        adapter.notifyDataSetChanged();
        // Scrolls back to the top so the new folder starts at its first item.
        gridView.setSelection(0);
    }

    private void chooseFloder() {
        if (floderMap == null || floderMap.isEmpty()) {
            return;
        }
        // keys and names are built in the same order, so the dialog's which index picks the
        // matching key.
        final List<String> keys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The all-photos group first, then the folders.
        keys.add(ALL_PHOTO);
        for (String key : floderMap.keySet()) {
            if (!ALL_PHOTO.equals(key)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            PhotoFloder floder = floderMap.get(key);
            // A folder without a photo list is shown with a count of zero.
            int count = floder.getPhotoList() == null ? 0 : floder.getPhotoList().size();
            names.add(floder.getName() + "（" + count + "）");
        }
        new AlertDialog.Builder(this)
                .setTitle("选择相册")
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFloder(keys.get(which));
                    }
                })
                .show();
    }

    /**
     * 拍照: the picture goes into the app's image folder; the file is the result.
     */
    private void takePhoto() {
        File dir = new File(ImgStoreService.getImgPath());
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        // Only the path is fixed here; the camera app writes the picture into it.
        cameraFile = new File(dir, name);
        Uri uri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24, passing a file URI to another app throws, so a FileProvider content URI is
        // used and the camera app is granted write and read access; the authority must match the
        // provider declared for the app.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, getApplication().getPackageName() + ".img.fileprovider", cameraFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            // This fails when no app handles image capture; the user then only sees a message.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            LogService.log(e);
            SToast.show(this, "无法打开相机");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            // A missing or zero-length file counts as a failed capture even with RESULT_OK.
            if (resultCode == RESULT_OK && cameraFile != null && cameraFile.exists() && cameraFile.length() > 0) {
                // Lets the gallery see the new picture too.
                MediaScannerConnection.scanFile(this, new String[]{cameraFile.getAbsolutePath()}, null, null);
                ArrayList<String> result = new ArrayList<>();
                result.add(cameraFile.getAbsolutePath());
                returnResult(result);
            } else if (cameraFile != null && cameraFile.exists()) {
                cameraFile.delete();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("camera_file", cameraFile.getAbsolutePath());
        }
    }

    /**
     * Every result goes out as a list of paths, even in single mode, so callers read it the same
     * way.
     */
    private void returnResult(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the media store off the main thread.
     */
    private class LoadPhotoTask extends AsyncTask<Void, Void, Map<String, PhotoFloder>> {
        @Override
        protected Map<String, PhotoFloder> doInBackground(Void... params) {
            try {
                return PhotoUtils.getPhotos(getApplicationContext());
            } catch (Exception e) {
                // No readable media store (no permission or no storage): the grid stays empty.
                LogService.log(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, PhotoFloder> result) {
            // The load may finish after the user has left; the views are then not touched.
            if (isFinishing()) {
                return;
            }
            floderMap = result;
            showFloder(ALL_PHOTO);
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        private Context context;

        PhotoAdapter(Context context) {
            this.context = context;
        }

        boolean isCamera(int position) {
            return showCamera && position == 0;
        }

        @Override
        public int getCount() {
            // Example: 10 photos with the camera shown give 11 cells.
            return photos.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            if (isCamera(position)) {
                return null;
            }
            // Example with the camera shown: position 3 maps to photos index 2.
            return photos.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_picker, parent, false);
                holder = new ViewHolder();
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
                holder.tvCamera = (TextView) convertView.findViewById(R.id.tv_camera);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled view can come from either kind of cell, so scale type, image, check box
            // and camera label are set on every bind.
            if (isCamera(position)) {
                // Clearing Glide stops a photo load still running for this recycled view from
                // replacing the camera icon.
                Glide.with(context).clear(holder.ivPhoto);
                holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER);
                holder.ivPhoto.setImageResource(R.drawable.ic_photo);
                holder.cbSelect.setVisibility(View.GONE);
                holder.tvCamera.setVisibility(View.VISIBLE);
            } else {
                Photo photo = (Photo) getItem(position);
                holder.tvCamera.setVisibility(View.GONE);
                holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).load(new File(photo.getPath())).into(holder.ivPhoto);
                if (selectMode == MODE_MULTI) {
                    holder.cbSelect.setVisibility(View.VISIBLE);
                    // The check mark is read from selected on each bind, which is why toggle
                    // redraws the whole grid.
                    holder.cbSelect.setChecked(selected.contains(photo.getPath()));
                } else {
                    holder.cbSelect.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the cell's views so getView looks them up only once per inflated view.
     */
    private static class ViewHolder {
        ImageView ivPhoto;
        CheckBox cbSelect;
        TextView tvCamera;
    }
}
