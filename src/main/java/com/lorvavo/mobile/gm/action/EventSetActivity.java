/*
 * Edits one map marker record (an Event): the form is filled from an Event or a MapPoint passed in
 * the Intent extras, the user picks a category and subtype through dialogs and attaches photos,
 * voice clips and videos, then the record is saved through EventService and can be reported
 * through SyncUtils. Attachments live in three comma-joined path strings (imgPathss, voicePaths,
 * videoPaths). These grow when media arrives in onActivityResult or the voice callback, shrink
 * through removePath on delete, and are copied into the Event by saveEvent. Which of event_bar and
 * source_bar is visible decides the saved type. initGallery must run before initInput, because
 * initInput's showImg calls add to galleryAdapter.
 */
package com.lorvavo.mobile.gm.action;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.lorvavo.mobile.gm.AppPrefs;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.DialogVoice;
import com.lorvavo.mobile.gm.util.DlgCallback;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.lorvavo.mobile.gm.util.FileUtils;
import com.lorvavo.mobile.gm.util.ImgUtils;
import com.lorvavo.mobile.gm.util.Logger;
import com.lorvavo.mobile.gm.util.MediaUtils;
import com.lorvavo.mobile.gm.util.SyncUtils;
import com.lorvavo.mobile.gm.util.SyncUtils.EventListener;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.util.TimeUtils;
import com.lorvavo.mobile.gm.widget.Album;
import com.lorvavo.mobile.gm.widget.AlbumAdapter;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;
import com.lorvavo.mobile.gm.widget.DateTimePickerUtil;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.ImgTxtBtn;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.lorvavo.mobile.gm.widget.RouteImg;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Screen for creating or editing a marker; it returns Constants.EVENT_RESULT_OK with the saved
 * Event under the "event" extra after a save, a report or a delete.
 */
@SuppressLint("NewApi")
public class EventSetActivity extends LeafActivity {

    /**
     * Attachment thumbnails; initGallery hides it and showImg makes it visible once a bitmap is
     * added.
     */
    @Component(R.id.gallery)
    private Album gallery;

    @Component(R.id.etype)
    private TextView etype;

    @Component(R.id.img_etype)
    private ImageView img_etype;

    /**
     * Shown for the resource category (type 2); event_bar is shown for types 1, 3 and 4, and
     * saveEvent reads these visibilities to choose the type.
     */
    @Component(R.id.source_bar)
    private LinearLayout source_bar;

    @Component(R.id.event_bar)
    private LinearLayout event_bar;

    @Component(R.id.etype_bar)
    private RelativeLayout etype_bar;

    @Component(R.id.stype_bar)
    private RelativeLayout stype_bar;

    @Component(R.id.type_bar)
    private RelativeLayout type_bar;

    @Component(R.id.time_bar)
    private RelativeLayout time_bar;

    /**
     * Holds a two-character label, a space, then the number; saveEvent drops the first three
     * characters and parses the rest back into the Event.
     */
    @Component(R.id.lng)
    private TextView lng;

    @Component(R.id.lat)
    private TextView lat;

    @Component(R.id.address)
    private EditText txt_address;

    @Component(R.id.txt_area)
    private EditText txt_area;

    /**
     * Shown with sdf and parsed back by TimeUtil.getCalendarByTimeStr in saveEvent, so the saved
     * time has minute precision.
     */
    @Component(R.id.txt_createtime)
    private TextView txt_createtime;

    @Component(R.id.txt_econtent)
    private EditText txt_econtent;

    @Component(R.id.txt_scontent)
    private EditText txt_scontent;

    @Component(R.id.txt_etype)
    private EditText txt_etype;

    @Component(R.id.txt_stype)
    private EditText txt_stype;

    /**
     * Static and shared by every instance; used both to display the creation time and, through the
     * displayed text, to feed the time that is saved.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    /**
     * Comes from the "mappoint" extra, from the edited event's coordinates, or from a result with
     * code 35 in onActivityResult.
     */
    private MapPoint pt;

    /**
     * Created on the first photo or video; holds maps with keys "type" and "path" for types 1 and
     * 3 only, and is handed to PhotoViewActivity as "routeImgs".
     */
    private ArrayList<Map<String, Object>> list;// 图片集合

    /**
     * Separator for the three attachment path strings, for example "p1,p2".
     */
    private static String COMMA = ",";

    private AlbumAdapter galleryAdapter;

    /**
     * Side length in pixels of every thumbnail: photos are scaled to it, video thumbnails are made
     * at it, and voice tiles are measured to it.
     */
    private static int gallerySize = 220; // 图片大小

    private EventService eventService;

    private TrackService trackService;

    private Event event;

    private String address; // 地址

    /**
     * Photo paths joined by COMMA; null when the event had none and nothing was added.
     */
    private String imgPathss;// 多张图片路径存储

    private String voicePaths;

