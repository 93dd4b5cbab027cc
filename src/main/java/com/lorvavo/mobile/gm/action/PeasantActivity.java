/*
 * Shows one household record received as a sticky EventBus event, builds an editable PeasantView
 * row for it inside llPeasant, and on confirm saves each visible row as its own copy of that
 * record. A row's camera or video button stores the row number in photoIndex, and onActivityResult
 * uses that number to give the captured file back to the same child of llPeasant. photoStart and
 * photoEnd are filled by the event and go into every capture file name. A second path, uploadPhoto
 * then submit, uploads the files in photoEntityList one by one, posts the records as JSON and
 * marks them uploaded once the server accepts them.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.PeasantEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.PeasantView;
import com.qiniu.android.http.ResponseInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 农户
 */
public class PeasantActivity extends Activity {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivConfirm;
    private TextView tvCounty;
    private TextView tvTowns;
    private TextView tvVillage;
    private TextView tvCommunity;
    private TextView tvNumber;
    private TextView tvLog;
    private TextView tvLat;
    private TextView tvDate;
    private TextView tvUser;
    private LinearLayout llPeasant;
    private TextView tvNew;
    /**
     * Template record from the event; confirm clones it once per row, so every saved row shares
     * its location fields.
     */
    private PeasantEntity peasantEntity = new PeasantEntity();
    /**
     * Longitude and latitude text drawn onto saved photos by ImageUtil.saveImage.
     */
    private String watermark;
    /**
     * Location prefix for capture file names; photoEnd holds the user name used as the suffix;
     * both stay empty until the event arrives.
     */
    private String photoStart = "";
    private String photoEnd = "";
    /**
     * Number of rows added so far; each new row gets it as its index and it rises after each
     * addView, so the index matches the row's child position in llPeasant.
     */
    private int count = 0;
    /**
     * Row that started the last capture, read in onActivityResult; -1 until a row asks for a
     * capture.
     */
    private int photoIndex = -1;
    List<PeasantEntity> peasantEntityList = new ArrayList<>();
    /**
     * Files for uploadPhoto to send in order; each entry's key and value are passed to
     * RouteApp.upLoadFile.
     */
    List<PhotoEntity> photoEntityList = new ArrayList<>();
    private ProgressDialog dialog;
    /**
     * Position that has already been retried once after a key error; it is never reset, so each
     * later position still gets one retry of its own.
     */
    private int lastFailedUploadIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peasant);
        // Views must be bound before register, because a sticky event already posted is handed to
        // mainEvent during register and mainEvent writes to those views at once.
        initView();
        EventBus.getDefault().register(this);
    }

    private void initView() {
        bindViews();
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
        // Adds an empty row without record data; mainEvent hides this button after the event has
        // added its own row.
        tvNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PeasantView peasantView = new PeasantView(PeasantActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = ImageUtil.dp2px(PeasantActivity.this, 8);
                peasantView.setLayoutParams(layoutParams);
                peasantView.setIndex(count);
                peasantView.setCheckedListener(new PeasantView.CheckedListener() {
                    @Override
                    public void takePhoto(int index) {
                        photoIndex = index;
                        ImageUtil.takePhoto(PeasantActivity.this);
                    }

                    @Override
                    public void takeVideo(int index) {
                        photoIndex = index;
                        // Videos go under a county/town folder; the name has the form
                        // prefix_*index*_millis_user, so the row number can be read back from the
                        // file name.
                        String path = "incar/农户/" + peasantEntity.getCounty() + "/" + peasantEntity.getTowns();
                        String name = photoStart + "_*" + photoIndex + "*_" + System.currentTimeMillis() + "_" + photoEnd;
                        ImageUtil.takeVideo(PeasantActivity.this, path, name);
                    }
                });
                llPeasant.addView(peasantView);
                count++;
            }
        });
    }

    private void bindViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivConfirm = (ImageView) findViewById(R.id.iv_confirm);
        tvCounty = (TextView) findViewById(R.id.tv_county);
        tvTowns = (TextView) findViewById(R.id.tv_towns);
        tvVillage = (TextView) findViewById(R.id.tv_village);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvLog = (TextView) findViewById(R.id.tv_log);
        tvLat = (TextView) findViewById(R.id.tv_lat);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvUser = (TextView) findViewById(R.id.tv_user);
        llPeasant = (LinearLayout) findViewById(R.id.ll_peasant);
        tvNew = (TextView) findViewById(R.id.tv_new);
        tvCommunity = (TextView) findViewById(R.id.tv_community);
    }

    /**
     * Sticky, so a record posted before this activity registered still arrives, on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void mainEvent(PeasantEntity entity) {
        if (entity != null) {
            peasantEntity = entity;
            tvCounty.setText(entity.getCounty());
            tvDate.setText(entity.getDate());
            tvUser.setText(entity.getUserName());
            photoEnd = entity.getUserName();
            tvTowns.setText(entity.getTowns());
            tvVillage.setText(entity.getVillage());
            tvCommunity.setText(entity.getCommunity() + "");
            tvNumber.setText(entity.getNumber());
            tvLog.setText(String.valueOf(entity.getLng()));
            tvLat.setText(String.valueOf(entity.getLat()));
            // Uses the user's own coordinates (getLngUser/getLatUser), while tvLog and tvLat show
            // the record's coordinates.
            watermark = "经度:" + entity.getLngUser() + "   纬度:" + entity.getLatUser();
            // For example county "A", town "B", village "C" and number "7" give "AB_C7".
            photoStart = entity.getCounty() + entity.getTowns() + "_" + entity.getVillage() + "" + entity.getNumber();

            // Hides the add button, so this screen keeps the single row built from the event.
            tvNew.setVisibility(View.GONE);
            PeasantView peasantView = new PeasantView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = ImageUtil.dp2px(this, 8);
            peasantView.setLayoutParams(layoutParams);
            peasantView.setIndex(count);
            peasantView.setCheckedListener(new PeasantView.CheckedListener() {
                @Override
                public void takePhoto(int index) {
                    photoIndex = index;
                    ImageUtil.takePhoto(PeasantActivity.this);
                }

                @Override
                public void takeVideo(int index) {
                    photoIndex = index;
                    String path = "incar/农户/" + peasantEntity.getCounty() + "/" + peasantEntity.getTowns();
                    String name = photoStart + "_*" + photoIndex + "*_" + System.currentTimeMillis() + "_" + photoEnd;
                    ImageUtil.takeVideo(PeasantActivity.this, path, name);
                }
            });
            // Only this row gets the record's saved data; rows from tvNew start empty.
            peasantView.setData(peasantEntity);
            llPeasant.addView(peasantView);
            count++;

            // Clears every sticky event, not just this one, so a later screen does not get the
            // same record again.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo result: ImageUtil.saveImage stores the picture with the watermark and the path it
        // returns goes to the row that asked for it.
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            // With photoStart "AB_C7", photoIndex 0 and user "u" this gives "AB_C7社_*0*_<formatted
            // time>_u.jpg".
            String photoName = photoStart + "社_*" + photoIndex + "*_" + dateFormat.format(curDate) + "_" + photoEnd + ".jpg";
            String path = ImageUtil.saveImage(this, "农户/" + peasantEntity.getCounty() + "/" + peasantEntity.getTowns(), watermark, photoName);
            // getChildAt returns null when photoIndex is outside the current children, for example
            // -1, so the null check skips the update.
            PeasantView peasantView = (PeasantView) llPeasant.getChildAt(photoIndex);
            if (peasantView != null) {
                peasantView.notifyData(path, "");
            }
        } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO && resultCode == RESULT_OK) {
            // The video screen returns the saved file path in the "path" extra.
            final String path = data.getStringExtra("path");
            // photoIndex was set by the row's takeVideo callback.
            PeasantView peasantView = (PeasantView) llPeasant.getChildAt(photoIndex);
            if (peasantView != null) {
                peasantView.notifyData("", path);
            }
        }
    }

    /**
     * Builds one record per visible row from the template and the row's answers, then saves each
     * record locally under the template's id.
     */
    private void confirm() {
        peasantEntityList.clear();
        int viewCount = llPeasant.getChildCount();
        if (viewCount <= 0) {
            SToast.show(this, "请添加农户信息");
            return;
        }
        for (int i = 0; i < viewCount; i++) {
            PeasantView peasantView = (PeasantView) llPeasant.getChildAt(i);
            // Rows that are not VISIBLE are left out of the saved list.
            if (peasantView.getVisibility() == View.VISIBLE) {
                try {
                    PeasantEntity entity = (PeasantEntity) peasantEntity.clone();
                    Map<String, Object> data = peasantView.getResult();
                    // A null result means the row is incomplete; the whole confirm stops and
                    // nothing is saved, even for rows already read.
                    if (data == null) {
                        SToast.show(PeasantActivity.this, "请将农户信息填写完整");
                        return;
                    } else {
                        entity.setEsexist((Boolean) data.get("esexist"));
                        entity.setName((String) data.get("name"));
                        entity.setPhotoList((List<String>) data.get("photo"));
                        entity.setVideoList((List<String>) data.get("video"));
                        entity.setIndex((Integer) data.get("index"));
                        entity.setRemarks((String) data.get("remark"));
                        peasantEntityList.add(entity);
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when every row was hidden or could not be cloned.
        if (peasantEntityList.size() <= 0) {
            SToast.show(this, "请添加农户信息");
            return;
        }
        for (int m = 0; m < peasantEntityList.size(); m++) {
            PeasantEntity entity = peasantEntityList.get(m);
            // Lists that are empty are handed to setToDefault by field name.
            if (entity.getPhotoList().size() <= 0) {
                entity.setToDefault("photoList");
            }
            if (entity.getVideoList().size() <= 0) {
                entity.setToDefault("videoList");
            }
            entity.setToDefault("upload");
            // update returns the number of rows changed; any value above zero shows the saved
            // message and calls finish for that record.
            if (entity.update(entity.getId()) > 0) {
                SToast.show(this, "已保存本地");
                finish();
            } else {
                SToast.show(this, "保存本地出错");
            }
        }
    }

    /**
     * Uploads photoEntityList one item at a time, each next item started from the previous success
     * callback; with 3 items positions 0, 1 and 2 upload, and position 3 equals the size and calls
     * submit.
     */
    private void uploadPhoto(final int position) {
        if (position < 0) {
            return;
        } else if (position == photoEntityList.size()) {
            submit();
        } else {
            RouteApp.upLoadFile(photoEntityList.get(position).getKey(), photoEntityList.get(position).getValue(), "", new FileUploaderListener() {

                @Override
                public void progress(String key, double percent) {
                }

                @Override
                public void onComplete(String response, ResponseInfo info, JSONObject object) {
                    // A failed response stops the chain at once, with no retry; dialog must
                    // already be showing, because it is dismissed here.
                    if (info.isOK()) {
                        uploadPhoto(position + 1);
                    } else {
                        dialog.dismiss();
                        SToast.show(PeasantActivity.this, "文件上传失败，已保存本地");
                    }
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onKeyError(Exception exception) {
                    // retry the same file once before giving up
                    if (lastFailedUploadIndex != position) {
                        lastFailedUploadIndex = position;
                        uploadPhoto(position);
                    } else {
                        dialog.dismiss();
                        SToast.show(PeasantActivity.this, "文件上传失败，已保存本地");
                    }
                }
            });
        }
    }

    /**
     * Saves each record locally, then posts the whole list as one JSON string under "jsonStr".
     */
    private void submit() {
        AsyncWebClient instance = AsyncWebClient.getInstance();
        Map<String, String> params = new LinkedHashMap<>();
        List<Integer> idList = new ArrayList<>();
        for (PeasantEntity entity : peasantEntityList) {
            entity.update(entity.getId());
            idList.add(entity.getId());
            // The id is set to null before serialising; idList keeps the ids in list order, so
            // after success the record at position i is saved back under idList.get(i).
            entity.setId(null);
        }
        params.put("jsonStr", JSON.toJSONString(peasantEntityList));
        Log.e("vd", JSON.toJSONString(peasantEntityList));
        instance.post("/api/forestpad/peasant/save", params, new VolleyCallBack() {
            @Override
            public void onSuccess(String t) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(t);
                if (jsonObject != null) {
                    // getInteger returns null when "code" is missing, and comparing it with an int
                    // then throws.
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(PeasantActivity.this, "提交成功");
                        // Marks each record uploaded and saves it back under its kept id, because
                        // the entity's own id is now null.
                        for (int i = 0; i < peasantEntityList.size(); i++) {
                            peasantEntityList.get(i).setUpload(true);
                            peasantEntityList.get(i).update(idList.get(i));
                        }
                        finish();
                    } else {
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                } else {
                    SToast.show(RouteApp.context, "提交失败，已保存本地");
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                SToast.show(PeasantActivity.this, "提交失败，已保存本地");
            }
        });
    }

    /**
     * Keeps the last two path parts: "a/b/c.jpg" gives "b/c.jpg"; the path needs at least one "/",
     * or the index becomes negative.
     */
    private String getImgName(String imagePath) {
        String imageName = "";
        String[] split = imagePath.split("/");
        imageName = split[split.length - 2] + "/" + split[split.length - 1];
        return imageName;
    }

    /**
     * Joins the list with a leading comma each: ["x","y"] gives ",x,y"; a null or empty list gives
     * "".
     */
    private String getPhoto(List<String> dataList) {
        String dataStr = "";
        if (dataList != null) {
            if (dataList.size() > 0) {
                for (String video : dataList) {
                    dataStr += ("," + video);
                }
            }
        }
        return dataStr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so EventBus stops delivering to this destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
