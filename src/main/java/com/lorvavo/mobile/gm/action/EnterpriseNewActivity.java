/*
 * Collects one or more enterprise inspection entries at the user's current location and saves them
 * locally. A sticky GdInfo location event fills a shared template EnterpriseEntity with district,
 * township, date and login-user fields, and sets the watermark and file-name parts. Each tap on
 * the add button appends an EnterpriseView. That view's photo or video request stores its index in
 * photoIndex, so onActivityResult can send the captured file back to the right view. confirm
 * clones the template once per visible view, fills each clone from the view's result map and saves
 * the list asynchronously with LitePal, closing the screen on success.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;
import com.lorvavo.mobile.gm.domain.GdInfo;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.EnterpriseView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;
import org.litepal.crud.callback.SaveCallback;

public class EnterpriseNewActivity extends Activity {

    private ImageView ivBack;
    private ImageView ivConfirm;
    private TextView tvCountry;
    private TextView tvTowns;
    private TextView tvDate;
    private TextView tvUser;
    private LinearLayout llEnterprise;
    private TextView tvNew;

    /**
     * Template shared by all entries: mainEvent fills its location, date and user fields, and
     * confirm clones it once per entry, so anything set here appears in every saved record.
     */
    private EnterpriseEntity enterpriseEntity = new EnterpriseEntity();

    private String watermark = "";  //水印
    private String photoStart = "";  //照片名开头
    private String photoEnd = "";  //照片名结尾
    private int count = 0;  //当前存在的检查点总数（哪怕删除过也不会叠加该数）
    /**
     * onActivityResult uses this as a child position in llEnterprise, which matches the view only
     * while each view's index equals its position.
     */
    private int photoIndex = -1;  //拍照或者视频的检查点位置

    private ProgressDialog dialog;
    List<EnterpriseEntity> enterpriseEntityList = new ArrayList<>();
    List<PhotoEntity> photoEntityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise);

        initView();

        // Registered after initView because the sticky GdInfo is delivered during registration and
        // mainEvent writes to the text views bound there.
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
                EnterpriseView enterpriseView = new EnterpriseView(EnterpriseNewActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = ImageUtil.dp2px(EnterpriseNewActivity.this, 8.0F);
                enterpriseView.setLayoutParams(params);

                // The index is count before the increment below, e.g. the third added view gets 2,
                // which is also its position in llEnterprise since views are only appended here.
                enterpriseView.setIndex(count);
                enterpriseView.setCheckedListener(new EnterpriseView.CheckedListener() {
                    @Override
                    public void takePhoto(int index) {
                        photoIndex = index;
                        ImageUtil.takePhoto(EnterpriseNewActivity.this);
                    }

                    @Override
                    public void takeVideo(int index) {
                        photoIndex = index;

                        // The folder is built from the template's county and township, so it
                        // depends on mainEvent having filled them.
                        String localPath = "samplecorp/涉木企业/" + enterpriseEntity.getCounty() + "/" + enterpriseEntity.getTowns();
                        // Example: with photoStart "AB", index 2 and photoEnd "Li" the name is
                        // AB_*2*_<millis>_Li, embedding the entry position between the asterisks.
                        String localName = photoStart + "_*" + photoIndex + "*_" + System.currentTimeMillis() + "_" + photoEnd;
                        ImageUtil.takeVideo(EnterpriseNewActivity.this, localPath, localName);
                    }
                });

                llEnterprise.addView(enterpriseView);

                count++;
            }
        });
    }

    private void bindViews() {
        ivBack = findViewById(R.id.iv_back);
        ivConfirm = findViewById(R.id.iv_confirm);
        tvCountry = findViewById(R.id.tv_country);
        tvTowns = findViewById(R.id.tv_towns);
        tvDate = findViewById(R.id.tv_date);
        tvUser = findViewById(R.id.tv_user);
        llEnterprise = findViewById(R.id.ll_enterprise);
        tvNew = findViewById(R.id.tv_new);
    }

    /**
     * Sticky so a GdInfo posted before this activity registered is still delivered; main thread
     * because it updates text views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void mainEvent(GdInfo info) {
        if (info != null) {
            Log.e("vd", info.toString());

            // Coordinates are stored unconditionally, so getPoint() must be non-null.
            enterpriseEntity.setLatUser(info.getPoint().lat);
            enterpriseEntity.setLngUser(info.getPoint().lng);

            // Without an adCode only a placeholder is shown and the template's county and code
            // stay unset; the district name is stored only together with its code.
            if (TextUtils.isEmpty(info.getAdCode())) {
                tvCountry.setText("暂无区县信息，待有网时获取");
            } else {
                tvCountry.setText(info.getDistrict());
                enterpriseEntity.setCountryCode(info.getAdCode());
                enterpriseEntity.setCounty(info.getDistrict());
            }

            if (TextUtils.isEmpty(info.getTownship())) {
                tvTowns.setText("暂无乡镇信息，待有网时获取");
            } else {
                tvTowns.setText(info.getTownship());
                enterpriseEntity.setTowns(info.getTownship());
                enterpriseEntity.setTownCode(info.getTownCode());
            }

            // The same formatted day string is both shown and stored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            Date date = new Date(System.currentTimeMillis());
            tvDate.setText(simpleDateFormat.format(date));
            enterpriseEntity.setDate(simpleDateFormat.format(date));

            LoginUser loginUser = AppContext.getLoginUser();

            if (loginUser != null) {
                enterpriseEntity.setUserId(loginUser.getId());
                enterpriseEntity.setUnitCode(loginUser.getUnitCode());
                enterpriseEntity.setUserName(loginUser.getRealName());
                enterpriseEntity.setDeptId(loginUser.getDeptId());
                tvUser.setText(loginUser.getRealName());
                // The user's real name becomes the suffix of every photo and video file name.
                photoEnd = loginUser.getRealName();
            }

            watermark = "经度:" + info.getPoint().lng + "   纬度:" + info.getPoint().lat;
            // Built from info directly rather than from the template fields set above.
            photoStart = info.getDistrict() + info.getTownship();

            // Clears every sticky event on the bus, not only GdInfo, so a later instance waits for
            // a fresh post.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photo case: data is not read; the watermark and a timestamped name go to
        // ImageUtil.saveImage, which returns the saved path.
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            // Name is prefix, formatted time and user name, e.g. AB_<time>_Li.jpg.
            String fileName = photoStart + "_" + simpleDateFormat.format(date) + "_" + photoEnd + ".jpg";
            String path = ImageUtil.saveImage(this, "涉木企业/" + enterpriseEntity.getCounty() + "/" + enterpriseEntity.getTowns(), watermark, fileName);
            Log.e("vd", path);

            // photoIndex is used as a child position; if no child is there the result is dropped.
            EnterpriseView enterpriseView = (EnterpriseView) llEnterprise.getChildAt(photoIndex);
            if (enterpriseView != null) {
                // Photo path goes in the first argument with an empty second one, the reverse of
                // the video branch below.
                enterpriseView.notifyData(path, "");
            }

        } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO && resultCode == RESULT_OK) {
            // The video path comes back as the "path" extra of the result Intent.
            String path = data.getStringExtra("path");
            EnterpriseView enterpriseView = (EnterpriseView) llEnterprise.getChildAt(photoIndex);
            if (enterpriseView != null) {
                enterpriseView.notifyData("", path);
            }
        }
    }

    private void confirm() {
        enterpriseEntityList.clear();
        // This local count is the current child total and shadows the field of the same name.
        int count = llEnterprise.getChildCount();

        if (count <= 0) {
            SToast.show(EnterpriseNewActivity.this, "请添加企业信息");
        } else {
            for (int i = 0; i < count; i++) {
                EnterpriseView enterpriseView = (EnterpriseView) llEnterprise.getChildAt(i);
                // Only visible children become records; hidden ones are skipped.
                if (enterpriseView.getVisibility() == View.VISIBLE) {
                    try {
                        // Each record starts as a clone of the template, so the shared location
                        // and user fields carry over before the view's own values are set.
                        EnterpriseEntity enterpriseEntityNew = (EnterpriseEntity) enterpriseEntity.clone();
                        Map<String, Object> map = enterpriseView.getResult();
                        // A null result from any visible view stops the whole save; the list is
                        // cleared again at the next confirm.
                        if (map == null) {
                            SToast.show(EnterpriseNewActivity.this, "请将企业信息填写完整");
                            return;
                        }
                        // Values are cast directly, so uuid, name and remark must be String,
                        // violation Boolean, index Integer, and photo and video List.
                        enterpriseEntityNew.setSerialNumber((String) map.get("uuid"));
                        enterpriseEntityNew.setEsViolation((Boolean) map.get("violation"));
                        enterpriseEntityNew.setName((String) map.get("name"));
                        enterpriseEntityNew.setPhotoList((List) map.get("photo"));
                        enterpriseEntityNew.setVideoList((List) map.get("video"));
                        enterpriseEntityNew.setIndex((Integer) map.get("index"));
                        enterpriseEntityNew.setRemarks((String) map.get("remark"));
                        enterpriseEntityList.add(enterpriseEntityNew);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached when every child was hidden.
            if (enterpriseEntityList.size() <= 0) {
                SToast.show(EnterpriseNewActivity.this, "请添加企业信息");
                return;
            }

            // The screen closes only on success, so after a failed save the form stays open for a
            // retry.
            LitePal.saveAllAsync(enterpriseEntityList).listen(new SaveCallback() {
                @Override
                public void onFinish(boolean success) {
                    if (success) {
                        SToast.show(EnterpriseNewActivity.this, "已成功保存到本地");
                        finish();
                    } else {
                        SToast.show(EnterpriseNewActivity.this, "保存到本地失败，请重试");
                    }
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