    private String videoPaths;

    private Integer integer;

    /**
     * Index of the gallery item last tapped; the delete handler in loadOperateDlg reads it to find
     * the item to remove.
     */
    private Integer chooseImg; // 图片下标

    /**
     * At most five decimals, for example 116.3912345 shows as 116.39123; these rounded values are
     * what saveEvent parses back.
     */
    private static DecimalFormat df = new DecimalFormat("#.#####"); // 经纬度显示格式

    /**
     * From the "track_event" extra; when true, executeSave links the event to the Track whose id
     * is stored under the preference "tracking".
     */
    private boolean trackflag = false; // 事件标注是否保存在轨迹中

    /**
     * Cleared at the start of saveEvent and set only after eventService.save returns, so the
     * report button can tell whether this save worked.
     */
    private boolean saveOk = false; // 最近一次保存是否成功

    @Override
    protected int getLayOut() {
        return R.layout.eventset;
    }

    /**
     * Each extra is read only when its key is present and its value is not null. Views are then
     * set up in a fixed order: header, gallery, form values, listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackService = new TrackService(this);
        eventService = new EventService(this);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("mappoint")
                    && intent.getExtras().get("mappoint") != null) {
                pt = (MapPoint) intent.getExtras().get("mappoint");
            }
            if (intent.getExtras().containsKey("address")
                    && intent.getExtras().get("address") != null) {
                address = intent.getExtras().get("address").toString();
            }
            if (intent.getExtras().containsKey("event")
                    && intent.getExtras().get("event") != null) {
                event = (Event) intent.getExtras().get("event");
                // A reported record (non-zero sync flag) loses its operation and bottom bars, so
                // it is shown read-only.
                if (event.getSyncFlag() != 0) {
                    findViewById(R.id.ll_operation).setVisibility(View.GONE);
                    findViewById(R.id.rl_bottom).setVisibility(View.GONE);
                }
                // The event's own coordinates replace any "mappoint" extra read above.
                pt = new MapPoint(event.getLng(), event.getLat());
            }
            if (intent.getExtras().containsKey("track_event") && intent.getExtras().get("track_event") != null) {
                // The extra must be a Boolean; the cast unboxes it into the flag.
                trackflag = (Boolean) intent.getExtras().get("track_event");
            }
            if (intent.getExtras().containsKey("event_record")
                    && intent.getExtras().get("event_record") != null) {
                integer = (Integer) intent.getExtras().get("event_record");
            }
        }
        getHead().setRightView(loadView(R.layout.headr_delete));
        // The adapter has to exist before initInput calls showImg for stored attachments.
        initGallery();
        initInput();
        initEventListener();
    }

    @Override
    protected String getHeadTitle() {
        return "采集标注";
    }

    /**
     * Index i is the label of event type i + 1: 1 event, 2 resource, 3 forestry facility, 4 hazard
     * source. typeImg and the type checks elsewhere use this order.
     */
    @SuppressWarnings("unused")
    private List<String> typeStr = Arrays.asList("事件", "资源", "林业设施", "危险源");

    /**
     * Icons in the same order as typeStr, so typeImg.get(type - 1) gives the icon of a type.
     */
    private List<Integer> typeImg = Arrays.asList(R.drawable.event_type, R.drawable.event_source,
            R.drawable.event_forest, R.drawable.event_danger);

    /**
     * Subtype choices per category: etypeStr for type 1, stypeStr for type 2, ftypeStr for type 3,
     * dtypeStr for type 4. typeDialog sends a pick to txt_stype when it is in stypeStr and to
     * txt_etype when it is in any of the other three.
     */
    @SuppressWarnings("unused")
    private List<String> etypeStr = Arrays.asList("盗伐林木", "森林火灾", "病虫灾害", "人畜破坏", "破坏林地",
            "疫病监测", "乱捕滥猎", "设施损坏", "其他"),
            stypeStr = Arrays.asList("乔木林", "灌木林", "针叶林", "阔叶林", "落叶阔叶林", "常绿阔叶林", "雨林",
                    "季雨林", "矮曲林", "竹林"),
            ftypeStr = Arrays.asList("消防水池", "救援物资", "瞭望塔", "防火卡口", "防火视频",
                    "防火探测器", "其他"),
            dtypeStr = Arrays.asList("祭奠区", "农作区", "高压铁塔", "工矿企业", "登山步道", "观光台",
                    "农家乐", "运营商基站", "其他");

