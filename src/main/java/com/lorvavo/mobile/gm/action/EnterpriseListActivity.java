/*
 * Lists the logged-in user's locally stored enterprise records and lets the user either open one
 * for editing or, in a long-press selection mode, upload a batch of them. Tapping a record posts
 * it as a sticky EventBus event and starts EnterpriseActivity. If the record's county or town code
 * is empty, it is first reverse geocoded from its stored user coordinates. In selection mode,
 * confirm() turns each selected record's photo and video lists into comma-joined URL strings and
 * queues the local files. uploadPhoto() sends the queued files one at a time, and submit() posts
 * the records as JSON only after the last file succeeds. Shared state ties these steps together:
 * checkList, photoEntityList, isShowCheck and the progress dialog.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.widget.EnterpriseAdapter;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.LitePal;

public class EnterpriseListActivity extends Activity {
    private ImageView ivBack;
    private RecyclerView rlvEnterprise;
    private EnterpriseAdapter enterpriseAdapter;
    private TextView tvEmpty;
    private TextView tvAll;
    private TextView tvConfirm;
    private TextView tvTitle;
    /**
     * The list handed to the adapter; getData() clears and refills this same instance, so the
     * adapter sees the new rows after a notify.
     */
    private List<EnterpriseEntity> enterpriseEntityList = new ArrayList<>();
    /**
     * True while selection mode is on; flipped by a long press and again after a successful
     * submit.
     */
    private boolean isShowCheck;
    /**
     * Selected records. Only records not yet uploaded end up here, because a tap on an uploaded
     * record returns early and select-all skips them.
     */
    private List<EnterpriseEntity> checkList = new ArrayList<>();
    /**
     * Files waiting to upload: the key is the local path and the value is the remote name built by
     * getImgName().
     */
    private List<PhotoEntity> photoEntityList = new ArrayList<>();
    private ProgressDialog dialog;
    /**
     * Starts at -1 so that the first key error at any index gets a retry.
     */
    private int lastFailedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_list);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rlvEnterprise = (RecyclerView) findViewById(R.id.rlv_enterprise);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvAll = (TextView) findViewById(R.id.tv_all);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvAll.setVisibility(View.GONE);
        tvConfirm.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        enterpriseAdapter = new EnterpriseAdapter(enterpriseEntityList,this);
        rlvEnterprise.setAdapter(enterpriseAdapter);
        rlvEnterprise.setLayoutManager(new LinearLayoutManager(this));
        enterpriseAdapter.setOnCallListener(new EnterpriseAdapter.OnCallListener() {
            @Override
            public void item(final EnterpriseEntity enterpriseEntity) {
              // In selection mode a tap toggles the record in checkList instead of opening it.
              if (isShowCheck){
                  if (enterpriseEntity.isUpload()){
                      return;
                  }
                 if (checkList.contains(enterpriseEntity)){
                     checkList.remove(enterpriseEntity);
                     // Deselecting one record clears the adapter's check-all flag and resets the
                     // button colour, so the next select-all tap selects everything rather than
                     // clearing.
                     enterpriseAdapter.setCheckAll(false);
                     tvAll.setTextColor(Color.WHITE);
                 }else {
                     checkList.add(enterpriseEntity);
                 }
              }else {
                  // With both codes present the editor opens at once; otherwise the codes are
                  // filled in by reverse geocoding before opening.
                  if (!TextUtils.isEmpty(enterpriseEntity.getCountryCode()) && !TextUtils.isEmpty(enterpriseEntity.getTownCode())){
                      EventBus.getDefault().postSticky(enterpriseEntity);
                      Intent intent = new Intent(EnterpriseListActivity.this, EnterpriseActivity.class);
                      startActivity(intent);
                  }else {
                      //获取当前位置信息
                      final GeocodeSearch geocodeSearch = new GeocodeSearch(EnterpriseListActivity.this);
                      geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                          @Override
                          public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                              // 1000 is the success code of the AMap search SDK; any other code
                              // leaves the record unchanged and only shows a message.
                              if (rCode == 1000) {
                                  String result = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                                  String district = regeocodeResult.getRegeocodeAddress().getDistrict();
                                  String countryCode = regeocodeResult.getRegeocodeAddress().getAdCode();
                                  enterpriseEntity.setCounty(district);
                                  enterpriseEntity.setCountryCode(countryCode);
                                  enterpriseEntity.setTowns(regeocodeResult.getRegeocodeAddress().getTownship());
                                  enterpriseEntity.setTownCode(regeocodeResult.getRegeocodeAddress().getTowncode());
                                  // Saving the resolved codes to the record's row means the next
                                  // tap on it skips geocoding.
                                  enterpriseEntity.update(enterpriseEntity.getId());
                                  EventBus.getDefault().postSticky(enterpriseEntity);
                                  Intent intent = new Intent(EnterpriseListActivity.this, EnterpriseActivity.class);
                                  startActivity(intent);
                              } else {
                                  SToast.show(EnterpriseListActivity.this,"获取地理位置信息错误,请重新获取");
                              }
                          }

                          @Override
                          public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                          }
                      });
                      LatLonPoint latLonPoint = new LatLonPoint(enterpriseEntity.getLatUser(), enterpriseEntity.getLngUser());
                      // Searches within 100 metres of the record's stored user position, using
                      // AMap coordinates.
                      RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
                      // The query runs asynchronously, and the listener above opens the editor
                      // when the result arrives.
                      geocodeSearch.getFromLocationAsyn(regeocodeQuery);
                  }

              }
            }

            @Override
            public boolean onLongClick(EnterpriseEntity enterpriseEntity) {
                // A long press toggles selection mode. Leaving it hides both buttons and discards
                // the selection.
                if (isShowCheck){
                    tvAll.setVisibility(View.GONE);
                    tvConfirm.setVisibility(View.GONE);
                    enterpriseAdapter.setShowCheckBox(false);
                    enterpriseAdapter.notifyDataSetChanged();
                  checkList.clear();
                }else {
                    enterpriseAdapter.setShowCheckBox(true);
                    enterpriseAdapter.notifyDataSetChanged();
                    tvAll.setVisibility(View.VISIBLE);
                    tvConfirm.setVisibility(View.VISIBLE);
                }
                isShowCheck = !isShowCheck;
                return false;
            }
        });
        rlvEnterprise.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all rebuilds checkList from scratch. If the adapter is not in check-all
                // state, the list gets every record not yet uploaded; otherwise it stays empty, so
                // a second tap deselects all. checkAll() then flips the adapter's own state.
                checkList.clear();
                if (!enterpriseAdapter.isCheckAll()){
                    tvAll.setTextColor(Color.RED);
                    for (EnterpriseEntity call: enterpriseEntityList){
                        if (!call.isUpload()){
                            checkList.add(call);
                        }
                    }
                }else {
                    tvAll.setTextColor(Color.WHITE);
                }
                enterpriseAdapter.checkAll();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A batch needs at least one selection, and every selected record must have county
                // and town text. One incomplete record blocks the whole batch.
                if (checkList.size()<=0){
                    SToast.show(EnterpriseListActivity.this,"请选择要上传的数据");
                }else {
                    Log.e("vd",""+checkList.size());
                    for (EnterpriseEntity entity: checkList){
                        if (TextUtils.isEmpty(entity.getCounty()) || TextUtils.isEmpty(entity.getTowns())){
                            SToast.show(EnterpriseListActivity.this,"选择的数据中有区县或者乡镇信息为空");
                            return;
                        }
                    }
                    confirm();
                }
            }
        });
    }

    /**
     * Rebuilds the upload queue from the current selection and rewrites each selected record's
     * photos and video strings.
     */
    private void confirm() {
        photoEntityList.clear();
        for (EnterpriseEntity entity: checkList){
            List<String> photoList = entity.getPhotoList();
            List<String> videoList = entity.getVideoList();
            // Remote URLs are kept as they are. Each local path is queued and replaced by the
            // qiniu_url prefix plus its remote name. For example, a local "/x/dir/a.jpg" is queued
            // as "dir/a.jpg" and adds prefix+"dir/a.jpg," to photos.
            if (photoList!=null && photoList.size() > 0){
                entity.setPhotos("");
                for (String item:photoList){
                    if (item.startsWith("http")){
                        entity.setPhotos(entity.getPhotos()+item+",");
                    }else {
                        PhotoEntity photoEntity = new PhotoEntity();
                        photoEntity.setKey(item);
                        photoEntity.setValue(getImgName(item));
                        photoEntityList.add(photoEntity);
                        String prefix = getResources().getString(R.string.qiniu_url);
                        String uuid = getImgName(item);
                        String imgUrl = prefix + uuid;
                        entity.setPhotos(entity.getPhotos()+imgUrl+",");
                    }
                }
                // The list is non-empty here, so at least one entry with a trailing comma was
                // appended; this drops the final comma.
                entity.setPhotos(entity.getPhotos().substring(0,entity.getPhotos().length()-1));
            }
          // Videos are handled the same way and go into the same upload queue as photos.
          if (videoList!=null && videoList.size()>0){
                entity.setVideo("");
                for (String item:videoList){
                    if (item.startsWith("http")){
                        entity.setVideo(entity.getVideo()+item+",");
                    }else {
                        PhotoEntity photoEntity = new PhotoEntity();
                        photoEntity.setKey(item);
                        photoEntity.setValue(getImgName(item));
                        photoEntityList.add(photoEntity);
                        String prefix = getResources().getString(R.string.qiniu_url);
                        String uuid = getImgName(item);
                        String imgUrl = prefix + uuid;
                        entity.setVideo(entity.getVideo()+imgUrl+",");
                    }
                }
              entity.setVideo(entity.getVideo().substring(0,entity.getVideo().length()-1));
            }

        }
        // The dialog stays up until submit() finishes or an upload gives up; each of those paths
        // dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("       正在提交...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // When no local file needs uploading, the records are posted straight away.
        if (photoEntityList.size()>0){
            uploadPhoto(0);
        }else {
            submit();
        }
    }

    /**
     * Uploads the queue as a chain: each successful upload calls this method with the next index.
     * An index equal to the queue size means all files are done, so it submits. For example, with
     * three files the calls go 0, 1, 2, then 3 triggers submit().
     */
    private void uploadPhoto(final int index) {
        if (index<0){
            return;
        }
        if (index == photoEntityList.size()) {
            submit();
        }else {
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public void onComplete(String file, ResponseInfo info, JSONObject response) {
                    // A failed response ends the chain without submitting. A later confirm()
                    // clears the queue and starts again from index 0.
                    if (info.isOK()) {
                        uploadPhoto(index + 1);
                    } else {
                        dialog.dismiss();
                        SToast.show(EnterpriseListActivity.this,"文件上传失败,请稍后再试");
                    }
                }

                @Override
                public void progress(String key, double amount) {

                }

                @Override
                public boolean isCancelled() {
                    // Returning false means the upload is never cancelled from this screen.
                    return false;
                }

                @Override
                public void onKeyError(Exception e) {
                    // retry each file once before giving up
                    if (lastFailedIndex!=index){
                        // For example, the first key error at index 2 sets this to 2 and retries
                        // index 2; a second error at index 2 stops the chain.
                        lastFailedIndex = index;
                        uploadPhoto(index);
                    }else {
                        dialog.dismiss();
                        SToast.show(EnterpriseListActivity.this,"文件上传失败,请稍后再试");
                    }
                }
            });
        }
    }

    /**
     * Posts the selected records as JSON and, once the server accepts them, marks them uploaded
     * locally.
     */
    private void submit() {
        AsyncWebClient client = AsyncWebClient.getInstance();
        Map<String, String> param = new LinkedHashMap<>();
        final List<Integer>  ids = new ArrayList<>();
        for (EnterpriseEntity entity:checkList){
            // The ids are collected in checkList order. Restoring them and the later update()
            // calls rely on ids[i] belonging to checkList[i].
            ids.add(entity.getId());
            entity.setId(null);
        }
        // checkList is serialised only after every id is nulled, so the posted JSON has no id
        // fields; the ids are put back right after, so a retry after a failed submit still has them.
        param.put("jsonStr", JSON.toJSONString(checkList));
        for (int i = 0; i < checkList.size(); i++) {
            checkList.get(i).setId(ids.get(i));
        }
        Log.e("vd",param.get("jsonStr"));
        client.post("/api/forestpad/enterprise/save",param, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                if (jsonObject != null) {
                    // The server reports success through its code field; otherwise its msg text is
                    // shown.
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(EnterpriseListActivity.this,"提交成功");
                        // Each record is flagged uploaded and saved back to its original row using
                        // the id collected before serialising.
                        for (int i=0;i<checkList.size();i++){
                            checkList.get(i).setUpload(true);
                            checkList.get(i).update(ids.get(i));
                            // The mode toggle runs once, on the last record. The confirm button is
                            // visible only in selection mode, so this normally leaves that mode
                            // and clears checkList, which also ends the loop. getData() then
                            // reloads the list with the new upload flags.
                            if (i==checkList.size()-1){
                                if (isShowCheck){
                                    tvAll.setVisibility(View.GONE);
                                    tvConfirm.setVisibility(View.GONE);
                                    enterpriseAdapter.setShowCheckBox(false);
                                    enterpriseAdapter.notifyDataSetChanged();
                                    checkList.clear();
                                }else {
                                    enterpriseAdapter.setShowCheckBox(true);
                                    enterpriseAdapter.notifyDataSetChanged();
                                    tvAll.setVisibility(View.VISIBLE);
                                    tvConfirm.setVisibility(View.VISIBLE);
                                }
                                isShowCheck = !isShowCheck;
                                getData();
                            }
                        }
                    } else {
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                }else {
                    SToast.show(RouteApp.context, "提交失败");
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                SToast.show(EnterpriseListActivity.this, "提交失败");
            }
        });
    }

    /**
     * Returns the last two '/'-separated parts of the path, joined by '/'. For example,
     * "/sdcard/pics/a.jpg" gives "pics/a.jpg". The path must contain at least one '/', or the
     * index length-2 is negative and the call throws.
     */
    private String getImgName(String url){
        String[] values = url.split("/");
        String imgName = values[values.length-2]+"/"+values[values.length-1];
        return imgName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows edits and geocoded codes saved by EnterpriseActivity
        // when the user comes back.
        getData();
    }

    private void getData() {
        // Without a logged-in user the list is left unchanged.
        if (AppContext.getLoginUser()==null){
            return;
        }
        List<EnterpriseEntity> enterpriseEntities =
                LitePal.where("userId = ?", AppContext.getLoginUser().getId() + "").order("upload").find(EnterpriseEntity.class);
        if (enterpriseEntities!=null){
            enterpriseEntityList.clear();
            enterpriseEntityList.addAll(enterpriseEntities);
            // When the result is empty, the list view is hidden and the empty text is shown; the
            // title keeps its previous count.
            if (enterpriseEntityList.size()>0){
                tvEmpty.setVisibility(View.GONE);
                rlvEnterprise.setVisibility(View.VISIBLE);
                enterpriseAdapter.notifyDataSetChanged();
                tvTitle.setText("涉木企业监管情况表("+enterpriseEntities.size()+")");
            }else {
                tvEmpty.setVisibility(View.VISIBLE);
                rlvEnterprise.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
