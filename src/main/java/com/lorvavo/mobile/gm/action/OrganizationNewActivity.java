/*
 * Edits one organization-management record for the district the device is in, keyed by that
 * district's gdCode, and stores it locally through LitePal. A sticky location event from EventBus
 * supplies coordinates and the district, then a POST fetches any existing record for that gdCode.
 * A returned record fills the form through initData; an empty result, an error code, an
 * unparseable reply or a network error instead starts a blank record stamped with today's date and
 * the logged-in user. As the user edits, the choice views, text watchers and capture results all
 * write into the one shared entity field. confirm validates the form and replaces the stored
 * record with the same gdCode, unless that record is uploaded and belongs to another user.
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

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.ConvertUtils;
import com.google.gson.Gson;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.GdInfo;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.util.ImageUtil;
import com.lorvavo.mobile.gm.widget.ChooseView;
import com.lorvavo.mobile.gm.widget.ImageAdapter;
import com.lorvavo.mobile.gm.widget.PhotoViewDialog;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;
import com.lorvavo.mobile.gm.widget.VideoAdapter;
import com.lorvavo.mobile.gm.widget.VideoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class OrganizationNewActivity extends Activity implements View.OnClickListener, ChooseView.CheckedListener {

    private TextView tvPhoto;
    private RecyclerView recyclerView;
    /**
     * Paths of the photos shown in the grid, from a loaded record or from the camera. Every change
     * to this list is followed by notifyDataSetChanged on imageAdapter, and confirm attaches the
     * list to the entity.
     */
    private List<String> photoList = new ArrayList<>();
    private ImageAdapter imageAdapter;

    private ImageView ivBack;
    private ImageView ivConfirm;
    private TextView tvCountry;
    private ChooseView cvEstablish;
    private ChooseView cvSigned;
    private ChooseView cvIssued;
    private EditText etConferenceCount;
    private ChooseView cvUnite;
    private ChooseView cvCarryOut;
    private EditText etReportCount;
    private ChooseView cvAuthenticate;
    private ChooseView cvScattergram;
    private ChooseView cvTrain;
    private EditText etPublicity;
    private ChooseView cvPerson;
    private ChooseView cvIntact;
    private ChooseView cvControl;
    private ChooseView cvBlock;
    private EditText etBlockCount;
    private TextView tvDate;
    private TextView tvUser;
    private EditText etBudgetFunds;
    private EditText etActualFunds;
    private TextView tvProportion;

    /**
     * The record being edited. It starts empty and is replaced by the server record in onSuccess.
     * The text watchers, checked() and confirm write into whichever instance is current at that
     * moment.
     */
    private OrganizationManagementEntity organizationManagementEntity = new OrganizationManagementEntity();
    /**
     * Coordinate text built in mainEvent and passed to saveImage for each photo. It stays null
     * until an event carrying a point arrives.
     */
    private String watermark;
    private ProgressDialog dialog;
    /**
     * photoStart holds the district name and photoEnd the user's real name. They are the first and
     * last parts of every capture filename, and both stay empty until mainEvent or a user lookup
     * sets them.
     */
    private String photoStart = "";
    private String photoEnd = "";
    private String photo = "";
    private TextView tvVideo;
    private RecyclerView rlvVideo;
    /**
     * Paths of recorded videos, handled like photoList but through videoAdapter.
     */
    private List<String> videoList=new ArrayList<>();
    private VideoAdapter videoAdapter;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);
        initView();
        // Registration comes after initView because EventBus delivers a sticky GdInfo as soon as
        // the subscriber registers, and mainEvent writes into views that bindView assigns.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        // bindView must run first, because every listener below is attached to a field that it
        // fills.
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


        imageAdapter = new ImageAdapter(photoList, this);
        // Tapping a thumbnail previews the path at that position, and delete removes it by
        // position and redraws the grid.
        imageAdapter.setOnCallListener(new ImageAdapter.OnCallListener() {
            @Override
            public void photo(int position) {
                PhotoViewDialog viewDialog = new PhotoViewDialog();
                viewDialog.setPath(photoList.get(position));
                viewDialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                photoList.remove(position);
                imageAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(imageAdapter);
        // Photos are laid out in a grid three columns wide.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo result comes back through onActivityResult, which saves the image and
                // appends its path.
                ImageUtil.takePhoto(OrganizationNewActivity.this);
            }
        });

        videoAdapter = new VideoAdapter(videoList, this);
        videoAdapter.setOnCallListener(new VideoAdapter.OnCallListener() {
            @Override
            public void video(int position) {
                VideoDialog viewDialog = new VideoDialog();
                viewDialog.setPath(videoList.get(position));
                viewDialog.show(getFragmentManager(), "");
            }

            @Override
            public void delete(int position) {
                videoList.remove(position);
                videoAdapter.notifyDataSetChanged();
            }
        });
        rlvVideo.setAdapter(videoAdapter);
        // Videos form a single vertical list, and its decoration gets 4dp converted to pixels as
        // its first argument.
        rlvVideo.setLayoutManager(new LinearLayoutManager(this));
        rlvVideo.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4),0,0,0));


        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The county is read at the moment of the tap, so it reflects the latest
                // mainEvent. Before any district arrives, string concatenation puts the text null
                // at the end of the path.
                String path="incar/组织管理/"+ organizationManagementEntity.getCounty() ;
                // For district D and user U the name is "D_<current millis>_U". The millisecond
                // timestamp keeps repeated recordings apart.
                String name=photoStart+"_"+System.currentTimeMillis()+"_"+ photoEnd;
                ImageUtil.takeVideo(OrganizationNewActivity.this,path,name);
            }
        });

        etBudgetFunds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field sets the budget to null, and confirm's null check then blocks
                // saving.
                String bf = editable.toString().trim();
                if (TextUtils.isEmpty(bf)) {
                    organizationManagementEntity.setBudgetFunds(null);
                    return;
                }
                try {
                    // The budget is stored only after parsing succeeds. Input such as "12a" makes
                    // parseDouble throw, the catch shows a toast, and the previous budget stays.
                    double bbf = Double.parseDouble(bf);
                    organizationManagementEntity.setBudgetFunds(bbf);
                    // The proportion is recomputed only when both funds are present. A budget of
                    // 200 and actual funds of 50 give 0.25. Actual funds of 250 give 1.25, which
                    // shows the wrong-value toast and keeps the old proportion. A budget of 0
                    // gives Infinity or NaN, and both fail the range test.
                    if (organizationManagementEntity.getActualFunds() != null) {
                        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
                        if (proportion >= 0 && proportion <= 1) {
                            // Formatting with %.2f and parsing back rounds to two decimal places,
                            // so 1/3 becomes 0.33.
                            organizationManagementEntity.setProportion(Double.parseDouble(String.format("%.2f", proportion)));
                            tvProportion.setText("" + organizationManagementEntity.getProportion());
                        } else {
                            SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
                        }
                    }

                } catch (Exception e) {
                    SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
                }
            }
        });
        // Does the same as the budget watcher with the two roles swapped. Here the actual funds
        // are parsed and stored, then divided by the budget if the budget is set.
        etActualFunds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String af = editable.toString().trim();
                if (TextUtils.isEmpty(af)) {
                    organizationManagementEntity.setActualFunds(null);
                    return;
                }
                try {
                    double aaf = Double.parseDouble(af);
                    organizationManagementEntity.setActualFunds(aaf);
                    if (organizationManagementEntity.getBudgetFunds() != null) {
                        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
                        if (proportion >= 0 && proportion <= 1) {
                            organizationManagementEntity.setProportion(Double.parseDouble(String.format("%.2f", proportion)));
                            tvProportion.setText("" + organizationManagementEntity.getProportion());
                        } else {
                            SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
                        }
                    }
                } catch (Exception e) {
                    SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
                }
            }
        });
    }

    /**
     * Copies a loaded record into the views and appends its media. It then restamps the record
     * with today's date and the current user. At its only call site the parameter is the same
     * object as the field, so writes through this. change the record just passed in.
     */
    private void initData(OrganizationManagementEntity organizationManagementEntity) {
        tvCountry.setText(organizationManagementEntity.getCounty());
        // Each yes/no choice maps true to index 0 and false to index 1, which is the inverse of
        // checked(), where position 0 means true.
        cvEstablish.setIndex(organizationManagementEntity.isEsEstablish() ? 0 : 1);
        cvSigned.setIndex(organizationManagementEntity.isEsSigned() ? 0 : 1);
        cvIssued.setIndex(organizationManagementEntity.isEsIssued() ? 0 : 1);
        etConferenceCount.setText("" + organizationManagementEntity.getConferenceCount());
        // Calling setText on the fund inputs fires the watchers registered in initView, which
        // reparse the text and recompute the proportion.
        etBudgetFunds.setText("" + organizationManagementEntity.getBudgetFunds());
        etActualFunds.setText("" + organizationManagementEntity.getActualFunds());
        tvProportion.setText("" + organizationManagementEntity.getProportion());
        cvUnite.setIndex(organizationManagementEntity.isEsUnite() ? 0 : 1);
        // Carry-out and authenticate are stored as 1-based codes and turned into 0-based indexes
        // here; a code of 3 selects index 2.
        cvCarryOut.setIndex(organizationManagementEntity.getEsCarryOut() - 1);
        etReportCount.setText("" + organizationManagementEntity.getReportCount());
        cvAuthenticate.setIndex(organizationManagementEntity.getAuthenticate() - 1);
        cvScattergram.setIndex(organizationManagementEntity.isScattergram() ? 0 : 1);
        cvTrain.setIndex(organizationManagementEntity.isEsTrain() ? 0 : 1);
        etPublicity.setText("" + organizationManagementEntity.getPublicity());
        cvPerson.setIndex(organizationManagementEntity.isEsPerson() ? 0 : 1);
        cvIntact.setIndex(organizationManagementEntity.isEsIntact() ? 0 : 1);
        cvControl.setIndex(organizationManagementEntity.isEsControl() ? 0 : 1);
        cvBlock.setIndex(organizationManagementEntity.isEsBlock() ? 0 : 1);
        etBlockCount.setText("" + organizationManagementEntity.getBlockCount());
        tvDate.setText(organizationManagementEntity.getDate());
        tvUser.setText(organizationManagementEntity.getUserName());

        if (!TextUtils.isEmpty(organizationManagementEntity.getPhotos())) {
            // Photos are stored as one comma-separated string. Empty pieces are skipped, so
            // "a.jpg,,b.jpg" adds two entries to whatever the list already holds.
            String[] sps = organizationManagementEntity.getPhotos().split(",");
            if (sps.length > 0) {
                for (String p : sps) {
                    if (!TextUtils.isEmpty(p)) {
                        photoList.add(p);
                    }
                }
                imageAdapter.notifyDataSetChanged();
            }
        }

        if (!TextUtils.isEmpty(organizationManagementEntity.getVideo())) {
            String[] sps = organizationManagementEntity.getVideo().split(",");
            if (sps.length > 0) {
                for (String p : sps) {
                    if (!TextUtils.isEmpty(p)) {
                        videoList.add(p);
                    }
                }
                videoAdapter.notifyDataSetChanged();
            }
        }


        SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日");
        Date date1=new Date(System.currentTimeMillis());

        // The entity's date is set to today, while tvDate keeps showing the stored date set above.
        this.organizationManagementEntity.setDate(date.format(date1));

        LoginUser loginUser = AppContext.getLoginUser();
        if (loginUser != null) {
            // The save button is shown only when the loaded record's owner id equals the logged-in
            // user's id. With no logged-in user its visibility is left unchanged.
            if (organizationManagementEntity.getUserId() == loginUser.getId()) {
                ivConfirm.setVisibility(View.VISIBLE);
            } else {
                ivConfirm.setVisibility(View.GONE);
            }
            // The owner fields are then overwritten with the current user, so a saved copy carries
            // that user's identity.
            this.organizationManagementEntity.setUserId(loginUser.getId());
            this.organizationManagementEntity.setUnitCode(loginUser.getUnitCode());
            this.organizationManagementEntity.setUserName(loginUser.getRealName());
            this.organizationManagementEntity.setDeptId(loginUser.getDeptId());
            photoEnd = loginUser.getRealName();
        }

    }

    /**
     * Looks up every view used by this screen. It must run before any field below is touched.
     */
    private void bindView() {
        tvPhoto = (TextView) findViewById(R.id.tv_photo);
        recyclerView = (RecyclerView) findViewById(R.id.rlv_photo);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivConfirm = (ImageView) findViewById(R.id.iv_confirm);
        tvCountry = (TextView) findViewById(R.id.tv_country);
        cvEstablish = (ChooseView) findViewById(R.id.cv_establish);
        cvSigned = (ChooseView) findViewById(R.id.cv_signed);
        cvIssued = (ChooseView) findViewById(R.id.cv_issued);
        etConferenceCount = (EditText) findViewById(R.id.et_conference_count);
        cvUnite = (ChooseView) findViewById(R.id.cv_unite);
        cvCarryOut = (ChooseView) findViewById(R.id.cv_carry_out);
        etReportCount = (EditText) findViewById(R.id.et_report_count);
        cvAuthenticate = (ChooseView) findViewById(R.id.cv_authenticate);
        cvScattergram = (ChooseView) findViewById(R.id.cv_scattergram);
        cvTrain = (ChooseView) findViewById(R.id.cv_train);
        etPublicity = (EditText) findViewById(R.id.et_publicity);
        cvPerson = (ChooseView) findViewById(R.id.cv_person);
        cvIntact = (ChooseView) findViewById(R.id.cv_intact);
        cvControl = (ChooseView) findViewById(R.id.cv_control);
        cvBlock = (ChooseView) findViewById(R.id.cv_block);
        etBlockCount = (EditText) findViewById(R.id.et_block_count);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvUser = (TextView) findViewById(R.id.tv_user);
        etBudgetFunds = (EditText) findViewById(R.id.et_budget_funds);
        etActualFunds = (EditText) findViewById(R.id.et_actual_funds);
        tvProportion = (TextView) findViewById(R.id.tv_proportion);

        tvVideo = (TextView) findViewById(R.id.tv_video);
        rlvVideo = (RecyclerView) findViewById(R.id.rlv_video);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20: photo taken, 40: video recorded
        if (requestCode == Constants.REQUST_PHOTO_IMG && resultCode == RESULT_OK) {
            SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date date1=new Date(System.currentTimeMillis());


            // The name follows district_time_realName.jpg, using the date-time pattern above, so
            // it has the form "D_<yyyy年MM月dd日 HH:mm:ss>_U.jpg" for district D and user U.
            String photo=photoStart+"_"+date.format(date1)+"_"+photoEnd+".jpg";

            // The image goes into a folder named after the county, with the coordinate watermark.
            // The returned path is logged and then appended to the grid.
            String p=ImageUtil.saveImage(OrganizationNewActivity.this,"组织管理/"+organizationManagementEntity.getCounty(),watermark,photo);
            Log.e("vd",p);
            photoList.add(p);
            imageAdapter.notifyDataSetChanged();
        }else if(requestCode==Constants.REQUEST_CODE_TAKE_VIDEO&&resultCode==RESULT_OK){

            // The video path comes from the "path" extra of the returned intent, which this branch
            // reads without a null check on data.
            String video=data.getStringExtra("path");

            videoList.add(video);
            videoAdapter.notifyDataSetChanged();

        }


    }

    /**
     * Runs on the main thread so it can update views. Because it is sticky, it runs once at
     * registration with the last posted GdInfo, and again for each later post. Each delivery sends
     * a fresh request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void mainEvent(GdInfo info) {
        if (info.getPoint() != null) {
            organizationManagementEntity.setUserLng(info.getPoint().lng);
            organizationManagementEntity.setUserLat(info.getPoint().lat);
            watermark = "经度:" + info.getPoint().lng + "   纬度:" + info.getPoint().lat;

        }
        // When the adCode is empty, a placeholder is shown and photoStart is cleared. County and
        // gdCode keep their earlier values, and the request below still posts the empty adCode.
        if(TextUtils.isEmpty(info.getAdCode())){
            tvCountry.setText("暂无区县信息，待有网时获取");
            photoStart = "";
        }else{
            tvCountry.setText(info.getDistrict());
            organizationManagementEntity.setCounty(info.getDistrict());
            organizationManagementEntity.setGdCode(info.getAdCode());
            photoStart = info.getDistrict();
        }

        // Each event creates its own dialog, and both callbacks dismiss it before doing anything
        // else.
        dialog = new ProgressDialog(this);
        dialog.setMessage("       正在获取数据...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("gdCode", info.getAdCode());
        AsyncWebClient.getInstance().post("/api/forestpad/orgmanage/getOrgManagementInfo", params, new VolleyCallBack() {

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                com.alibaba.fastjson.JSONObject jsonObject = JSONObject.parseObject(response);
                if (jsonObject != null) {
                    // The three fallback branches below differ only in their toast. An empty
                    // result shows none, a non-OK code shows the server's msg, and an unparseable
                    // reply shows a generic error.
                    if (jsonObject.getInteger("code") == Constants.JSON_RESULT_OK) {
                        String result = jsonObject.getString("result");
                        if (!TextUtils.isEmpty(result) && new Gson().fromJson(result, OrganizationManagementEntity[].class).length > 0) {
                            Gson gson = new Gson();
                            OrganizationManagementEntity[] organizationManagementEntities = gson.fromJson(result, OrganizationManagementEntity[].class);
                            // Only the first element of the array is used. An empty array "[]"
                            // is treated like an empty result and starts a new record.
                            organizationManagementEntity = organizationManagementEntities[0];
                            // Replacing the field drops everything set on the earlier instance,
                            // including the coordinates from this event and any edits already
                            // made. Only gdCode is put back.
                            organizationManagementEntity.setGdCode(info.getAdCode());
                            initData(organizationManagementEntity);
                        } else {
                            // No stored record was found, so the blank entity is stamped with
                            // today's date and the current user. photoEnd is set so that later
                            // captures carry the user's name.
                            SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日");
                            Date date1=new Date(System.currentTimeMillis());
                            tvDate.setText(date.format(date1));
                            organizationManagementEntity.setDate(date.format(date1));
                            LoginUser loginUser = AppContext.getLoginUser();
                            if (loginUser != null) {
                                organizationManagementEntity.setUserId(loginUser.getId());
                                organizationManagementEntity.setUnitCode(loginUser.getUnitCode());
                                organizationManagementEntity.setUserName(loginUser.getRealName());
                                organizationManagementEntity.setDeptId(loginUser.getDeptId());
                                tvUser.setText(loginUser.getRealName());
                                photoEnd=loginUser.getRealName();
                            }
                            // The save button is always shown for a new record, whereas initData
                            // hides it for a record owned by someone else.
                            ivConfirm.setVisibility(View.VISIBLE);
                        }
                    } else {
                        SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日");
                        Date date1=new Date(System.currentTimeMillis());
                        tvDate.setText(date.format(date1));
                        organizationManagementEntity.setDate(date.format(date1));
                        LoginUser loginUser = AppContext.getLoginUser();
                        if (loginUser != null) {
                            organizationManagementEntity.setUserId(loginUser.getId());
                            organizationManagementEntity.setUnitCode(loginUser.getUnitCode());
                            organizationManagementEntity.setUserName(loginUser.getRealName());
                            organizationManagementEntity.setDeptId(loginUser.getDeptId());
                            tvUser.setText(loginUser.getRealName());
                            photoEnd=loginUser.getRealName();
                        }
                        ivConfirm.setVisibility(View.VISIBLE);
                        SToast.show(RouteApp.context, jsonObject.getString("msg"));
                    }
                } else {
                    SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日");
                    Date date1=new Date(System.currentTimeMillis());
                    tvDate.setText(date.format(date1));
                    organizationManagementEntity.setDate(date.format(date1));
                    LoginUser loginUser = AppContext.getLoginUser();
                    if (loginUser != null) {
                        organizationManagementEntity.setUserId(loginUser.getId());
                        organizationManagementEntity.setUnitCode(loginUser.getUnitCode());
                        organizationManagementEntity.setUserName(loginUser.getRealName());
                        organizationManagementEntity.setDeptId(loginUser.getDeptId());
                        tvUser.setText(loginUser.getRealName());
                        photoEnd=loginUser.getRealName();
                    }
                    ivConfirm.setVisibility(View.VISIBLE);
                    SToast.show(RouteApp.context, "获取数据出错");
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A network failure starts the same blank record as an empty result, then shows an
                // error toast.
                dialog.dismiss();
                SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日");
                Date date1=new Date(System.currentTimeMillis());
                tvDate.setText(date.format(date1));
                organizationManagementEntity.setDate(date.format(date1));
                LoginUser loginUser = AppContext.getLoginUser();
                if (loginUser != null) {
                    organizationManagementEntity.setUserId(loginUser.getId());
                    organizationManagementEntity.setUnitCode(loginUser.getUnitCode());
                    organizationManagementEntity.setUserName(loginUser.getRealName());
                    organizationManagementEntity.setDeptId(loginUser.getDeptId());
                    tvUser.setText(loginUser.getRealName());
                    photoEnd=loginUser.getRealName();
                }
                ivConfirm.setVisibility(View.VISIBLE);
                SToast.show(OrganizationNewActivity.this, "获取数据出错");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back and save icons route here, because the capture buttons have their own
        // listeners.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_confirm:
                confirm();
                break;
        }
    }

    @Override
    public void checked(View v, int position) {
        switch (v.getId()) {
            case R.id.cv_establish:
                organizationManagementEntity.setEsEstablish(position == 0);
                break;
            case R.id.cv_signed:
                organizationManagementEntity.setEsSigned(position == 0);
                break;
            case R.id.cv_issued:
                organizationManagementEntity.setEsIssued(position == 0);
                break;
            case R.id.cv_unite:
                organizationManagementEntity.setEsUnite(position == 0);
                break;
            case R.id.cv_carry_out:
                // The two multi-option choices store position + 1, so selecting index 1 stores
                // code 2, which is the inverse of initData's minus one.
                organizationManagementEntity.setEsCarryOut(position + 1);
                break;
            case R.id.cv_authenticate:
                organizationManagementEntity.setAuthenticate(position + 1);
                break;
            case R.id.cv_scattergram:
                organizationManagementEntity.setScattergram(position == 0);
                break;
            case R.id.cv_train:
                organizationManagementEntity.setEsTrain(position == 0);
                break;
            case R.id.cv_person:
                organizationManagementEntity.setEsPerson(position == 0);
                break;
            case R.id.cv_intact:
                organizationManagementEntity.setEsIntact(position == 0);
                break;
            case R.id.cv_control:
                organizationManagementEntity.setEsControl(position == 0);
                break;
            case R.id.cv_block:
                organizationManagementEntity.setEsBlock(position == 0);
                break;
        }
    }

    /**
     * Validates the required fields in order and stops at the first problem. Integer fields must
     * parse; anything else gives the "wrong value" toast. Both funds must be set and their ratio
     * lie within 0..1. All twelve choices must have a selection.
     */
    private void confirm() {
        try {
            // The four count fields are checked in order, and the first empty one stops with the
            // fill-in toast. A non-integer such as "3.5" makes parseInt throw, and the catch shows
            // the wrong-value toast. Counts parsed before the failure stay written on the entity.
            String conferenceCount = etConferenceCount.getText().toString().trim();
            if (TextUtils.isEmpty(conferenceCount)) {
                SToast.show(OrganizationNewActivity.this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setConferenceCount(Integer.parseInt(conferenceCount));
            String reportCount = etReportCount.getText().toString().trim();
            if (TextUtils.isEmpty(reportCount)) {
                SToast.show(OrganizationNewActivity.this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setReportCount(Integer.parseInt(reportCount));
            String publicity = etPublicity.getText().toString().trim();
            if (TextUtils.isEmpty(publicity)) {
                SToast.show(OrganizationNewActivity.this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setPublicity(Integer.parseInt(publicity));
            String blockCount = etBlockCount.getText().toString().trim();
            if (TextUtils.isEmpty(blockCount)) {
                SToast.show(OrganizationNewActivity.this, "请将信息填写完整");
                return;
            }
            organizationManagementEntity.setBlockCount(Integer.parseInt(blockCount));
        } catch (Exception e) {
            SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
            return;
        }
        // A fund is null when its field was left empty, was cleared, or was never typed into.
        if (organizationManagementEntity.getBudgetFunds() == null || organizationManagementEntity.getActualFunds() == null) {
            SToast.show(OrganizationNewActivity.this, "请将信息填写完整");
            return;
        }
        // The ratio is checked again here because the watchers only warn. A budget of 100 with
        // actual funds of 120 gives 1.2, which is rejected. A budget of 0 gives Infinity or NaN,
        // which also fails.
        double proportion = organizationManagementEntity.getActualFunds() / organizationManagementEntity.getBudgetFunds();
        if (!(proportion >= 0 && proportion <= 1)) {
            SToast.show(OrganizationNewActivity.this, "请填写正确的数值");
            return;
        }
        if (!(cvEstablish.isChecked() && cvSigned.isChecked() && cvIssued.isChecked() &&
                cvUnite.isChecked() && cvCarryOut.isChecked() && cvAuthenticate.isChecked() &&
                cvScattergram.isChecked() && cvTrain.isChecked() && cvPerson.isChecked() &&
                cvIntact.isChecked() && cvControl.isChecked() && cvBlock.isChecked())) {
            SToast.show(OrganizationNewActivity.this, "请将信息选择完整");
            return;
        }
        // The current photo and video lists are attached right before the local save.
        organizationManagementEntity.setPhotoList(photoList);
        organizationManagementEntity.setVideoList(videoList);
        // Finds stored records for the same district. When gdCode is null, the literal string
        // "gdCode" is bound as the query value.
        List<OrganizationManagementEntity> organizationManagementEntities =
                LitePal.where("gdCode = ?", organizationManagementEntity.getGdCode() == null ? "gdCode" : organizationManagementEntity.getGdCode())
                        .find(OrganizationManagementEntity.class);
        if (organizationManagementEntities != null && organizationManagementEntities.size() > 0) {
            // Each matching record is handled in turn. An uploaded record may be replaced only by
            // its owner. A record not yet uploaded is always replaced.
            for (OrganizationManagementEntity o : organizationManagementEntities) {
                if (o.isUpload()) {
                    if (o.getUserId() == AppContext.getLoginUser().getId()) {
                        // The old row is deleted before the current entity is saved with its id
                        // cleared. The activity closes only if the save reports success.
                        o.delete();
                        this.organizationManagementEntity.setId(null);
                        if (this.organizationManagementEntity.save()) {
                            SToast.show(OrganizationNewActivity.this, "已成功保存到本地");
                            finish();
                        } else {
                            SToast.show(OrganizationNewActivity.this, "保存到本地失败，请重试");
                        }
                    } else {
                        // An uploaded record belonging to another user is left untouched, and
                        // nothing is saved for it.
                        SToast.show(OrganizationNewActivity.this, "本地已保存该区县组织管理数据，且您没有权限修改");
                    }
                } else {
                    o.delete();
                    this.organizationManagementEntity.setId(null);
                    if (this.organizationManagementEntity.save()) {
                        SToast.show(OrganizationNewActivity.this, "已成功保存到本地");
                        finish();
                    } else {
                        SToast.show(OrganizationNewActivity.this, "保存到本地失败，请重试");
                    }
                }
            }
        } else {
            // No record exists for this district yet, so the entity is saved directly with its id
            // cleared.
            this.organizationManagementEntity.setId(null);
            if (this.organizationManagementEntity.save()) {
                SToast.show(OrganizationNewActivity.this, "已成功保存到本地");
                finish();
            } else {
                SToast.show(OrganizationNewActivity.this, "保存到本地失败，请重试");
            }
        }
    }
}
