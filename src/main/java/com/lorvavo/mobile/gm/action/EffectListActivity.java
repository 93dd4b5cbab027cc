/*
 * Shows the logged-in user's effect records stored locally through LitePal, lets the user select
 * ones not yet uploaded, and sends them to the server. A long press toggles a selection mode. In
 * that mode, taps add or remove entries in checkList. Otherwise a tap posts the entity as a sticky
 * EventBus event and opens EffectActivity. Confirming rewrites each selected record's photo and
 * video lists as comma-joined URLs and queues local files in photoEntityList. It uploads those
 * files one at a time through RouteApp.upLoadFile, then posts checkList as JSON; a successful save
 * marks the records uploaded locally and reloads the list.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EffectEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.widget.EffectAdapter;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 小班除治表
 */

public class EffectListActivity extends Activity {

    private ImageView ivBack;
    private RecyclerView rlvEffect;
    private TextView tvEmpty, tvAll, tvConfirm, tvTitle;
    private EffectAdapter effectAdapter;
    /**
     * effectEntityList backs the adapter and is cleared and refilled in place by getData.
     * checkList holds the selected entities, and only ones whose isUpload() is false are added to
     * it.
     */
    private List<EffectEntity> effectEntityList = new ArrayList<>(), checkList = new ArrayList<>();
    /**
     * True while the checkbox selection mode is shown; flipped by a long press and again after a
     * successful save.
     */
    private boolean isShowCheck;
    /**
     * Local files queued by the current confirm(): key is the local path, value is the two-segment
     * name used as the remote file name.
     */
    private List<PhotoEntity> photoEntityList = new ArrayList<>();
    private ProgressDialog dialog;
    /**
     * Index of the last upload that reported a key error; uploadPhoto compares it with the failing
     * index to decide between a retry and giving up. It starts at -1, so the first error at any
     * index retries.
     */
    private int lastFailedUploadIndex = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_list);
        // initView looks up views in this layout, so it must run after setContentView.
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rlvEffect = (RecyclerView) findViewById(R.id.rlv_effect);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvAll = (TextView) findViewById(R.id.tv_all);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvAll.setVisibility(View.GONE);
        tvConfirm.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // getData later refills effectEntityList and calls notifyDataSetChanged on this adapter.
        effectAdapter = new EffectAdapter(effectEntityList, this);
        rlvEffect.setAdapter(effectAdapter);
        rlvEffect.setLayoutManager(new LinearLayoutManager(this));
        effectAdapter.setOnCallListener(new EffectAdapter.OnCallListener() {
            @Override
            public void item(EffectEntity entity) {
                // In selection mode a tap toggles the record in checkList, ignoring records
                // already uploaded. Removing one also clears the adapter's check-all flag and
                // resets the all button to white, since the selection is no longer complete.
                if(isShowCheck){
                    if (!entity.isUpload()) {
                        if (checkList.contains(entity)) {
                            checkList.remove(entity);
                            effectAdapter.setCheckAll(false);
                            tvAll.setTextColor(Color.WHITE);
                        } else {
                            checkList.add(entity);
                        }
                    }
                }else{
                    // The entity travels as a sticky event so EffectActivity can read it after it
                    // starts; the intent itself carries no extras.
                    EventBus.getDefault().postSticky(entity);
                    Intent intent = new Intent(EffectListActivity.this, EffectActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(EffectEntity localEntity) {
                // Leaving selection mode hides both buttons and drops the selection; entering it
                // shows checkboxes and the buttons. Returning false does not consume the long
                // click.
                if(isShowCheck){
                    tvAll.setVisibility(View.GONE);
                    tvConfirm.setVisibility(View.GONE);
                    effectAdapter.setShowCheckBox(false);
                    effectAdapter.notifyDataSetChanged();
                    checkList.clear();
                }else{
                    effectAdapter.setShowCheckBox(true);
                    effectAdapter.notifyDataSetChanged();
                    tvAll.setVisibility(View.VISIBLE);
                    tvConfirm.setVisibility(View.VISIBLE);
                }
                isShowCheck = !isShowCheck;
                return false;
            }
        });
        rlvEffect.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is rebuilt from scratch. If the adapter was not in check-all
                // state, every record not yet uploaded is added and the button turns red.
                // Otherwise the selection stays empty and the button turns white. checkAll() runs
                // afterwards, so isCheckAll() here reads the state before the toggle.
                checkList.clear();
                if (!effectAdapter.isCheckAll()) {
                    tvAll.setTextColor(Color.RED);
                    for (EffectEntity e:effectEntityList){
                        if(!e.isUpload()){
                            checkList.add(e);
                        }
                    }
                } else {
                    tvAll.setTextColor(Color.WHITE);
                }
                effectAdapter.checkAll();
                Log.e("vd", checkList.size()+"***6");
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming with nothing selected only shows a toast.
                if(checkList.size() <= 0){
                    SToast.show(EffectListActivity.this,"请选择要上传的数据");
                }else{
                    Log.e("vd",""+checkList.size());
                    confirm();
                }

            }
        });
    }

    private void confirm(){
        // Drops any queue left from an earlier confirm().
        photoEntityList.clear();
        for (EffectEntity effectEntity:checkList){
            List<String> photoList = effectEntity.getPhotoList();
            List<String> videoList = effectEntity.getVideoList();
            // Rebuilds photos from scratch. Entries starting with http are kept, and local paths
            // are queued for upload and replaced by the qiniu_url string plus their two-segment
            // name. For example, local path /sdcard/pic/c.jpg is queued with value pic/c.jpg and
            // written as qiniu_url followed by pic/c.jpg.
            if(photoList!=null && photoList.size()>0){
                effectEntity.setPhotos("");
                    for (String url:photoList){
                        if(url.startsWith("http")){
                            effectEntity.setPhotos(effectEntity.getPhotos() + url + ",");
                        }else {
                            PhotoEntity photoEntity = new PhotoEntity();
                            photoEntity.setKey(url);
                            photoEntity.setValue(getImgName(url));
                            photoEntityList.add(photoEntity);
                            url = getResources().getString(R.string.qiniu_url) + getImgName(url);
                            effectEntity.setPhotos(effectEntity.getPhotos() + url + ",");
                        }
                    }
                    // The list is non-empty here, so at least one trailing comma was appended and
                    // removing the last character is safe.
                    effectEntity.setPhotos(effectEntity.getPhotos().substring(0,effectEntity.getPhotos().length()-1));
            }
            // Videos follow the same rules as photos and share the same upload queue.
            if(videoList!=null && videoList.size()>0){
                effectEntity.setVideo("");
                for (String url:videoList){
                    if(url.startsWith("http")){
                        effectEntity.setVideo(effectEntity.getVideo() + url + ",");
                    }else {
                        PhotoEntity photoEntity = new PhotoEntity();
                        photoEntity.setKey(url);
                        photoEntity.setValue(getImgName(url));
                        photoEntityList.add(photoEntity);
                        url = getResources().getString(R.string.qiniu_url) + getImgName(url);
                        effectEntity.setVideo(effectEntity.getVideo() + url + ",");
                    }
                }
                effectEntity.setVideo(effectEntity.getVideo().substring(0,effectEntity.getVideo().length()-1));
            }
        }
        // The dialog opens before any upload; every ending path (submit success or error, upload
        // failure) dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("       正在提交...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // With no local files to send, the records go straight to submit().
        if(photoEntityList.size()>0){
            uploadPhoto(0);
        }else{
            submit();
        }

    }

    /**
     * Uploads queue entry index, and on success calls itself with index + 1, so uploads run
     * strictly one after another. Reaching index == size hands off to submit(), and a negative
     * index returns at once.
     */
    private void uploadPhoto(final int index){
        if(index < 0){
            return;
        }
        if (index ==  photoEntityList.size()){
            submit();
        }else{
            // The local path is the file to send and the two-segment name is the remote name.
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public void onKeyError(Exception e) {
                    // retry a failed upload once before giving up
                    if(lastFailedUploadIndex!=index){
                        lastFailedUploadIndex = index;
                        uploadPhoto(index);
                    }else {
                        // A second key error at the same index ends the chain without calling
                        // submit(). The records keep their rewritten photo and video strings but
                        // stay marked as not uploaded.
                        dialog.dismiss();
                        SToast.show(EffectListActivity.this, "文件上传失败,请稍后再试");
                    }
                }
                @Override
                public boolean isCancelled() {
                    return false;
                }
                @Override
                public void onComplete(String key, ResponseInfo info, JSONObject response) {
                    // A non-OK response stops the chain at once; only onKeyError retries.
                    if(info.isOK()){
                        uploadPhoto(index + 1);
                    }else {
                        dialog.dismiss();
                        SToast.show(EffectListActivity.this, "文件上传失败,请稍后再试");
                    }
                }
                @Override
                public void progress(String key, double percent) {
                }
            });
        }

    }

    private void submit (){
        AsyncWebClient client = AsyncWebClient.getInstance();
        Map<String, String> params = new LinkedHashMap<>();
        // Ids are collected and nulled while the JSON is written, so it carries no local id, then
        // put back, so a retry after a failed submit still has them. After a
        // successful save, entry i of this list is used to update the record at position i of
        // checkList, so both lists must keep the same order.
        final List<Integer> integerList = new ArrayList<>();
        for (EffectEntity effectEntity:checkList){
            integerList.add(effectEntity.getId());
            effectEntity.setId(null);
        }
        // The JSON includes the photos and video strings rewritten by confirm().
        params.put("jsonStr", com.alibaba.fastjson.JSON.toJSONString(checkList));
        for (int i = 0; i < checkList.size(); i++) {
            checkList.get(i).setId(integerList.get(i));
        }
        Log.e("vd", params.get("jsonStr"));
        // The server receives a single form parameter, jsonStr.
        client.post("/api/forestpad/effect/save", params, new VolleyCallBack() {
            @Override
            public void onSuccess(String t) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jo = com.alibaba.fastjson.JSON.parseObject(t);
                if (jo != null) {
                    // Only a code equal to Constants.JSON_RESULT_OK counts as success; any other
                    // code shows the server's msg field.
                    if (jo.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(EffectListActivity.this, "提交成功");
                        // Each record is flagged uploaded and saved under its restored local id
                        // from integerList, which is why the id order must match checkList.
                        for (int i = 0; i < checkList.size(); i++) {
                            checkList.get(i).setUpload(true);
                            checkList.get(i).update(integerList.get(i));
                            // On the last record the selection mode is toggled exactly as a long
                            // press would. When checkList is cleared here, its size becomes 0,
                            // which also ends the loop.
                            if (i == checkList.size() - 1) {
                                if(isShowCheck){
                                    tvAll.setVisibility(View.GONE);
                                    tvConfirm.setVisibility(View.GONE);
                                    effectAdapter.setShowCheckBox(false);
                                    effectAdapter.notifyDataSetChanged();
                                    checkList.clear();
                                }else{
                                    effectAdapter.setShowCheckBox(true);
                                    effectAdapter.notifyDataSetChanged();
                                    tvAll.setVisibility(View.VISIBLE);
                                    tvConfirm.setVisibility(View.VISIBLE);
                                }
                                isShowCheck = !isShowCheck;
                                // Reloading shows the new upload flags and moves uploaded records
                                // behind pending ones.
                                getData();
                            }
                        }
                    } else {
                        SToast.show(RouteApp.context, jo.getString("msg"));
                    }
                } else {
                    SToast.show(RouteApp.context, "提交失败");
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                SToast.show(EffectListActivity.this, "提交失败");
            }
        });
    }

    /**
     * Returns the last two path segments joined by a slash; for example, /sdcard/pic/c.jpg gives
     * pic/c.jpg. The result serves both as the upload name and as the suffix of the remote URL.
     */
    private String getImgName(String url){
        String[] s = url.split("/");
        return s[s.length - 2]+"/"+s[s.length-1];
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the database each time the activity comes back to the foreground.
        getData();
    }

    private void getData() {
        if (AppContext.getLoginUser() != null) {
            // Only the current user's records, sorted ascending by the upload column.
            List<EffectEntity> localEntities = LitePal.where("userId = ?",AppContext.getLoginUser().getId()+"").order("upload").find(EffectEntity.class);
            if (localEntities != null) {
                effectEntityList.clear();
                effectEntityList.addAll(localEntities);
                // With no records the empty view replaces the list, and the title count is left
                // unchanged.
                if (effectEntityList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                    rlvEffect.setVisibility(View.VISIBLE);
                    effectAdapter.notifyDataSetChanged();
                    tvTitle.setText("小班除治表(" + localEntities.size() + ")");
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                    rlvEffect.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
