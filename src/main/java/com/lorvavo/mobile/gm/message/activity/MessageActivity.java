package com.lorvavo.mobile.gm.message.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.adapter.MessagePagerAdapter;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.Group;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.fragment.ContactsFragment;
import com.lorvavo.mobile.gm.message.fragment.PushMessageFragment;
import com.lorvavo.mobile.gm.message.utils.GroupUtils;
import com.lorvavo.mobile.gm.message.utils.NToast;
import com.lorvavo.mobile.gm.message.widget.DragPointView;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the important-notice and contacts pages in one ViewPager. The adapter gets two fragments,
 * but tabs and the title switch know positions 0 to 2.
 */
public class MessageActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, DragPointView.OnDragListencer {
    private ViewPager mViewPager;
    private int currentPager = 0;


    private ImageView mIvBack, mIvImportantNotice, mIvChat, mIvContact,mIvNotify;
    private LinearLayout mLlContactList, mLlNotify;
    private RelativeLayout mLlImportantNotice, mLlChat;
    private TextView mTvTitle, mTvImportantNotice, mTvChat, mTvContact,mTvNotify;
    private FrameLayout flSearch;

    private DragPointView mNoticeNum;
    private LinearLayout mIlSearch;
    private DragPointView mUnreadNumView;
    private ImgBtn mHeadDownload;
    private MessagePagerAdapter mAdapter;

    private Context mContext;
    private List<Fragment> mFragments = new ArrayList<Fragment>();

    private String cacheToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        mContext = this;
        // Starts the group download before the views exist. Its callback writes only to the
        // database, never to views, so the order is harmless.
        this.getGroupList();
        initViewPager();
        initViews();
        changeTextViewColor();
        changeSelectedTabState(0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the badge reflects counts changed while another screen was in
        // front.
        initPoint();
    }

    /**
     * Shows the per-user important-notice count stored under "pushMessageCount_" plus the user id.
     * With no logged-in user the key becomes "pushMessageCount_". Counts above 99 show "99", and
     * zero or less hides the badge.
     */
    public void initPoint() {
        SharedPreferences config = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        LoginUser user = AppContext.getLoginUser();
        String startKey = "";
        if (user != null) {
            startKey = String.valueOf(user.getId());
        }
        int messageCount = config.getInt("pushMessageCount_"+startKey, 0);
        if (messageCount > 0) {
            mNoticeNum.setVisibility(View.VISIBLE);
            mNoticeNum.setText(messageCount > 99 ? "99" : messageCount + "");
        }else{
            mNoticeNum.setVisibility(View.INVISIBLE);
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.main_vp);
        mFragments.add(new PushMessageFragment());
        mFragments.add(new ContactsFragment());
        mAdapter = new MessagePagerAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 is more than the two pages need, so both fragments stay alive when
        // switching tabs.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(this);
    }


