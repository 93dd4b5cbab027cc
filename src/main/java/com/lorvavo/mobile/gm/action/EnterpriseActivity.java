/*
 * Collects records for one or more entries, each edited in an EnterpriseView row, starting from a
 * sticky EnterpriseEntity event that fills the header fields and adds a prefilled first row. A
 * row's photo or video request stores its index in photoIndex, and onActivityResult uses that
 * index to hand the saved file path back to the same row. confirm clones the received entity once
 * per visible row, fills the clone from the row's result map and writes it locally through update.
 * uploadPhoto walks photoEntityList one file at a time, and after the last file submit posts the
 * list as JSON and marks each entry uploaded on success.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.EnterpriseView;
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

public class EnterpriseActivity extends Activity {

    private ImageView ivBack;
    private ImageView ivConfirm;
    private TextView tvCountry;
    private TextView tvTowns;
    private TextView tvDate;
    private TextView tvUser;
    private LinearLayout llEnterprise;
    private TextView tvNew;
    /**
     * Replaced by the sticky event; until then it is an empty instance. confirm clones it as the
     * template for every row, so header data is shared by all saved entries.
     */
    private EnterpriseEntity enterpriseEntity = new EnterpriseEntity();
    /**
     * Built in mainEvent from the entity's longitude and latitude and passed to
     * ImageUtil.saveImage with each captured photo.
     */
    private String watermark = "";
    /**
     * File name prefix (county plus towns), and below it the suffix (user name); both stay empty
     * until mainEvent runs.
     */
    private String photoStart = "";
    private String photoEnd = "";
    /**
     * Number of rows added so far, used as the next row's index. Rows are only appended, so an
     * index equals the row's position in llEnterprise, which onActivityResult relies on when it
     * calls getChildAt(photoIndex).
     */
    private int count = 0;
    /**
     * Index of the row that last asked for a capture; -1 until any row does.
     */
    private int photoIndex = -1;
    private ProgressDialog dialog;
    /**
     * Rebuilt on each confirm; submit serialises this same list.
     */
    List<EnterpriseEntity> enterpriseEntityList = new ArrayList<>();
    List<PhotoEntity> photoEntityList = new ArrayList<>();
    // index of the last upload that failed once; a second failure on it stops retrying
    private int lastFailedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise);
        initView();
        // Registered after initView because EventBus can deliver a stored sticky event during
        // register itself, and mainEvent writes to the bound views.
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
        tvNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty row: same setup as in mainEvent but without setData.
                final EnterpriseView enterpriseView = new EnterpriseView(EnterpriseActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.topMargin = ImageUtil.dp2px(EnterpriseActivity.this, 8.0F);
                enterpriseView.setLayoutParams(layoutParams);
                // Index is taken before count++, so the first row gets 0, the second 1.
                enterpriseView.setIndex(count);
                enterpriseView.setCheckedListener(new EnterpriseView.CheckedListener() {
                    @Override
                    public void takePhoto(int index) {
                        photoIndex = index;
                        ImageUtil.takePhoto(EnterpriseActivity.this);
                    }

                    @Override
                    public void takeVideo(int index) {
                        photoIndex = index;
                        String path = "incar/涉木企业/" + enterpriseEntity.getCounty() + "/" + enterpriseEntity.getTowns();
                        // With photoStart "AB", index 2, time t and photoEnd "U", the name is
                        // "AB_*2*_t_U".
                        String name = photoStart + "_*" + photoIndex + "*_" + System.currentTimeMillis() + "_" + photoEnd;
                        ImageUtil.takeVideo(EnterpriseActivity.this, path, name);
                    }
                });
                llEnterprise.addView(enterpriseView);
                count++;
            }
        });
    }

    private void bindViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivConfirm = (ImageView) findViewById(R.id.iv_confirm);
        tvCountry = (TextView) findViewById(R.id.tv_country);
        tvTowns = (TextView) findViewById(R.id.tv_towns);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvUser = (TextView) findViewById(R.id.tv_user);
        llEnterprise = (LinearLayout) findViewById(R.id.ll_enterprise);
        tvNew = (TextView) findViewById(R.id.tv_new);
    }

    /**
     * Runs on the main thread for a posted or stored sticky entity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void mainEvent(EnterpriseEntity enterpriseEntity) {
        if (enterpriseEntity != null) {
            Log.e("vd", enterpriseEntity.toString());
            this.enterpriseEntity = enterpriseEntity;
            tvCountry.setText(enterpriseEntity.getCounty());
            tvDate.setText(enterpriseEntity.getDate());
            tvUser.setText(enterpriseEntity.getUserName());
            photoEnd = enterpriseEntity.getUserName();
            tvTowns.setText(enterpriseEntity.getTowns());
            // The two labels are literal text; only the getLngUser and getLatUser values vary.
            watermark = "经度:" + enterpriseEntity.getLngUser() + "   纬度:" + enterpriseEntity.getLatUser();
            photoStart = enterpriseEntity.getCounty() + enterpriseEntity.getTowns();
            final EnterpriseView enterpriseView = new EnterpriseView(EnterpriseActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.topMargin = ImageUtil.dp2px(EnterpriseActivity.this, 8.0F);
            enterpriseView.setLayoutParams(layoutParams);
            enterpriseView.setIndex(count);
            enterpriseView.setCheckedListener(new EnterpriseView.CheckedListener() {
                @Override
                public void takePhoto(int index) {
                    photoIndex = index;
                    ImageUtil.takePhoto(EnterpriseActivity.this);
                }

                @Override
                public void takeVideo(int index) {
                    photoIndex = index;
                    String path = "incar/涉木企业/" + EnterpriseActivity.this.enterpriseEntity.getCounty() + "/" + EnterpriseActivity.this.enterpriseEntity.getTowns();
                    String name = photoStart + "_*" + photoIndex + "*_" + System.currentTimeMillis() + "_" + photoEnd;
                    ImageUtil.takeVideo(EnterpriseActivity.this, path, name);
                }
            });
            // Only this row is prefilled with the received entity's data.
            enterpriseView.setData(enterpriseEntity);
            llEnterprise.addView(enterpriseView);
            count++;
            // Hides the add button once an entity has been shown.
            tvNew.setVisibility(View.GONE);
        }
        // Runs even for a null entity, so no later registration receives the same sticky event
        // again.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photos are not passed back through the intent; ImageUtil.saveImage stores the capture
        // under the county/towns folder with the watermark and returns its path.
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

            Date date = new Date(System.currentTimeMillis());
            // Name is prefix, formatted capture time and user-name suffix, ending in .jpg.
            String imageName = photoStart + "_" + sdf.format(date) + "_" + photoEnd + ".jpg";
            String imagePath = ImageUtil.saveImage(this, "涉木企业/" + enterpriseEntity.getCounty() + "/" + enterpriseEntity.getTowns(), watermark, imageName);
            Log.e("vd", imagePath);
            // ViewGroup.getChildAt returns null for an out-of-range index, including -1, so the
            // null check covers a result with no requesting row.
            EnterpriseView photoView = (EnterpriseView) llEnterprise.getChildAt(photoIndex);
            if (photoView != null) {
                // First argument is the photo path and second the video path; the unused one is
                // passed empty.
                photoView.notifyData(imagePath, "");
            }
        } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO && resultCode == RESULT_OK) {
            // The video's saved path comes back in the result intent's "path" extra.
            String savePath = data.getStringExtra("path");
            EnterpriseView videoView = (EnterpriseView) llEnterprise.getChildAt(photoIndex);
            if (videoView != null) {
                videoView.notifyData("", savePath);
            }
        }
    }

    private void confirm() {
        // Cleared so a repeated confirm does not append the same rows twice.
        enterpriseEntityList.clear();
        int childCount = llEnterprise.getChildCount();
        if (childCount <= 0) {
            SToast.show(this, "请添加企业信息");
            return;
        }
        for (int i = 0; i < childCount; i++) {
            EnterpriseView enterpriseView = (EnterpriseView) llEnterprise.getChildAt(i);
            // Hidden rows are skipped and produce no entry.
            if (enterpriseView.getVisibility() == View.VISIBLE) {
                try {
                    // A CloneNotSupportedException only prints a stack trace, and that row is left
                    // out.
                    EnterpriseEntity enterpriseEntity = (EnterpriseEntity) this.enterpriseEntity.clone();
                    Map<String, Object> result = enterpriseView.getResult();
                    // A null result means the row is incomplete; returning here writes nothing
                    // locally, not even rows already collected.
                    if (result == null) {
                        SToast.show(this, "请将企业信息填写完整");
                        return;
                    }
                    // Map keys match EnterpriseView.getResult; the casts require those value
                    // types.
                    enterpriseEntity.setSerialNumber((String) result.get("uuid"));
                    enterpriseEntity.setEsViolation((Boolean) result.get("violation"));
                    enterpriseEntity.setName((String) result.get("name"));
                    enterpriseEntity.setPhotoList((List) result.get("photo"));
                    enterpriseEntity.setVideoList((List) result.get("video"));
                    enterpriseEntity.setIndex((Integer) result.get("index"));
                    enterpriseEntity.setRemarks((String) result.get("remark"));
                    enterpriseEntityList.add(enterpriseEntity);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when every row is hidden or every clone failed.
        if (enterpriseEntityList.size() <= 0) {
            SToast.show(this, "请添加企业信息");
            return;
        }
        for (int i = 0; i < enterpriseEntityList.size(); i++) {
            EnterpriseEntity enterpriseEntity = enterpriseEntityList.get(i);
            // Empty lists are passed to setToDefault by field name, as is "upload" below, before
            // the local write.
            if (enterpriseEntity.getPhotoList().size() <= 0) {
                enterpriseEntity.setToDefault("photoList");
            }
            if (enterpriseEntity.getVideoList().size() <= 0) {
                enterpriseEntity.setToDefault("videoList");
            }
            enterpriseEntity.setToDefault("upload");
            // update returns the number of rows written; above zero counts as saved.
            if (enterpriseEntity.update(enterpriseEntity.getId()) > 0) {
                SToast.show(this, "已保存本地");
                finish();
            } else {
                SToast.show(this, "保存本地出错");
            }
        }
    }

    /**
     * Uploads files one after another: each successful callback starts the next index, and
     * reaching the list size calls submit. With two files: 0 OK, 1 OK, then index 2 equals the
     * size and submit runs; an empty list submits at once.
     */
    private void uploadPhoto(final int index) {
        if (index < 0) {
            return;
        }
        if (index == photoEntityList.size()) {
            submit();
        } else {
            // Each PhotoEntity supplies the key and value passed to RouteApp.upLoadFile.
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public void onComplete(String key, ResponseInfo info, JSONObject res) {
                    // Only an OK response moves to the next file. Any other completion stops the
                    // chain and closes the dialog.
                    if (info.isOK()) {
                        uploadPhoto(index + 1);
                    } else {
                        dialog.dismiss();
                        SToast.show(EnterpriseActivity.this, "图片上传失败，已保存本地");
                    }
                }

                @Override
                public void onKeyError(Exception e) {
                    // Retries once per index: the first error records the index and retries it, a
                    // second consecutive error on the same index ends the chain. An error on a
                    // different index resets the allowance.
                    if (lastFailedIndex != index) {
                        lastFailedIndex = index;
                        uploadPhoto(index);
                    } else {
                        dialog.dismiss();
                        SToast.show(EnterpriseActivity.this, "图片上传失败，已保存本地");
                    }
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void progress(String key, double percent) {
                }
            });
        }
    }

    /**
     * Posts every collected entry in one request; result handling and dialog.dismiss happen in the
     * callbacks.
     */
    private void submit() {
        final AsyncWebClient task = AsyncWebClient.getInstance();
        Map<String, String> param = new LinkedHashMap<>();
        final List<Integer> ids = new ArrayList<>();
        for (EnterpriseEntity enterpriseEntity : enterpriseEntityList) {
            // Each entry is written locally first, then its id is kept in ids and cleared so the
            // JSON sent to the server carries no id. ids stays parallel to enterpriseEntityList,
            // letting onSuccess update the same local records.
            enterpriseEntity.update(enterpriseEntity.getId());
            ids.add(enterpriseEntity.getId());
            enterpriseEntity.setId(null);
        }
        // The whole list is sent as a single "jsonStr" form field.
        param.put("jsonStr", JSON.toJSONString(enterpriseEntityList));
        Log.e("vd", JSON.toJSONString(enterpriseEntityList));
        task.post("/api/forestpad/enterprise/save", param, new VolleyCallBack() {
            @Override
            public void onSuccess(String s) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject != null) {
                    // Only a code equal to JSON_RESULT_OK marks entries uploaded; any other code
                    // shows the server's "msg".
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(EnterpriseActivity.this, "提交成功");
                        for (int i = 0; i < enterpriseEntityList.size(); i++) {
                            enterpriseEntityList.get(i).setUpload(true);
                            // Restores each record's local id from ids, since submit cleared it
                            // before sending.
                            enterpriseEntityList.get(i).update(ids.get(i));
                        }
                        finish();
                    } else {
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                } else {
                    // A body that fastjson parses to null leaves the records in their local,
                    // non-uploaded state.
                    SToast.show(RouteApp.context, "提交失败，已保存本地");
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On a network or HTTP error the local records are left as they are.
                dialog.dismiss();
                SToast.show(EnterpriseActivity.this, "提交失败，已保存本地");
            }
        });
    }

    /**
     * Returns the last two path segments: "a/b/c.jpg" gives "b/c.jpg". A path with no "/" makes
     * the split one element long and the index -1 throws.
     */
    private String getImgName(String imgPath) {
        String[] temp = imgPath.split("/");
        return temp[temp.length - 2] + "/" + temp[temp.length - 1];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
