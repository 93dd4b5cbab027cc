/*
 * Keeps a list of the logged-in user's peasant records loaded from LitePal and, in selection mode,
 * submits the chosen ones in two stages. confirm turns the selection into a JSON array and, along
 * the way, collects every local photo or video path into photoEntityList. uploadPhoto then sends
 * those files one at a time through RouteApp.upLoadFile, and once the last one succeeds, submit
 * posts the array as "jsonStr". The adapter callbacks, the select-all button and submit all share
 * the selection state (isShowCheck, checkList). A successful submit flags the rows as uploaded,
 * resets that state and reloads through getData, which onResume also calls.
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
import com.alibaba.fastjson.JSONArray;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.PeasantEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.widget.PeasantAdapter;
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
 * 小班贫困农户调查表
 * Lists the logged-in user's peasant records, not yet uploaded first. A tap opens the record in
 * PeasantActivity; a long press switches to selection mode, where the selected records have their
 * local photos and videos uploaded and are then posted to the server together.
 */
public class PeasantListActivity extends Activity {
    private ImageView ivBack;
    private RecyclerView rlvPeasant;
    private PeasantAdapter peasantAdapter;
    private TextView tvEmpty;
    private TextView tvAll;
    private TextView tvConfirm;
    private TextView tvTitle;
    /**
     * Backs the adapter directly, so getData refills this same list instance rather than replacing
     * it.
     */
    private List<PeasantEntity> peasantEntityList = new ArrayList<>();
    /**
     * True while check boxes are shown; only a long press toggles it, and a successful submit
     * resets it to false.
     */
    private boolean isShowCheck;
    /**
     * Selected records, holding the same objects as peasantEntityList so submit can flag them; it
     * never holds an uploaded record, because both the tap handler and select-all skip those.
     */
    private List<PeasantEntity> checkList = new ArrayList<>();
    /**
     * Local files still to upload for the current submit: the key is the local path and the value
     * is the upload key built by getImgName. Each confirm rebuilds it.
     */
    private List<PhotoEntity> photoEntityList = new ArrayList<>();
    /**
     * Created by each confirm and dismissed by submit's callbacks, or after a second failure of
     * the same file.
     */
    private ProgressDialog dialog;
    /**
     * Index of the last file whose upload failed, or -1 when none has; uploadFailed compares
     * against it to allow one retry per file.
     */
    private int lastFailedIndex = -1;
    /**
     * The records being submitted, as sent in "jsonStr".
     */
    private JSONArray uploadArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peasant_list);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rlvPeasant = (RecyclerView) findViewById(R.id.rlv_peasant);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvAll = (TextView) findViewById(R.id.tv_all);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvAll.setVisibility(View.GONE);
        tvConfirm.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // The adapter holds this list reference, so notifyDataSetChanged after getData's clear and
        // addAll is enough to refresh it.
        peasantAdapter = new PeasantAdapter(peasantEntityList,this);
        rlvPeasant.setAdapter(peasantAdapter);
        rlvPeasant.setLayoutManager(new LinearLayoutManager(this));
        peasantAdapter.setOnCallListener(new PeasantAdapter.OnCallListener() {
            @Override
            public void item(final PeasantEntity peasantEntity) {
                if (isShowCheck) {
                    // Records that are already uploaded cannot be selected.
                    if (peasantEntity.isUpload()) {
                        return;
                    }
                    // Deselecting one record means the selection is no longer complete, so the
                    // adapter's select-all flag is cleared and tvAll goes back to white; the next
                    // tap on tvAll then selects everything again.
                    if (checkList.contains(peasantEntity)) {
                        checkList.remove(peasantEntity);
                        peasantAdapter.setCheckAll(false);
                        tvAll.setTextColor(Color.WHITE);
                    } else {
                        checkList.add(peasantEntity);
                    }
                } else {
                    // The record is posted sticky so PeasantActivity can still receive it after it
                    // has started.
                    EventBus.getDefault().postSticky(peasantEntity);
                    Intent intent = new Intent(PeasantListActivity.this, PeasantActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(PeasantEntity peasantEntity) {
                // Leaving selection mode drops the selection, so the next long press starts with
                // nothing selected.
                if (isShowCheck){
                    tvAll.setVisibility(View.GONE);
                    tvConfirm.setVisibility(View.GONE);
                    peasantAdapter.setShowCheckBox(false);
                    peasantAdapter.notifyDataSetChanged();
                    checkList.clear();
                }else {
                    peasantAdapter.setShowCheckBox(true);
                    peasantAdapter.notifyDataSetChanged();
                    tvAll.setVisibility(View.VISIBLE);
                    tvConfirm.setVisibility(View.VISIBLE);
                }
                isShowCheck = !isShowCheck;
                return false;
            }
        });
        rlvPeasant.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is rebuilt from scratch either way: if the adapter was not in
                // select-all, it becomes every not-uploaded record, otherwise it stays empty.
                // checkAll is called only after this decision, which reads isCheckAll first.
                checkList.clear();
                if (!peasantAdapter.isCheckAll()){
                    tvAll.setTextColor(Color.RED);
                    for (PeasantEntity call: peasantEntityList){
                        if (!call.isUpload()){
                            checkList.add(call);
                        }
                    }
                }else {
                    tvAll.setTextColor(Color.WHITE);
                }
                peasantAdapter.checkAll();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkList.size()<=0){
                    SToast.show(PeasantListActivity.this,"请选择要上传的数据");
                }else {
                    Log.e("vd",""+checkList.size());
                    confirm();
                }
            }
        });
    }

    /**
     * Builds the JSON of the selected records. Their photo and video lists are sent as addresses:
     * entries starting with "http" are kept, local paths are queued for upload and replaced by the
     * qiniu_url prefix plus their last two path segments (the upload key). The local rows keep
     * their local paths.
     */
    private void confirm() {
        // Clearing matters because toUrls appends to photoEntityList. Resetting lastFailedIndex
        // keeps a failure from an earlier attempt from using up the retry for the same index now.
        photoEntityList.clear();
        lastFailedIndex = -1;
        uploadArray = new JSONArray();
        for (PeasantEntity entity : checkList) {
            // Example: photoList ["an entry starting with http", "/sdcard/img/2/b.jpg"] is sent as
            // that entry unchanged plus qiniu_url followed by "2/b.jpg", and the local path is
            // queued with value "2/b.jpg".
            com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(entity);
            // The local database id is not sent.
            json.remove("id");
            json.put("photoList", toUrls(entity.getPhotoList()));
            json.put("videoList", toUrls(entity.getVideoList()));
            uploadArray.add(json);
        }
        dialog = new ProgressDialog(this);
        dialog.setMessage("       正在提交...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // With no local files, the upload stage is skipped and the records are posted straight
        // away.
        if (photoEntityList.size() > 0) {
            uploadPhoto(0);
        } else {
            submit();
        }
    }

    /**
     * A null list yields an empty one, so every posted record carries a list for photoList and
     * videoList.
     */
    private List<String> toUrls(List<String> paths) {
        List<String> urls = new ArrayList<>();
        if (paths == null) {
            return urls;
        }
        for (String item : paths) {
            // This is a plain prefix test, so both http and https addresses count as already
            // uploaded.
            if (item.startsWith("http")) {
                urls.add(item);
            } else {
                PhotoEntity photoEntity = new PhotoEntity();
                photoEntity.setKey(item);
                photoEntity.setValue(getImgName(item));
                photoEntityList.add(photoEntity);
                // The same getImgName value is both the upload key and the end of the posted
                // address, which ties the upload stage to the posted JSON.
                urls.add(getResources().getString(R.string.qiniu_url) + getImgName(item));
            }
        }
        return urls;
    }

    /**
     * Uploads run one at a time; each success starts the next index, and reaching the list size
     * hands over to submit. A failed file is retried once, then the submit is given up.
     */
    private void uploadPhoto(final int index) {
        if (index < 0) {
            return;
        }
        // Example with three queued files: successes walk 0, 1, 2, then index 3 equals the size
        // and submit runs. Each step starts from the previous upload's callback, not from a loop.
        if (index == photoEntityList.size()) {
            submit();
        } else {
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public void onComplete(String file, ResponseInfo info, JSONObject response) {
                    // A non-OK response and a key exception both go to uploadFailed, which chooses
                    // between one retry and giving up.
                    if (info.isOK()) {
                        uploadPhoto(index + 1);
                    } else {
                        uploadFailed(index);
                    }
                }

                @Override
                public void progress(String key, double amount) {

                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onKeyError(Exception e) {
                    uploadFailed(index);
                }
            });
        }
    }

    private void uploadFailed(int index) {
        // retry each file once before giving up
        if (lastFailedIndex != index) {
            // Example: file 1 fails, lastFailedIndex becomes 1 and file 1 is sent again; a second
            // failure finds the index equal and stops. If file 1 then succeeds and file 2 fails, 2
            // differs from 1, so file 2 gets its own retry.
            lastFailedIndex = index;
            uploadPhoto(index);
        } else {
            // Giving up leaves checkList and selection mode as they are, so the user can press
            // confirm again; nothing has been posted at this point.
            dialog.dismiss();
            SToast.show(PeasantListActivity.this, "文件上传失败,请稍后再试");
        }
    }

    private void submit() {
        AsyncWebClient client = AsyncWebClient.getInstance();
        Map<String, String> param = new LinkedHashMap<>();
        // uploadArray already holds the rewritten addresses, so it is only valid once every queued
        // file has been uploaded.
        param.put("jsonStr", uploadArray.toJSONString());
        Log.e("vd", uploadArray.toJSONString());
        client.post("/api/forestpad/peasant/save", param, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed on every outcome, before the body is looked at.
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = null;
                try {
                    // A body that is not JSON is caught and treated like a missing code, which
                    // gives the generic failure message.
                    jsonObject = JSON.parseObject(response);
                } catch (Exception e) {
                    jsonObject = null;
                }
                if (jsonObject != null && jsonObject.getInteger("code") != null) {
                    // The Integer from getInteger is unboxed for this comparison; the null check
                    // above keeps that from throwing.
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(PeasantListActivity.this, "提交成功");
                        // The submitted rows are flagged as uploaded under their own ids, then the
                        // list leaves selection mode and reloads.
                        for (PeasantEntity entity : checkList) {
                            entity.setUpload(true);
                            // Updating by id writes the changed flag to that row; this relies on
                            // these objects having been loaded from the database in getData.
                            entity.update(entity.getId());
                        }
                        checkList.clear();
                        isShowCheck = false;
                        tvAll.setVisibility(View.GONE);
                        tvAll.setTextColor(Color.WHITE);
                        tvConfirm.setVisibility(View.GONE);
                        peasantAdapter.setCheckAll(false);
                        peasantAdapter.setShowCheckBox(false);
                        getData();
                    } else {
                        // On a non-OK code, the server's msg is shown and the selection is kept
                        // for another attempt.
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                } else {
                    SToast.show(RouteApp.context, "提交失败");
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                SToast.show(PeasantListActivity.this, "提交失败");
            }
        });
    }

    /**
     * Keeps the last two segments of a slash-separated path, so "/storage/app/img/7/p1.jpg" gives
     * "7/p1.jpg"; the path needs at least one slash for values.length-2 to be a valid index.
     */
    private String getImgName(String url){
        String[] values = url.split("/");
        String imgName = values[values.length-2]+"/"+values[values.length-1];
        return imgName;
    }

    @Override
    protected void onResume() {
        // Reloading on every resume picks up edits saved in PeasantActivity.
        super.onResume();
        getData();
    }

    private void getData() {
        // Without a logged-in user, the list is left as it was.
        if (AppContext.getLoginUser()==null){
            return;
        }
        List<PeasantEntity> peasantEntities =
                LitePal.where("userId = ?", AppContext.getLoginUser().getId() + "").order("upload").find(PeasantEntity.class);
        if (peasantEntities!=null){
            peasantEntityList.clear();
            peasantEntityList.addAll(peasantEntities);
            // The count in the title includes uploaded records.
            tvTitle.setText("小班贫困农户调查表(" + peasantEntities.size() + ")");
            if (peasantEntityList.size()>0){
                tvEmpty.setVisibility(View.GONE);
                rlvPeasant.setVisibility(View.VISIBLE);
                peasantAdapter.notifyDataSetChanged();
            }else {
                // An empty result hides the list instead of refreshing the adapter.
                tvEmpty.setVisibility(View.VISIBLE);
                rlvPeasant.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