    private void initViews() {
        mHeadDownload = (ImgBtn) findViewById(R.id.head_download);
        flSearch = (FrameLayout) findViewById(R.id.fl_search);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIlSearch = (LinearLayout) findViewById(R.id.ll_search);
        mUnreadNumView = (DragPointView) findViewById(R.id.chat_num);

        mLlImportantNotice = (RelativeLayout) findViewById(R.id.important_notice);
        mLlChat = (RelativeLayout) findViewById(R.id.chat);
        mLlContactList = (LinearLayout) findViewById(R.id.contact_list);
        mLlNotify = (LinearLayout) findViewById(R.id.notify);

        mNoticeNum=(DragPointView)findViewById(R.id.notice_num);

        mIvImportantNotice = (ImageView) findViewById(R.id.tab_img_important_notice);
        mIvChat = (ImageView) findViewById(R.id.tab_img_chat);
        mIvContact = (ImageView) findViewById(R.id.tab_img_contact);
        mIvNotify = (ImageView) findViewById(R.id.tab_img_notify);

        mTvImportantNotice = (TextView) findViewById(R.id.tab_text_important_notice);
        mTvChat = (TextView) findViewById(R.id.tab_text_chat);
        mTvContact = (TextView) findViewById(R.id.tab_text_contact);
        mTvNotify = (TextView) findViewById(R.id.tab_text_notify);

        mHeadDownload.setOnClickListener(this);
        mUnreadNumView.setOnClickListener(this);
        mUnreadNumView.setDragListencer(this);

        // Dragging the notice badge away marks the user's unread PushMessage rows as read. It then
        // refreshes page 0, zeroes the stored notice count and republishes the badge.
        mNoticeNum.setDragListencer(new DragPointView.OnDragListencer(){
            @Override
            public void onDragOut() {
                SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                LoginUser user = AppContext.getLoginUser();
                String startKey = "";
                if (user != null) {
                    startKey = String.valueOf(user.getId());
                }
                // 将重要通知设为已读状态
                mNoticeNum.setVisibility(View.GONE);
                DatabaseHelper dbHelper = new DatabaseHelper(MessageActivity.this);
                // 将所有未读消息全部设置为已读
                try {
                    Dao<PushMessage, Integer> pushMessageDao = dbHelper.getDao(PushMessage.class);
                    UpdateBuilder<PushMessage, Integer> updateBuilder = pushMessageDao.updateBuilder();
                    updateBuilder.setWhere(user == null ? updateBuilder.where().eq("isRead", false)
                            : updateBuilder.where().eq("isRead", false).and().eq("id", user.getId()));
                    updateBuilder.updateColumnValue("isRead", true);
                    updateBuilder.update();
                    ((PushMessageFragment) mFragments.get(0)).updateData();
                    SharedPreferences.Editor editor = config.edit();
                    editor.putInt("pushMessageCount_"+startKey, 0);
                    int messageCount = config.getInt("messageCount_"+startKey, 0);
                    // The launcher badge is reset to the separate "messageCount_" value, so only
                    // the notice share is dropped from it.
                    ShortcutBadger.applyCount(MessageActivity.this, messageCount);
                    editor.commit();
                    // Sticky, so subscribers registered after this moment still receive "clear".
                    EventBus.getDefault().postSticky("clear");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        mIvBack.setOnClickListener(this);
        mIlSearch.setOnClickListener(this);
        mLlImportantNotice.setOnClickListener(this);
        mLlChat.setOnClickListener(this);
        mLlContactList.setOnClickListener(this);
        mLlNotify.setOnClickListener(this);


        // Runs last in initViews because initData may open a chat and needs the views bound.
        initData();
    }


    //初始化数据
    protected void initData() {
        getConversationPush();//如果是从点通知栏的消息进来则处理Intent,没有则什么都不做

        getPushMessage();

        Intent intent = getIntent();
        if(!TextUtils.isEmpty(intent.getStringExtra("type"))){
            startChat(intent);
        }
    }

    /**
     * Resets every tab to its normal icon and grey text. changeSelectedTabState then highlights
     * just one, so call this first.
     */
    private void changeTextViewColor() {
        mIvImportantNotice.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_important_notice));
        mIvChat.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_chat));
        mIvContact.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_contacts));
        mIvNotify.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_notify));

        mTvImportantNotice.setTextColor(Color.parseColor("#555555"));
        mTvChat.setTextColor(Color.parseColor("#555555"));
        mTvContact.setTextColor(Color.parseColor("#555555"));
        mTvNotify.setTextColor(Color.parseColor("#555555"));
    }

    /**
     * Sets the title, highlight and search bar for the given page. Any other position leaves all
     * tabs unhighlighted.
     */
    private void changeSelectedTabState(int position) {
        switch (position) {
            case 0:
                mTvTitle.setText("重要通知");
                mHeadDownload.setVisibility(View.INVISIBLE);
                mTvImportantNotice.setTextColor(Color.parseColor("#22b04e"));
                mIvImportantNotice.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_important_notice_hover));
                flSearch.setVisibility(View.GONE);
                break;
            case 1:
                mTvTitle.setText("消息");
                mHeadDownload.setVisibility(View.INVISIBLE);
                mTvChat.setTextColor(Color.parseColor("#22b04e"));
                mIvChat.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_chat_hover));
                flSearch.setVisibility(View.GONE);
                break;
            case 2:
                mTvTitle.setText("通讯录");
                mHeadDownload.setVisibility(View.INVISIBLE);
                mTvContact.setTextColor(Color.parseColor("#22b04e"));
                mIvContact.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_contacts_hover));
                flSearch.setVisibility(View.VISIBLE);
                break;
        }
    }

    //如果是从点通知栏的消息进来则处理Intent,没有则什么都不做
    private void getConversationPush() {
        if (getIntent() != null && getIntent().hasExtra("PUSH_CONVERSATIONTYPE") && getIntent().hasExtra("PUSH_TARGETID")) {
            String conversationType = getIntent().getStringExtra("PUSH_CONVERSATIONTYPE");
            String targetId = getIntent().getStringExtra("PUSH_TARGETID");
        }
    }

    //push跳转
    private void getPushMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            // getScheme() or getPath() can be null on some data URIs. This check calls them
            // without a guard.
            if (intent.getData() != null && intent.getData().getScheme().equals("rong") && intent.getData().getPath().contains("push_message")) {
                // Assumes a logged-in user. getLoginUser() is not null-checked here, unlike in
                // initPoint.
                cacheToken = AppContext.getLoginUser().getRyToken();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.important_notice:
                // setCurrentItem triggers onPageSelected, which also updates the search bar. The
                // explicit visibility change only matters when the page is already current.
                mViewPager.setCurrentItem(0);
                flSearch.setVisibility(View.GONE);
                break;
            case R.id.chat:
                mViewPager.setCurrentItem(1);
                flSearch.setVisibility(View.GONE);
                break;
            case R.id.contact_list:
                // Position 2 is beyond the two-fragment adapter, so ViewPager clamps it to the
                // last page.
                mViewPager.setCurrentItem(2);
                flSearch.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        changeTextViewColor();
        changeSelectedTabState(position);
        // Recorded for reference only. No shown code reads currentPager.
        currentPager = position;
    }


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Order decides which extra wins: "systemconversation" first, then "type", then a plain
        // "position" defaulting to 0.
        if (intent.getBooleanExtra("systemconversation", false)) {
            mViewPager.setCurrentItem(1, false);
        } else if(!TextUtils.isEmpty(intent.getStringExtra("type"))){
            startChat(intent);
        } else {
            int position = intent.getIntExtra("position", 0);
            mViewPager.setCurrentItem(position);
            // The notices page is reloaded when targeted, because pages are kept alive and would
            // otherwise show stale rows.
            if (position == 0) {
                ((PushMessageFragment)mFragments.get(0)).updateData();
            }
        }

    }

    private void startChat(Intent intent) {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDragOut() {
        mUnreadNumView.setVisibility(View.GONE);
        NToast.shortToast(mContext, getString(R.string.clear_success));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the visible page's fragment, since this activity handles none
        // itself.
        if(mAdapter.getItem(mViewPager.getCurrentItem())!=null){
            mAdapter.getItem(mViewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the local Group table with the server list for the user. Rows are deleted only
     * after a success code, so a failed request keeps the old groups. An empty result leaves the
     * table empty.
     */
    private void getGroupList(){
        LoginUser loginUser = AppContext.getLoginUser();
        if(loginUser!=null){
            final DatabaseHelper helper = new DatabaseHelper(this);
            GroupUtils.getGroupList(RouteApp.getContext(), loginUser.getId(), 2,new VolleyCallBack() {
                @Override
                public void onSuccess(String json) {
                    JSONObject jsonObject;
                    try{
                        jsonObject = new JSONObject(json);
                        if(jsonObject.getInt("code") == Constants.JSON_RESULT_OK){
                            Dao<Group, Integer> groupDao = helper.getDao(Group.class);
                            groupDao.delete(groupDao.queryForAll());
                            JSONArray groups = jsonObject.getJSONArray("result");
                            if(groups!=null && groups.length()>0){
                                for(int index = 0;index < groups.length(); index ++){
                                    Group group= new Group(groups.getJSONObject(index));
                                    groupDao.create(group);
                                }
                            }
                        }
                    }catch (Exception e){
                    }
                }
                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }
}