    // 初始化事件显示
    @SuppressLint("SimpleDateFormat")
    private void initInput() {
        // Coordinates are shown only when a point with a longitude exists; otherwise the labels
        // keep their layout text and saveEvent leaves the coordinates alone.
        if (pt != null && pt.lng != null) {
            lng.setText("经度 " + df.format(pt.lng));
            lat.setText("纬度 " + df.format(pt.lat));
        }
        if (StringUtils.isNotBlank(address)) {
            txt_address.setText(address);
        }
        if (event != null) {
            // Sync flag 1 hides the delete button; saveEvent and the attachment delete also refuse
            // changes at this flag.
            if (event.getSyncFlag() == 1) findViewById(R.id.head_delete).setVisibility(View.GONE);
            // Registers a one-time height adjustment based on the text that is about to be set,
            // before the view is drawn.
            caculateHeight(txt_address, event.getAddress());
            // Type 2 fills the resource fields. Any other type indexes typeStr and typeImg with
            // type - 1, so it must be 1, 3 or 4; for example, type 3 shows the forestry facility
            // label followed by the word for type, with the event_forest icon.
            if (event.getType() == 2) {
                event_bar.setVisibility(View.GONE);
                source_bar.setVisibility(View.VISIBLE);
                txt_stype.setText(event.getTypeName());
                caculateHeight(txt_scontent, event.getContent());
                txt_scontent.setText(event.getContent());
                if (event.getArea() != null) {
                    // Area is shown as a whole number, so a stored 12.7 appears as "12".
                    txt_area.setText(String.valueOf(event.getArea().intValue()));
                }
            } else {
                event_bar.setVisibility(View.VISIBLE);
                source_bar.setVisibility(View.GONE);
                txt_etype.setText(event.getTypeName());
                etype.setText(typeStr.get(event.getType() - 1) + "类型");
                img_etype.setImageResource(typeImg.get(event.getType() - 1));
                caculateHeight(txt_econtent, event.getContent());
                txt_econtent.setText(event.getContent());
            }

            // A non-blank stored address replaces the "address" extra set above.
            if (StringUtils.isNotBlank(event.getAddress())) {
                txt_address.setText(event.getAddress());
            }

            // 历史图片
            if (StringUtils.isNotBlank(event.getImg())) {
                // Each stored path is shown when its file exists; showImg skips missing files, but
                // the path stays in imgPathss.
                imgPathss = event.getImg();
                String[] imgs = imgPathss.split(COMMA);
                for (String item : imgs) showImg(item, 1, 0);
            }
            // 历史语音
            if (StringUtils.isNotBlank(event.getVoice())) {
                voicePaths = event.getVoice();
                String[] imgs = voicePaths.split(COMMA);
                for (String item : imgs)
                    showImg(item, 2, MediaUtils.getVoiceDuration(EventSetActivity.this, item).intValue() / 1000);
            }
            // 历史视频
            if (StringUtils.isNotBlank(event.getMedia())) {
                videoPaths = event.getMedia();
                String[] imgs = videoPaths.split(COMMA);
                for (String item : imgs) showImg(item, 3, 0);
            }
            // An existing record shows its stored time; a new one starts at the current time.
            txt_createtime.setText(sdf.format(event.getCreatetime()));
        } else {
            txt_createtime.setText(sdf.format(Calendar.getInstance().getTime()));
        }
    }

