/*
 * Shows a patrol-confirmation record passed as a JSON string in the "patrol_confirm" extra, lets
 * the user take watermarked photos, then saves the record locally and sends it to the server.
 * confirm saves the record with its upload flag reset, builds one PhotoEntity per photo, and
 * starts uploadPhoto, which uploads the photos one at a time by calling itself from each upload
 * callback. After the last photo, submit posts the form fields, and only a success state marks the
 * record as uploaded and saves it again. The progress dialog opened in confirm is dismissed on
 * each path that ends the chain.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.PatrolConfirmEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.ImageAdapter;
import com.lorvavo.mobile.gm.widget.PhotoViewDialog;
import com.qiniu.android.http.ResponseInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PatrolConfirmActivity extends Activity {
    private TextView tvPhoto;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;

    private List<String> photoList = new ArrayList<>();
    private String watermark;
    private PatrolConfirmEntity patrolConfirmEntity;
    private ImageView ivBack;
    private TextView tvPlotNumber;
    private TextView tvForestSpecies;
    private TextView tvDominantSpecies;
    private TextView tvPlotArea;
    private TextView tvAddress;
    private TextView tvLng;
    private TextView tvLat;
    private TextView tvConfirm;

    /**
     * photoStart becomes "样地编号" plus the plot number in bindData, and photoEnd becomes the login
     * user's real name; both go into each photo's file name, and photoEnd also goes into the
     * watermark. Both stay empty if bindData never sets them.
     */
    private String photoStart = "";
    private String photoEnd = "";

    private ProgressDialog dialog;
    private List<PhotoEntity> photoEntityList = new ArrayList<>();
    /**
     * Holds the index of the last photo retried after a key error, so each index gets at most one
     * retry; it starts at -1 so that index 0 can be retried.
     */
    private int lastFailedUploadIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_confirm);
        String patrolConfirmStr = getIntent().getStringExtra("patrol_confirm");
        // Whatever this parse returns is used without a check by bindData and every later step.
        patrolConfirmEntity = JSON.parseObject(patrolConfirmStr, PatrolConfirmEntity.class);
        initView();
    }

    private void initView(){
        bindViews();
        bindData();
        //设置返回
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置确定
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        imageAdapter = new ImageAdapter(photoList, PatrolConfirmActivity.this);
        imageAdapter.setOnCallListener(new ImageAdapter.OnCallListener() {
            @Override
            public void photo(int postion) {
                //显示大图;
                PhotoViewDialog photoViewDialog = new PhotoViewDialog();
                // The position indexes photoList, which holds local image paths.
                photoViewDialog.setPath(photoList.get(postion));
                photoViewDialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int postion) {
                // Removes the path only from the list shown and later uploaded; nothing here
                // touches the saved file.
                photoList.remove(postion);
                imageAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(imageAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        //去照相
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageUtil.takePhoto(PatrolConfirmActivity.this);
            }
        });
    }

    private void bindViews(){
        tvPhoto = (TextView) findViewById(R.id.tv_photo);
        recyclerView = (RecyclerView) findViewById(R.id.rlv_photo);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvPlotNumber = (TextView) findViewById(R.id.tv_plot_number);
        tvForestSpecies = (TextView) findViewById(R.id.tv_forest_species);
        tvDominantSpecies = (TextView) findViewById(R.id.tv_dominant_species);
        tvPlotArea = (TextView) findViewById(R.id.tv_plot_area);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvLng = (TextView) findViewById(R.id.tv_log);
        tvLat = (TextView) findViewById(R.id.tv_lat);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
    }

    private void bindData(){
        //设置登录用户信息
        LoginUser loginUser = AppContext.getLoginUser();
        if(loginUser != null){
            // The same user's names are copied onto the entity so that submit can send them as
            // login_name and real_name.
            photoEnd = loginUser.getRealName();
            patrolConfirmEntity.setReal_name(loginUser.getRealName());
            patrolConfirmEntity.setLogin_name(loginUser.getLoginName());
        }
        tvPlotNumber.setText(String.valueOf(patrolConfirmEntity.getPlotNumber()));
        tvForestSpecies.setText(patrolConfirmEntity.getForestSpecies());
        tvDominantSpecies.setText(patrolConfirmEntity.getDominantSpecies());
        tvPlotArea.setText(String.valueOf(patrolConfirmEntity.getPlotArea()));
        tvLng.setText(String.valueOf(patrolConfirmEntity.getLng()));
        tvLat.setText(String.valueOf(patrolConfirmEntity.getLat()));
        tvAddress.setText(patrolConfirmEntity.getAddress());
        // For plot number 12 this gives "样地编号12", which starts each photo file name.
        photoStart = "样地编号"+String.valueOf(patrolConfirmEntity.getPlotNumber());
        LogUtils.e(patrolConfirmEntity.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20: 拍照返回
        if(requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            String date = sdf.format(new Date(System.currentTimeMillis()));
            // The name is built as prefix, underscore, time in the pattern above, underscore,
            // verifier name, ".jpg", so two photos taken in the same second would get the same
            // name.
            String fileName = photoStart + "_" + date + "_" + photoEnd + ".jpg";
            watermark = "样地编号："+patrolConfirmEntity.getPlotNumber()+ "经度:"+patrolConfirmEntity.getLng() + "   纬度:" + patrolConfirmEntity.getLat() + "\n" +" 时间："+ date + "\n" + " 验证人："+photoEnd;
            // The returned path is what gets listed, uploaded and split by getImgName, with the
            // folder given here as its second-to-last segment.
            String imagePath = ImageUtil.saveImage(PatrolConfirmActivity.this, "patrolConfirmEntity/", watermark, fileName);
            photoList.add(imagePath);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 提交巡查确认事件
     */
    private void confirm(){
        // setToDefault tells LitePal to reset that column to its default when the record is saved,
        // so a record with no photos carries no photo list.
        if(photoList.size() > 0) {
            patrolConfirmEntity.setPhotoList(photoList);
        }else{
            patrolConfirmEntity.setToDefault("photoList");
        }
        // Cleared so the loop below can append to it; it also stops URLs from an earlier press
        // from piling up.
        patrolConfirmEntity.setImgUrl("");
        patrolConfirmEntity.setToDefault("upload");
        // Saved before any upload, with upload reset to its default, so the record stays stored
        // locally even if every later step fails.
        patrolConfirmEntity.save();
        //上传图片到七牛；
        photoEntityList.clear();
        // With no photos the user gets a toast, but the record has already been saved above.
        if(photoList != null && photoList.size() > 0) {
            for(String imagePath : photoList){
                PhotoEntity photoEntity = new PhotoEntity();
                photoEntity.setKey(imagePath);
                photoEntity.setValue(getImgName(imagePath));
                photoEntityList.add(photoEntity);
                // Each photo adds the qiniu_url prefix, its folder/file name and a comma, which
                // builds a comma-separated list of remote URLs.
                patrolConfirmEntity.setImgUrl(patrolConfirmEntity.getImgUrl() + getResources().getString(R.string.qiniu_url) + getImgName(imagePath) + ",");
            }
            // Removes the trailing comma: with photos a and b, "Ua,Ub," becomes "Ua,Ub". This
            // value reaches the database only through the save after a successful submit.
            patrolConfirmEntity.setImgUrl(patrolConfirmEntity.getImgUrl().substring(0, patrolConfirmEntity.getImgUrl().length() - 1));
            dialog = new ProgressDialog(this);
            dialog.setMessage("       正在提交...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            if(photoEntityList.size() >  0){
                uploadPhoto(0);
            }else{
                submit();
            }
        }else{
            SToast.show(this, "请添加取证照片！");
        }
    }

    /**
     * 从path 中 获取 文件夹名 + 文件名
     */
    private String getImgName(String path){
        // Keeps the last two path segments, so "/sdcard/patrolConfirmEntity/x.jpg" gives
        // "patrolConfirmEntity/x.jpg"; the path must contain at least one "/", or indexing at
        // length-2 throws.
        String[] strings = path.split("/");
        return strings[strings.length-2] + "/" + strings[strings.length-1];
    }

    /**
     * Each step starts the next from its completion callback, so uploads run strictly in order,
     * and reaching index == size means all photos are done and the form is submitted.
     */
    private void uploadPhoto(final int index){
        if(index < 0) {
            return;
        }
        if(index == photoEntityList.size()){
            submit();
        }else {
            // The key is the local path to read, and the value is the folder/file name that also
            // makes up the URL in imgUrl.
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public void onComplete(String key, ResponseInfo info, JSONObject response) {
                    // A response that is not OK starts no further upload, dismisses the dialog
                    // and leaves the record saved locally.
                    if (info.isOK()) {
                        uploadPhoto(index + 1);
                    } else {
                        dialog.dismiss();
                        SToast.show(PatrolConfirmActivity.this, "文件上传失败，已保存本地");
                    }
                }

                @Override
                public boolean isCancelled() {
                    // Always false, so an upload once started cannot be cancelled through this
                    // listener.
                    return false;
                }

                @Override
                public void onKeyError(Exception e) {
                    // A first key error at an index retries that same photo; a second error at
                    // that index stops the chain. The marker is never reset, so a later photo
                    // still gets its own single retry.
                    if(lastFailedUploadIndex != index){
                        lastFailedUploadIndex =index;
                        uploadPhoto(index);
                    }else {
                        dialog.dismiss();
                        SToast.show(PatrolConfirmActivity.this, "文件上传失败，已保存本地");
                    }
                }

                @Override
                public void progress(String key, double percent) {

                }
            });
        }
    }

    /**
     * 提交巡查确认
     */
    private void submit(){
        AsyncWebClient client = AsyncWebClient.getInstance();
        // LinkedHashMap keeps the fields in insertion order in the request.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("login_name", patrolConfirmEntity.getLogin_name());
        params.put("real_name", patrolConfirmEntity.getReal_name());
        params.put("areaCode", patrolConfirmEntity.getAreaCode());
        params.put("imgUrl", patrolConfirmEntity.getImgUrl());
        params.put("plotNumber", String.valueOf(patrolConfirmEntity.getPlotNumber()));

        params.put("lat", String.valueOf(patrolConfirmEntity.getLat()));
        params.put("lng", String.valueOf(patrolConfirmEntity.getLng()));
        LogUtils.e(JSON.toJSONString(patrolConfirmEntity));
        client.postWithBaseURL(getString(R.string.patrol_confirm_url), params, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                LogUtils.e(response);
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
                if (object != null) {
                    SToast.show(PatrolConfirmActivity.this, object.getString("message"));
                    // Only a state equal to Constants.JSON_RESULT_OK marks the record uploaded,
                    // saves it again with its imgUrl, and closes the screen. Any other state shows
                    // the server message and leaves the local record not uploaded.
                    if (object.getInteger("state") == Constants.JSON_RESULT_OK){
                        //提交成功 设置upload = true;
                        patrolConfirmEntity.setUpload(true);
                        patrolConfirmEntity.save();
                        finish();
                    }
                } else {
                    // If the response does not parse to an object, the toast uses the application
                    // context, and the record stays saved locally as not uploaded.
                    SToast.show(RouteApp.context, "提交失败，已保存本地");
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // Network or server errors only dismiss the dialog and notify the user; the
                // locally saved record is kept, so it can be sent again later.
                dialog.dismiss();
                SToast.show(PatrolConfirmActivity.this, "提交失败，已保存本地");
            }
            //传入本activity类 标识
        }, "PatrolConFirmActivity.class");
    }

}
