/*
 * Shows and edits one organization-management record for a county, received as a sticky EventBus
 * event, then saves it locally and posts it to the server. Once the views are bound, the event
 * fills the form and replaces the record object. From then on the choice widgets and the two funds
 * watchers write straight into that object. Photos and videos collect in two path lists through
 * camera activities. On confirm the form is validated and the record updated locally, then each
 * local media file is uploaded in turn, and submit posts the record as JSON only after the last
 * upload, or at once when there is nothing to upload.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;
import com.lorvavo.mobile.gm.domain.PhotoEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.ChooseView;
import com.lorvavo.mobile.gm.widget.ImageAdapter;
import com.lorvavo.mobile.gm.widget.PhotoViewDialog;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;
import com.lorvavo.mobile.gm.widget.VideoAdapter;
import com.lorvavo.mobile.gm.widget.VideoDialog;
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
 * Serves as its own click listener for the back and confirm icons and as the checked listener for
 * all twelve ChooseView widgets, so both callbacks tell sources apart by view id.
 */
public class OrganizationActivity extends Activity implements View.OnClickListener, ChooseView.CheckedListener {
    private ImageView ivBack, ivConfirm;

    private RecyclerView recyclerView, rlvVideo;
    private TextView tvCountry, tvDate, tvUser, tvProportion;
    private TextView tvPhoto, tvVideo;
    private ChooseView cvEstablish, cvSigned, cvIssued, cvUnite, cvCarryOut, cvAuthenticate, cvScattergram;
    private ChooseView cvTrain, cvPerson, cvIntact, cvControl, cvBlock;
    private EditText etBudgetFunds, etActualFunds, etConferenceCount, etPublicity, etReportCount, etBlockCount;
    /**
     * Paths shown by the two adapters, which wrap these same list objects. An entry is a local
     * file from the camera or a path loaded from the saved record. Confirm treats entries starting
     * with http as already uploaded.
     */
    private List<String> photoList = new ArrayList<>();
    private List<String> videoList = new ArrayList<>();
    private VideoAdapter videoAdapter;
    private ImageAdapter imageAdapter;
    private ProgressDialog dialog;
    /**
     * The record being edited. mainEvent replaces this empty starting instance with the posted
     * object, so every later edit lands on that object.
     */
    private OrganizationManagementEntity organizationManagementEntity = new OrganizationManagementEntity();
    private OrganizationManagementEntity old = new OrganizationManagementEntity();
    /**
     * photoStart takes the county in mainEvent and photoEnd the user name in initData. Both frame
     * the names of new photo and video files, so files made before the event arrives get empty
     * parts.
     */
    private String photoStart = "", photoEnd = "", photo = "";
    /**
     * Upload queue rebuilt by each confirm. The key is the local path and the value is the remote
     * name from getImgName.
     */
    private List<PhotoEntity> photoEntityList = new ArrayList<>();
    /**
     * Index of the last upload retried after a key error. -1 means no retry has happened yet.
     */
    private int lastRetryIndex = -1;
    /**
     * Longitude and latitude text built from the event and passed to ImageUtil.saveImage with each
     * new photo.
     */
    private String watermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);
        // initView must run before register. A sticky event that was already posted is delivered
        // during register, and initData writes into the views and adapters set up here.
        initView();
        EventBus.getDefault().register(this);
    }

    private void initView() {
        bindView();
        ivBack.setOnClickListener(this);
        ivConfirm.setOnClickListener(this);
        cvEstablish.setCheckedListener(this);
        cvSigned.setCheckedListener(this);
        cvIssued.setCheckedListener(this);
        cvUnite.setCheckedListener(this);
        cvCarryOut.setCheckedListener(this);
        cvAuthenticate.setCheckedListener(this);
        cvScattergram.setCheckedListener(this);
        cvTrain.setCheckedListener(this);
        cvPerson.setCheckedListener(this);
        cvIntact.setCheckedListener(this);
        cvControl.setCheckedListener(this);
        cvBlock.setCheckedListener(this);
        // Because the adapters hold the same lists, adding or removing a path and calling
        // notifyDataSetChanged is enough to refresh the grid or the video list.
        imageAdapter = new ImageAdapter(photoList, this);
        imageAdapter.setOnCallListener(new ImageAdapter.OnCallListener() {
            @Override
            public void photo(int position) {
                PhotoViewDialog dialog = new PhotoViewDialog();
                dialog.setPath(photoList.get(position));
                dialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                // Removes by adapter position from the shared list. The full refresh re-binds the
                // shifted positions of the items after it.
                photoList.remove(position);
                imageAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(imageAdapter);
        // Photos show in a three-column grid. Videos below use a vertical list with a 4dp item
        // spacing.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtil.takePhoto(OrganizationActivity.this);
            }
        });
        videoAdapter = new VideoAdapter(videoList, this);
        videoAdapter.setOnCallListener(new VideoAdapter.OnCallListener() {
            @Override
            public void video(int position) {
                VideoDialog dialog = new VideoDialog();
                dialog.setPath(videoList.get(position));
                dialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                videoList.remove(position);
                videoAdapter.notifyDataSetChanged();
            }
        });
        rlvVideo.setAdapter(videoAdapter);
        rlvVideo.setLayoutManager(new LinearLayoutManager(this));
        rlvVideo.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Videos go into a folder per county. The name joins county, current epoch millis
                // and user name, so county A, time 1700000000000 and user B give
                // A_1700000000000_B.
                String path = "incar/组织管理/" + organizationManagementEntity.getCounty();
                String name = photoStart + "_" + System.currentTimeMillis() + "_" + photoEnd;
                ImageUtil.takeVideo(OrganizationActivity.this, path, name);
            }
        });
        etBudgetFunds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                // Partly typed text makes parseDouble throw, so the toast can appear while the
                // user is still editing. Empty text clears the budget value.
                if (TextUtils.isEmpty(str)) {
                    organizationManagementEntity.setBudgetFunds(null);
                    return;
                }
                try {
                    // The budget is stored even when the ratio check below fails. The ratio is
                    // recomputed only once actual funds exist. For example, budget 200 and actual
                    // 150 give 0.75.
                    double budgetFunds = Double.parseDouble(str);
                    organizationManagementEntity.setBudgetFunds(budgetFunds);
                    if (organizationManagementEntity.getActualFunds() != null) {
                        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
                        // A ratio outside 0 to 1 keeps the previous proportion and shows the
                        // toast. This includes the Infinity from actual 5 over budget 0 and the
                        // NaN from 0 over 0, since NaN fails both comparisons.
                        if (proportion >= 0 && proportion <= 1) {
                            // Rounds through a formatted string, so 2 over 3 is stored and shown
                            // as 0.67.
                            organizationManagementEntity.setProportion(Double.parseDouble(String.format("%.2f", proportion)));
                            tvProportion.setText(organizationManagementEntity.getProportion() + "");
                        } else {
                            SToast.show(OrganizationActivity.this, "请填写正确的数值");
                        }
                    }
                } catch (Exception e) {
                    SToast.show(OrganizationActivity.this, "请填写正确的数值");
                }

            }
        });
        // Mirrors the budget watcher with the roles swapped. It stores actual funds and recomputes
        // the ratio only when a budget is already set.
        etActualFunds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                // Clearing the field nulls actual funds, so confirm refuses to submit until a
                // parseable number is entered again.
                if (TextUtils.isEmpty(str)) {
                    organizationManagementEntity.setActualFunds(null);
                    return;
                }
                try {
                    double actualFunds = Double.parseDouble(str);
                    organizationManagementEntity.setActualFunds(actualFunds);
                    // The range rule is the same as in the budget watcher. For example, actual 250
                    // against budget 200 gives 1.25, which is rejected with the toast.
                    if (organizationManagementEntity.getBudgetFunds() != null) {
                        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
                        if (proportion >= 0 && proportion <= 1) {
                            organizationManagementEntity.setProportion(Double.parseDouble(String.format("%.2f", proportion)));
                            tvProportion.setText(organizationManagementEntity.getProportion() + "");
                        } else {
                            SToast.show(OrganizationActivity.this, "请填写正确的数值");
                        }
                    }
                } catch (Exception e) {
                    SToast.show(OrganizationActivity.this, "请填写正确的数值");
                }
            }
        });
    }

    /**
     * Receives the same object that mainEvent stored. Setting the funds text here fires the
     * watchers, which parse the text back into that object and recompute the proportion.
     */
    private void initData(OrganizationManagementEntity data) {
        tvCountry.setText(data.getCounty());
        // For yes/no fields, ChooseView index 0 means true and 1 means false. The graded fields
        // carryOut and authenticate are stored one-based, so a stored 2 selects index 1.
        cvEstablish.setIndex(data.isEsEstablish() ? 0 : 1);
        cvSigned.setIndex(data.isEsSigned() ? 0 : 1);
        cvIssued.setIndex(data.isEsIssued() ? 0 : 1);
        etConferenceCount.setText(data.getConferenceCount() + "");
        etBudgetFunds.setText(data.getBudgetFunds() + "");
        etActualFunds.setText(data.getActualFunds() + "");
        tvProportion.setText(data.getProportion() + "");
        cvUnite.setIndex(data.isEsUnite() ? 0 : 1);
        cvCarryOut.setIndex(data.getEsCarryOut() - 1);
        etReportCount.setText(data.getReportCount() + "");
        cvAuthenticate.setIndex(data.getAuthenticate() - 1);
        cvScattergram.setIndex(data.isScattergram() ? 0 : 1);
        cvTrain.setIndex(data.isEsTrain() ? 0 : 1);
        etPublicity.setText(data.getPublicity() + "");
        cvPerson.setIndex(data.isEsPerson() ? 0 : 1);
        cvIntact.setIndex(data.isEsIntact() ? 0 : 1);
        cvControl.setIndex(data.isEsControl() ? 0 : 1);
        cvBlock.setIndex(data.isEsBlock() ? 0 : 1);
        etBlockCount.setText(data.getBlockCount() + "");
        tvDate.setText(data.getDate());
        tvUser.setText(data.getUserName());
        // Saved media are appended to the lists the adapters already wrap. Entries already in the
        // lists are kept, so a second event would add its paths after them.
        if (data.getPhotoList() != null && data.getPhotoList().size() > 0) {
            photoList.addAll(data.getPhotoList());
        }
        if (data.getVideoList() != null && data.getVideoList().size() > 0) {
            videoList.addAll(data.getVideoList());
        }
        // photoEnd is set here, while photoStart is set in mainEvent just before this call.
        photoEnd = data.getUserName();
    }

    /**
     * Must run first in initView, because every listener and adapter set up there uses these
     * fields.
     */
    private void bindView() {
        tvPhoto = findViewById(R.id.tv_photo);
        recyclerView = findViewById(R.id.rlv_photo);
        ivBack = findViewById(R.id.iv_back);
        ivConfirm = findViewById(R.id.iv_confirm);
        tvCountry = findViewById(R.id.tv_country);
        cvEstablish = findViewById(R.id.cv_establish);
        cvSigned = findViewById(R.id.cv_signed);
        cvIssued = findViewById(R.id.cv_issued);
        etConferenceCount = findViewById(R.id.et_conference_count);
        cvUnite = findViewById(R.id.cv_unite);
        cvCarryOut = findViewById(R.id.cv_carry_out);
        etReportCount = findViewById(R.id.et_report_count);
        cvAuthenticate = findViewById(R.id.cv_authenticate);
        cvScattergram = findViewById(R.id.cv_scattergram);
        cvTrain = findViewById(R.id.cv_train);
        etPublicity = findViewById(R.id.et_publicity);
        cvPerson = findViewById(R.id.cv_person);
        cvIntact = findViewById(R.id.cv_intact);
        cvControl = findViewById(R.id.cv_control);
        cvBlock = findViewById(R.id.cv_block);
        etBlockCount = findViewById(R.id.et_block_count);
        tvDate = findViewById(R.id.tv_date);
        tvUser = findViewById(R.id.tv_user);
        etBudgetFunds = findViewById(R.id.et_budget_funds);
        etActualFunds = findViewById(R.id.et_actual_funds);
        tvProportion = findViewById(R.id.tv_proportion);
        tvVideo = findViewById(R.id.tv_video);
        rlvVideo = findViewById(R.id.rlv_video);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is not read for a photo. ImageUtil.saveImage stores the image under
        // 组织管理 plus the county, with the watermark and a name of county, formatted time and user
        // plus .jpg. The path it returns is then listed.
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            String name = photoStart + "_" + str + "_" + photoEnd + ".jpg";
            String photo = ImageUtil.saveImage(this, "组织管理/" + organizationManagementEntity.getCounty(),
                    watermark, name);
            Log.e("vd", photo);
            photoList.add(photo);
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO && resultCode == RESULT_OK) {//录制视频
            // The video activity hands back the saved file path in the path extra.
            String photo = data.getStringExtra("path");
            videoList.add(photo);
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Being sticky, the latest posted record is delivered on register, even if it was posted
     * before this activity existed. The delivery runs on the main thread, so the views can be
     * touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void mainEvent(OrganizationManagementEntity data) {
        organizationManagementEntity = data;
        Log.e("vd", data.toString());
        watermark = "经度:" + data.getUserLng() + "   纬度:" + data.getUserLat();
        photoStart = data.getCounty();
        initData(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_confirm:
                confirm();
                break;
        }
    }

    /**
     * Writes each choice into the record as it changes. Yes/no widgets map position 0 to true. The
     * two graded widgets store position + 1, which matches how initData reads them back.
     */
    @Override
    public void checked(View view, int position) {
        switch (view.getId()) {
            case R.id.cv_establish:
                organizationManagementEntity.setEsEstablish(position == 0 ? true : false);
                break;
            case R.id.cv_signed:
                organizationManagementEntity.setEsSigned(position == 0 ? true : false);
                break;
            case R.id.cv_issued:
                organizationManagementEntity.setEsIssued(position == 0 ? true : false);
                break;
            case R.id.cv_unite:
                organizationManagementEntity.setEsUnite(position == 0 ? true : false);
                break;
            case R.id.cv_carry_out:
                organizationManagementEntity.setEsCarryOut(position + 1);
                break;
            case R.id.cv_authenticate:
                organizationManagementEntity.setAuthenticate(position + 1);
                break;
            case R.id.cv_scattergram:
                organizationManagementEntity.setScattergram(position == 0 ? true : false);
                break;
            case R.id.cv_train:
                organizationManagementEntity.setEsTrain(position == 0 ? true : false);
                break;
            case R.id.cv_person:
                organizationManagementEntity.setEsPerson(position == 0 ? true : false);
                break;
            case R.id.cv_intact:
                organizationManagementEntity.setEsIntact(position == 0 ? true : false);
                break;
            case R.id.cv_control:
                organizationManagementEntity.setEsControl(position == 0 ? true : false);
                break;
            case R.id.cv_block:
                organizationManagementEntity.setEsBlock(position == 0 ? true : false);
                break;
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: the four count
     * fields, then both funds present, then the funds ratio, then all twelve choices. Only after
     * that are media, the local save and the network steps touched.
     */
    private void confirm() {
        try {
            String conferenceCount = etConferenceCount.getText().toString().trim();
            if (TextUtils.isEmpty(conferenceCount)) {
                SToast.show(this, "请将信息填写完整");
                return;
            }
            // Text that is not an integer throws into the catch below. Counts parsed before the
            // failing field stay set on the record.
            organizationManagementEntity.setConferenceCount(Integer.parseInt(conferenceCount));
            String reportCount = etReportCount.getText().toString().trim();
            if (TextUtils.isEmpty(reportCount)) {
                SToast.show(this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setReportCount(Integer.parseInt(reportCount));
            String publicity = etPublicity.getText().toString().trim();
            if (TextUtils.isEmpty(publicity)) {
                SToast.show(this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setPublicity(Integer.parseInt(publicity));
            String blockCount = etBlockCount.getText().toString().trim();
            if (TextUtils.isEmpty(blockCount)) {
                SToast.show(this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setBlockCount(Integer.parseInt(blockCount));
        } catch (Exception e) {
            SToast.show(this, "请填写正确的数值");
            return;
        }

        // The funds are set only by the text watchers on a successful parse, so null here means
        // that field is empty or never held a parseable number.
        if (organizationManagementEntity.getBudgetFunds() == null || organizationManagementEntity.getActualFunds() == null) {
            SToast.show(this, "请将信息填写完整");
            return;
        }
        // The watchers may have accepted one value before the other was entered, so the ratio is
        // checked again here. A zero budget gives Infinity or NaN and is rejected.
        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
        if (!(proportion >= 0 && proportion <= 1)) {
            SToast.show(this, "请填写正确的数值");
            return;
        }

        // Every ChooseView must report checked. The empty if-branch leaves the refusal to the
        // else.
        if (cvEstablish.isChecked() && cvSigned.isChecked() && cvIssued.isChecked() && cvUnite.isChecked()
                && cvCarryOut.isChecked() && cvAuthenticate.isChecked() && cvScattergram.isChecked()
                && cvTrain.isChecked() && cvPerson.isChecked() && cvIntact.isChecked() && cvControl.isChecked()
                && cvBlock.isChecked()) {
        } else {
            SToast.show(this, "请将信息选择完整");
            return;
        }

        // Cleared first, so a second confirm after a failed upload does not queue the same files
        // twice.
        photoEntityList.clear();
        if (photoList != null && photoList.size() > 0) {
            // Rebuilds the photos field as a comma-joined list. Remote entries are kept as they
            // are. Each local file is queued and replaced by the URL it will have, qiniu_url plus
            // getImgName.
            organizationManagementEntity.setPhotos("");
            for (String path : photoList) {
                if (path.startsWith("http")) {
                    organizationManagementEntity.setPhotos(organizationManagementEntity.getPhotos() + path + ",");
                } else {
                    PhotoEntity photoEntity = new PhotoEntity();
                    photoEntity.setKey(path);
                    photoEntity.setValue(getImgName(path));
                    photoEntityList.add(photoEntity);
                    String url = getResources().getString(R.string.qiniu_url) + getImgName(path);
                    organizationManagementEntity.setPhotos(organizationManagementEntity.getPhotos() + url + ",");
                }
            }
            // The list is non-empty here, so the string ends with a comma, which this drops.
            organizationManagementEntity.setPhotos(organizationManagementEntity.getPhotos().
                    substring(0, organizationManagementEntity.getPhotos().length() - 1));
        }
        // Videos follow the same scheme as photos and go into the same upload queue.
        if (videoList != null && videoList.size() > 0) {
            organizationManagementEntity.setVideo("");
            for (String path : videoList) {
                if (path.startsWith("http")) {
                    organizationManagementEntity.setVideo(organizationManagementEntity.getVideo() + path + ",");
                } else {
                    PhotoEntity photoEntity = new PhotoEntity();
                    photoEntity.setKey(path);
                    photoEntity.setValue(getImgName(path));
                    photoEntityList.add(photoEntity);
                    String url = getResources().getString(R.string.qiniu_url) + getImgName(path);
                    organizationManagementEntity.setVideo(organizationManagementEntity.getVideo() + url + ",");
                }
            }
            organizationManagementEntity.setVideo(organizationManagementEntity.getVideo().
                    substring(0, organizationManagementEntity.getVideo().length() - 1));
        }
        // The dialog stays up until submit's callbacks finish or an upload fails.
        dialog = new ProgressDialog(this);
        dialog.setMessage("       正在提交...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Non-empty lists are stored on the record. Empty ones are reset by field name, so photos
        // removed in the form are not kept.
        if (photoList.size() > 0) {
            organizationManagementEntity.setPhotoList(photoList);
        } else {
            organizationManagementEntity.setToDefault("photoList");
        }
        if (videoList.size() > 0) {
            organizationManagementEntity.setVideoList(videoList);
        } else {
            organizationManagementEntity.setToDefault("videoList");
        }
        // Resets upload and saves the record locally before any network call. The data then
        // survives a failed upload or submit, as the failure toasts state, and only a successful
        // submit sets upload to true.
        organizationManagementEntity.setToDefault("upload");
        organizationManagementEntity.update(organizationManagementEntity.getId());
        if (photoEntityList.size() > 0)
            uploadPhoto(0);
        else
            submit();
    }

    /**
     * Works through the queue one file at a time. Each successful completion calls this with index
     * + 1, and reaching the queue size saves the record again and then submits it.
     */
    private void uploadPhoto(int index) {
        if (index < 0) {
            return;
        }
        if (index == photoEntityList.size()) {
            organizationManagementEntity.update(organizationManagementEntity.getId());
            submit();
        } else {
            // Uploads the local file at key under the remote name held in value, which is the name
            // confirm already put into the photos or video URLs.
            RouteApp.upLoadFile(photoEntityList.get(index).getKey(), photoEntityList.get(index).getValue(), "", new FileUploaderListener() {
                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onComplete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                    // A completed upload whose response is not OK starts no next upload and does
                    // not call submit; the progress dialog is closed and the failure is shown.
                    if (responseInfo.isOK()) {
                        uploadPhoto(index + 1);
                    } else {
                        dialog.dismiss();
                        SToast.show(OrganizationActivity.this, "文件上传失败，已保存本地");
                    }
                }

                @Override
                public void onKeyError(Exception e) {
                    // retry the same file once before giving up
                    if (lastRetryIndex != index) {
                        lastRetryIndex = index;
                        uploadPhoto(index);
                    } else {
                        dialog.dismiss();
                        SToast.show(OrganizationActivity.this, "文件上传失败，已保存本地");
                    }
                }

                @Override
                public void progress(String key, double percent) {

                }
            });
        }
    }

    /**
     * The id is cleared while serialising so the JSON sent to the server carries no local id, and
     * put back at once, so a retry after a failed submit updates the same row. The record is saved
     * with upload set to true only when the server answers with the OK code.
     */
    private void submit() {
        // The id is read before serialising so it can be restored and used for the local update
        // after the response.
        AsyncWebClient client = AsyncWebClient.getInstance();
        Integer id = organizationManagementEntity.getId();
        Map<String, String> params = new LinkedHashMap<>();
        organizationManagementEntity.setId(null);
        params.put("jsonStr", JSON.toJSONString(organizationManagementEntity));
        organizationManagementEntity.setId(id);
        Log.e("vd", params.get("jsonStr"));
        client.post("/api/forestpad/orgmanage/save", params, new VolleyCallBack() {
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject != null) {
                    // Only the OK code marks the record uploaded, saves it and closes the screen.
                    // Any other code shows the server's msg and leaves upload at its default.
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        SToast.show(OrganizationActivity.this, "提交成功");
                        organizationManagementEntity.setId(id);
                        organizationManagementEntity.setUpload(true);
                        organizationManagementEntity.update(id);
                        finish();
                    } else {
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                } else {
                    // A reply that parses to no JSON object keeps the screen open, and the record
                    // stays as it was saved locally.
                    SToast.show(RouteApp.context, "提交失败，已保存本地");
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network error only closes the dialog. The local copy from confirm is kept, and
                // the user can confirm again.
                dialog.dismiss();
                SToast.show(OrganizationActivity.this, "提交失败，已保存本地");
            }
        });
    }

    /**
     * Keeps the last two path segments, so /storage/x/County/b.jpg becomes County/b.jpg. The path
     * needs at least one slash.
     */
    private String getImgName(String path) {
        String[] split = path.split("/");
        return split[split.length - 2] + "/" + split[split.length - 1];
    }
}