    private void initEventListener() {
        type_bar.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(final View v) {
                // Press feedback: the bar flashes the cut_line colour and gets its frame
                // background back 30 ms later.
                v.setBackgroundColor(getResources().getColor(R.color.cut_line));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame));
                    }
                }, 30);
                // Only a marker that has not been saved can switch category; an existing one just
                // gets a prompt.
                if (event == null) {
                    final AlertDialog alertDialog = new Builder(EventSetActivity.this).create();
                    alertDialog.show();
                    final Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.radiodialog);
                    Display d = getWindowManager().getDefaultDisplay();
                    WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
                    // The dialog is sized from the display, for example 1080 x 1920 gives 918 x
                    // 1152.
                    p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85，根据实际情况调整
                    p.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6，根据实际情况调整
                    window.setAttributes(p); // 设置生效

                    final RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.deal_radio);
                    // Preselects the current category. A visible source bar means resource;
                    // otherwise the etype label is matched against typeStr entries 0 and 2, and
                    // anything else counts as hazard.
                    if (event_bar.getVisibility() == View.VISIBLE) {
                        if (etype.getText().toString().indexOf(typeStr.get(0)) >= 0) {
                            radioGroup.check(R.id.event);
                        } else if (etype.getText().toString().indexOf(typeStr.get(2)) >= 0) {
                            radioGroup.check(R.id.forest);
                        } else {
                            radioGroup.check(R.id.danger);
                        }
                    } else {
                        radioGroup.check(R.id.source);
                    }
                    radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @SuppressWarnings("static-access")
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Reads the checked button's label. The resource label switches bars;
                            // any other label is looked up in typeStr to pick the icon, so radio
                            // labels must equal typeStr entries.
                            int btnid = radioGroup.getCheckedRadioButtonId();
                            RadioButton radio_button = (RadioButton) window.findViewById(btnid);
                            alertDialog.dismiss();
                            if (radio_button.getText().equals(typeStr.get(1))) {
                                event_bar.setVisibility(View.GONE);
                                source_bar.setVisibility(View.VISIBLE);
                            } else {
                                event_bar.setVisibility(View.VISIBLE);
                                source_bar.setVisibility(View.GONE);
                                etype.setText(radio_button.getText() + "类型");
                                img_etype.setImageResource(typeImg.get(typeStr.indexOf(radio_button
                                        .getText())));
                                // The old subtype belongs to the previous category, so it is
                                // cleared.
                                txt_etype.setText("");
                            }
                        }
                    });
                } else {
                    prompt("不能修改标注点类型");
                }
            }
        });
        etype_bar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.setBackgroundColor(getResources().getColor(R.color.cut_line));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }, 30);
                // The subtype list follows the category label: event uses etypeStr, forestry
                // facility uses ftypeStr, and anything else uses dtypeStr. The forestry dialog is
                // a little shorter (0.35 against 0.38).
                if (etype.getText().toString().indexOf(typeStr.get(0)) >= 0) {
                    typeDialog(etypeStr, 3, 0.85, 0.38);
                } else if (etype.getText().toString().indexOf(typeStr.get(2)) >= 0) {
                    typeDialog(ftypeStr, 3, 0.85, 0.35);
                } else {
                    typeDialog(dtypeStr, 3, 0.85, 0.38);
                }
            }
        });
        stype_bar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.setBackgroundColor(getResources().getColor(R.color.cut_line));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }, 30);
                // Resource subtypes are always chosen from stypeStr.
                typeDialog(stypeStr, 3, 0.85, 0.38);
            }
        });
        ((ImgBtn) findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {

            @Override
            public void onClick(View btn) {
                finish();
            }
        });

        // 同步上报
        ((Button) findViewById(R.id.btn_sync)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "user_login" preference defaults to 1, and 1 means a login dialog is shown
                // instead of reporting.
                if (AppPrefs.getSharedInt(EventSetActivity.this, "user_login", 1) == 1) {
                    DlgHelper.loginDialog(EventSetActivity.this);
                } else {
                    final SyncUtils syncUtils = new SyncUtils(EventSetActivity.this, "事件上报");

                    // The fields on screen are saved first, so what is reported is what is shown.
                    saveEvent();
                    // saveEvent reports failure only through saveOk and prompts, so both a missing
                    // event and a failed save stop here.
                    if (event == null || !saveOk) {
                        return;
                    }
                    upLoadFile(syncUtils);

                    syncUtils.setEventListener(new EventListener() {
                        @Override
                        public void success() {
                            // After a successful report, the event goes back to the caller with
                            // EVENT_RESULT_OK and the screen closes; on failure it stays open.
                            getIntent().putExtra("event", event);
                            setResult(Constants.EVENT_RESULT_OK, getIntent());
                            finish();
                        }

                        @Override
                        public void failed() {
                            return;
                        }
                    });
                }
            }
        });

        ((ImgBtn) findViewById(R.id.head_delete))
                .setOnBtnClickListener(new OnBtnClickListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        // Only a saved record can be deleted. After confirmation, every file in
                        // the three path strings is deleted before the record is removed.
                        if (event != null) {
                            final PromptDialog dialog = new PromptDialog(EventSetActivity.this);
                            dialog.setMessage("删除事件将会删除该事件下所有记录，是否确认？");
                            dialog.setNegativeButton("取消").setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Press colour on the dialog button before it closes.
                                    v.setBackgroundColor(getResources().getColor(R.color.light_green));
                                    dialog.dismiss();
                                }
                            });
                            dialog.setPositiveButton("确定").setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setBackgroundColor(getResources().getColor(R.color.light_green));
                                    dialog.dismiss();
                                    if (StringUtils.isNotBlank(imgPathss)) {
                                        ImgStoreService.delImg(imgPathss);
                                    }
                                    if (StringUtils.isNotBlank(voicePaths)) {
                                        ImgStoreService.delImg(voicePaths);
                                    }
                                    if (StringUtils.isNotBlank(videoPaths)) {
                                        ImgStoreService.delImg(videoPaths);
                                    }
                                    eventService.remove(event);
                                    setResult(Constants.EVENT_RESULT_OK, getIntent());
                                    finish();
                                }
                            });
                        } else {
                            EventSetActivity.this.prompt("请先保存");
                        }
                    }
                });

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Below Android 7.0, createTempImg itself returns the file URI handed to the
                // camera.
                Uri tempUri;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // On Android 7.0 and later the camera app must get a content URI from the
                    // FileProvider, not a file URI; the read-permission flag below lets it open
                    // that URI. The folder is made and an old shot removed first.
                    ImgStoreService.createTempImg();
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(EventSetActivity.this,"com.lorvavo.mobile.gm.img.fileprovider",
                            new File(ImgStoreService.getTempImgPath()));
                }else {
                    tempUri = ImgStoreService.createTempImg();
                }
                Intent intent = new Intent();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    /** 7.0 以上要添加这个 */
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                // The photo is picked up in onActivityResult from ImgStoreService.getTempImgPath.
                EventSetActivity.this.startActivityForResult(intent, Constants.REQUST_PHOTO_IMG);
            }
        });

        ((Button) findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving keeps the screen open; only reporting or deleting closes it.
                saveEvent();

            }
        });
        ((ImgTxtBtn) findViewById(R.id.map_mark))
                .setOnBtnClickListener(new OnBtnClickListener() {

                    @Override
                    public void onClick(View btn) {

                    }
                });

        // 录音
        ((ImgTxtBtn) findViewById(R.id.btn_voice))
                .setOnBtnClickListener(new OnBtnClickListener() {

                    @Override
                    public void onClick(View btn) {
                        // objs[0] is the recorded file path. It is appended to voicePaths, so "a"
                        // becomes "a,b", and shown as a voice tile with its duration in seconds.
                        new DialogVoice(EventSetActivity.this).record(new DlgCallback() {
                            @Override
                            public void callback(Object... objs) {
                                voicePaths = StringUtils.isBlank(voicePaths) ? (String) objs[0] : voicePaths
                                        + COMMA + (String) objs[0];
                                showImg((String) objs[0], 2,
                                        MediaUtils.getVoiceDuration(
                                                EventSetActivity.this, objs[0].toString()).intValue() / 1000);
                            }
                        });
                    }
                });

        // 拍摄
        ((ImgTxtBtn) findViewById(R.id.btn_vedio))
                .setOnBtnClickListener(new OnBtnClickListener() {
                    @Override
                    public void onClick(View btn) {
                        // EXTRA_VIDEO_QUALITY 0 asks the camera for low quality; the result
                        // arrives with REQUEST_CODE_TAKE_VIDEO.
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        startActivityForResult(intent, Constants.REQUEST_CODE_TAKE_VIDEO);
                    }
                });

        time_bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the displayed time and writes the chosen time back into
                // txt_createtime.
                new DateTimePickerUtil(EventSetActivity.this, txt_createtime.getText()
                        .toString()).dateTimePicKDialog(txt_createtime);
            }
        });

        // While a finger is down, the parent is told not to intercept, so this multi-line field
        // scrolls its own text. ACTION_UP releases the parent, ACTION_MASK strips the pointer
        // index bits, and returning false lets the EditText still handle the touch.
        txt_econtent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.txt_econtent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        txt_scontent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.txt_scontent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        // Same scroll handling as the content fields, matched on the address view's id.
        txt_address.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.address) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    // 先获取地址，再上传数据
    private void upLoadFile(final SyncUtils syncUtils) {
        // Runs through asyncExecute. A record with no address is first reverse-geocoded and
        // uploaded only from the search callback; one that has an address is uploaded at once.
        asyncExecute(new AsyncExecutor() {
            @Override
            public void execute() {
                if (TextUtils.isEmpty(event.getAddress())) {
                    GeocodeSearch geocoderSearch = new GeocodeSearch(EventSetActivity.this);
                    geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                            // 1000 is the search library's success code; with any other code
                            // nothing is uploaded.
                            if (rCode == 1000) {
                                String addressName = result.getRegeocodeAddress().getFormatAddress();
                                event.setAddress(addressName);
                                syncUtils.uploadEvent(event, eventService);
                            }
                        }

                        @Override
                        public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
                        }
                    });

                    // LatLonPoint takes latitude first. The query searches within 100 m using
                    // GeocodeSearch.AMAP coordinates.
                    LatLonPoint latLonPoint = new LatLonPoint(event.getLat(), event.getLng());
                    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100F, GeocodeSearch.AMAP);
                    geocoderSearch.getFromLocationAsyn(query);
                } else {
                    syncUtils.uploadEvent(event, eventService);
                }
            }
        });
    }

    // 计算txt高度
    private void caculateHeight(final EditText txt, final String content) {
        // Grows the field so its starting text fits. Characters per line are floor(width /
        // textSize); for example, width 600 and textSize 30 give 20, so 45 characters give 2 extra
        // lines and 60 px more height. The tag set to true makes the adjustment run only once per
        // view, and returning true lets each draw proceed.
        ViewTreeObserver vto = txt.getViewTreeObserver();
        vto.addOnPreDrawListener(new OnPreDrawListener() {
            public boolean onPreDraw() {
                Boolean first = (Boolean) txt.getTag();
                if (first == null || !first) {
                    txt.setTag(true);
                    int txtWidth = txt.getWidth();
                    int txtHeight = txt.getHeight();
                    if (txtWidth != 0 && txtHeight != 0 && StringUtils.isNotBlank(content)) {
                        int totalwords = content.length();
                        float txtSize = txt.getTextSize();
                        int wordPerLine = (int) Math.floor(txtWidth / txtSize);
                        if (totalwords > wordPerLine) {
                            int lines = totalwords / wordPerLine;
                            int width = txt.getLayoutParams().width;
                            // The new params are LinearLayout params that keep the old width and
                            // change only the height.
                            txt.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (txtHeight + lines * txtSize)));
                        }
                    }
                }
                return true;
            }
        });
    }

    // 多类型选择dialog
    private void typeDialog(List<String> typeStr, final int column, double x, double y) {
        // The parameter shadows the typeStr field. Each label becomes a one-entry map under
        // "data", bound to R.id.type in a grid with the given column count, and x and y are the
        // dialog's size fractions.
        final AlertDialog dialog = DlgHelper.loadDlg(EventSetActivity.this,
                R.layout.eventtype_dialog, x, y);

        final Window window = dialog.getWindow();

        List<Map<String, Object>> gvlist = new ArrayList<>();
        for (String item : typeStr) {
            Map<String, Object> map = new HashMap<>();
            map.put("data", item);
            gvlist.add(map);
        }
        GridView gv = (GridView) window.findViewById(R.id.gv);

        gv.setNumColumns(column);
        gv.setAdapter(new SimpleAdapter(EventSetActivity.this, gvlist,
                R.layout.eventtype_item, new String[] {
                "data"
                }, new int[] {
                R.id.type
        }));
        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                v.setBackgroundColor(getResources().getColor(R.color.cut_line));
                dialog.dismiss();
                // The picked label is routed by list membership rather than by which dialog was
                // open.
                String curType = ((TextView) v.findViewById(R.id.type)).getText()
                        .toString();
                if (etypeStr.contains(curType) || ftypeStr.contains(curType) || dtypeStr.contains(curType)) {
                    txt_etype.setText(curType);
                }
                if (stypeStr.contains(curType)) {
                    txt_stype.setText(curType);
                }
            }
        });
    }

    /**
     * Steps run in order: refuse a reported record, check the area, create the Event if it is new,
     * copy type, text, address, coordinates, time, user and attachments, then persist it in
     * executeSave.
     */
    private void saveEvent() {
        saveOk = false;
        if(event != null && event.getSyncFlag() == 1){
            prompt("已上报的标注点不允许修改");
            return;
        }
        // "[0-9]*" allows only digits and also accepts an empty field; "12" passes and "12.5" is
        // rejected. The check runs whichever category is shown.
        if (!Pattern.compile("[0-9]*").matcher(txt_area.getText().toString()).matches()) {
            prompt("资源面积请输入整数");
            return;
        }
        if (event == null) {
            event = new Event();
        }
        // Category comes from the etype label: event gives 1, forestry facility gives 3, and
        // anything else gives 4.
        if (event_bar.getVisibility() == View.VISIBLE) {
            if (etype.getText().toString().indexOf(typeStr.get(0)) >= 0) {
                event.setType(1);
            } else if (etype.getText().toString().indexOf(typeStr.get(2)) >= 0) {
                event.setType(3);
            } else {
                event.setType(4);
            }
            event.setTypeName(txt_etype.getText().toString());
            event.setContent(txt_econtent.getText().toString());
        }

        if (source_bar.getVisibility() == View.VISIBLE) {
            event.setType(2);
            event.setTypeName(txt_stype.getText().toString());
            event.setContent(txt_scontent.getText().toString());
            // A blank area field leaves the event's previous area unchanged.
            if (StringUtils.isNotBlank(txt_area.getText().toString())) {
                event.setArea(Double.parseDouble(txt_area.getText().toString()));
            }
        }
        event.setAddress(((EditText) findViewById(R.id.address)).getText().toString());
        // More than three characters means a number follows the label; without one, the stored
        // coordinates are kept.
        if (lng.getText().toString().length() > 3) {
            event.setLng(Double.parseDouble(lng.getText().toString().substring(3)));
        }
        if (lat.getText().toString().length() > 3) {
            event.setLat(Double.parseDouble(lat.getText().toString().substring(3)));
        }
        event.setCreatetime(TimeUtil.getCalendarByTimeStr(txt_createtime.getText().toString())
                .getTimeInMillis());

        // The record is stamped with the logged-in user's id and login name when someone is logged
        // in.
        if (AppContext.getLoginUser() != null) {
            event.setUserId(AppContext.getLoginUser().getId());
            event.setUser(AppContext.getLoginUser().getLoginName());
        }
        // 附件：保存剩下的全部（删光的一类存为空）
        event.setImg(imgPathss);
        event.setMedia(videoPaths);
        event.setVoice(voicePaths);
        // Attachments are stored even if a path string is null or empty.
        executeSave();
    }

    private void executeSave() {
        try {
            // The track link is added only when the flag is set and the stored tracking id loads a
            // Track.
            if (trackflag) {
                String tid = AppPrefs.getSharedString(this, "tracking", "");
                if (StringUtils.isNotBlank(tid)) {
                    Track t = trackService.load(tid);
                    if (t != null) {
                        ABLogUtil.i("event == null: " + (event == null));
                        event.setTrack(t);
                    }
                }

            }

            // saveOk and the result intent are set only after save returns. Any exception is
            // logged and prompted, and saveOk stays false.
            eventService.save(event);
            saveOk = true;
            prompt("保存成功");
            getIntent().putExtra("event", event);
            EventSetActivity.this.setResult(Constants.EVENT_RESULT_OK, getIntent());
        } catch (Exception e) {
            LogService.log(e);
            prompt("保存失败,请重试");
        }
    }

    /**
     * Types: 1 photo, 2 voice, 3 video. A tile is built only when the file exists, so a missing
     * file adds nothing. Photos and videos are also recorded in list for PhotoViewActivity. Each
     * new tile is appended and selected.
     */
    private void showImg(String imgPath, int type, int voiceTime) {
        Bitmap bp = null;
        if (type == 1 && ImgStoreService.exists(imgPath)) {
            bp = ImgUtils.imageZoomByWH(
                    ImgStoreService.readImage(imgPath,
                            Constants.CONFIG_PHOTOQUALITY_ORIGIN), gallerySize);
        }
        if (type == 3 && ImgStoreService.exists(imgPath)) {
            bp = MediaUtils.createVideoThumbnail(imgPath, gallerySize, gallerySize);
        }
        if (type == 2 && ImgStoreService.exists(imgPath)) {
            bp = voiceImg(voiceTime);
        }
        if (bp != null) {
            RouteImg img = new RouteImg(bp, imgPath, type);
            if (voiceTime > 0) {
                img.setVoiceTime(voiceTime);
            }
            if (img.getType() == 1 || img.getType() == 3) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("type", type);
                map.put("path", imgPath);
                list.add(map);
            }
            gallery.setVisibility(View.VISIBLE);
            galleryAdapter.addImg(img);
            gallery.setSelection(galleryAdapter.getCount() - 1);
        }
    }

    /**
     * Draws the voice tile by measuring the inflated layout exactly at gallerySize on both sides,
     * laying it out and painting it into an RGB_565 bitmap. RGB_565 uses 2 bytes per pixel with no
     * alpha, so 220 x 220 takes 96,800 bytes.
     */
    public Bitmap voiceImg(int time) {
        View bitmapView = LayoutInflater.from(this).inflate(R.layout.voicebitmap, null);
        TextView voice_time = (TextView) bitmapView.findViewById(R.id.voice_time);
        voice_time.setText(TimeUtils.convertSeconds(time));
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(gallerySize, View.MeasureSpec.EXACTLY);

        int measuredHeight = View.MeasureSpec.makeMeasureSpec(gallerySize, View.MeasureSpec.EXACTLY);
        // 最后调用measure和layout让其生效
        bitmapView.measure(measuredWidth, measuredHeight);
        bitmapView.layout(0, 0, bitmapView.getMeasuredWidth(), bitmapView.getMeasuredHeight());
        // 创建bitmap
        Bitmap b = Bitmap.createBitmap(bitmapView.getWidth(), bitmapView.getHeight(),
                Config.RGB_565);
        // 创建画布，把bitmapview画在画布里
        Canvas c = new Canvas(b);
        bitmapView.draw(c);
        return b;
    }

    /**
     * The gallery starts hidden; tapping an item stores its position in chooseImg and opens the
     * action dialog for it.
     */
    private void initGallery() {
        galleryAdapter = new AlbumAdapter(this);
        gallery.setAdapter(galleryAdapter);
        gallery.setVisibility(View.GONE);
        gallery.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                chooseImg = position;
                RouteImg img = (RouteImg) galleryAdapter.getItem(chooseImg);
                loadOperateDlg(img);
            }
        });
    }

    /**
     * The dialog title and first action follow the item type. Photos and videos open
     * PhotoViewActivity with the full list, and voice plays in DialogVoice with its stored
     * duration.
     */
    public AlertDialog loadOperateDlg(final RouteImg img) {
        final AlertDialog dialog = DlgHelper.loadDlg(EventSetActivity.this, R.layout.operatedialog, 0.7, 0.25);
        final Window window = dialog.getWindow();
        TextView name = (TextView) window.findViewById(R.id.name);
        TextView view = (TextView) window.findViewById(R.id.view);
        TextView delete = (TextView) window.findViewById(R.id.delete);

        if (img.getType() == 1) {
            name.setText("图片操作");
            view.setText("查看");
        } else if (img.getType() == 2) {
            name.setText("音频操作");
            view.setText("播放");
        } else if(img.getType() == 3){
            name.setText("视频操作");
            view.setText("播放");
        }

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img.getType() == 1 || img.getType() == 3) {
                    Intent intent = new Intent(EventSetActivity.this, PhotoViewActivity.class);
                    intent.putExtra("img", img.getData().toString());
                    intent.putExtra("imgType", img.getType());
                    intent.putExtra("routeImgs", list);
                    startActivityForResult(intent, 0);
                    dialog.dismiss();
                } else if (img.getType() == 2) {
                    new DialogVoice(EventSetActivity.this).play(img.getData().toString(), img.getVoiceTime());
                    dialog.dismiss();
                }
            }
        });

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported records keep their attachments; the dialog just closes with a prompt.
                if (event != null && event.getSyncFlag() == 1) {
                    prompt("已上报的标注点不允许修改");
                    dialog.dismiss();
                    return;
                }
                if (EventSetActivity.this.chooseImg != null) {
                    RouteImg curImg = (RouteImg) galleryAdapter.getItem(chooseImg);
                    // The file is deleted, then the path is removed from every path string; only
                    // the string that holds it changes.
                    ImgStoreService.delImg(curImg.getData().toString());
                    // The path leaves whichever list holds it, so "a,b,c" minus "b" becomes "a,c".
                    imgPathss = removePath(imgPathss, curImg.getData().toString());
                    voicePaths = removePath(voicePaths, curImg.getData().toString());
                    videoPaths = removePath(videoPaths, curImg.getData().toString());
                    gallery.setSelection(-1);
                    // The selection is cleared before the adapter item is removed.
                    galleryAdapter.remove(chooseImg);
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    /**
     * Returns null for null input. Otherwise it splits, removes the first entry equal to path and
     * joins again, so "a" minus "a" becomes "" and an absent path leaves the content unchanged.
     * The local list shadows the field.
     */
    private static String removePath(String paths, String path) {
        if (paths == null) {
            return null;
        }
        List<String> list = new ArrayList<>(Arrays.asList(paths.split(COMMA)));
        list.remove(path);
        return StringUtils.join(list, COMMA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 35 brings back a point under "mappoint", and optionally an address, which
        // replace the shown coordinates and address.
        if (resultCode == 35) {
            pt = (MapPoint) data.getExtras().get("mappoint");
            lng.setText("经度 " + df.format(pt.lng));
            lat.setText("纬度 " + df.format(pt.lat));
            if (data.getExtras().containsKey("address")) {
                address = data.getExtras().getString("address");
                txt_address.setText(address);
            }
        }

        Bitmap bitmap = null;
        try {
            // REQUST_PICK_IMG reads a chosen image, REQUST_PHOTO_IMG reads the camera's temp file,
            // and REQUEST_CODE_TAKE_VIDEO copies a recorded video into the image store.
            if (requestCode == Constants.REQUST_PICK_IMG) {
                // A picked image is read from the path resolved from its content URI, downsampled
                // by DEFAULT_IMGSAMPLE_SIZE.
                if (data.getData() != null)
                    bitmap = ImgStoreService.readImage(FileUtils.getPath(this, data.getData()), Constants.DEFAULT_IMGSAMPLE_SIZE);
            } else if (requestCode == Constants.REQUST_PHOTO_IMG) {
                File screenshot = new File(ImgStoreService.getTempImgPath());
                // With no temp file there is no photo to read, so nothing is added.
                if (!screenshot.exists()) {
                    return;
                }
                bitmap = ImgStoreService.readImage(screenshot.getPath(), Constants.DEFAULT_IMGSAMPLE_SIZE);
            } else if (requestCode == Constants.REQUEST_CODE_TAKE_VIDEO) {
                if (data.getData() != null) {
                    String path = MediaUtils.getMediaPath(EventSetActivity.this, data.getData());
                    if (StringUtils.isNotBlank(path)) {
                        try {
                            // The recorded video is copied into the image store, and the returned
                            // path is appended to videoPaths and shown as a video tile.
                            String videoPath = ImgStoreService.saveImage(new File(path));
                            videoPaths = StringUtils.isBlank(videoPaths) ? videoPath : videoPaths + COMMA + videoPath;
                            showImg(videoPath, 3, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            prompt("视频保存失败，请重试");
                        }
                    }
                }
            }

            if (bitmap != null) {
                // Picked and camera photos are recompressed at the "route_photoquality" preference
                // (default CONFIG_PHOTOQUALITY_MEDIUM), then the new path is appended to imgPathss
                // and shown.
                String path = ImgStoreService.compressAndSaveImage(bitmap, AppPrefs.getSharedInt(this, "route_photoquality", Constants.CONFIG_PHOTOQUALITY_MEDIUM));
                imgPathss = imgPathss == null ? path : imgPathss + COMMA + path;
                showImg(path, 1, 0);
            }
        } catch (Exception e) {
            // A failed read or save is logged and nothing is added to the form.
            Logger.error(e);
        }
    }

}
