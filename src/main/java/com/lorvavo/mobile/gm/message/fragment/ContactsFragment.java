/*
 * Shows the logged-in user's department contacts and a group list in two switchable panes, each
 * filled from rows cached in a local ORMLite database. On creation, loadUsers and loadGroup fill
 * the shared backing lists from the database, and then switchUI shows the pane chosen by
 * currentIndex. A pull-to-refresh starts a fetch for the current pane. Its callback posts a
 * message to mHandler, which reloads that pane from the database and stops the spinner. A local
 * broadcast carrying the group action also triggers refreshGroup, and scroll listeners keep
 * pull-to-refresh enabled only while the visible content is at its top.
 */
package com.lorvavo.mobile.gm.message.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.adapter.DeptManagerListAdapter;
import com.lorvavo.mobile.gm.message.adapter.DeptUserListAdapter;
import com.lorvavo.mobile.gm.message.adapter.GroupAdapter;
import com.lorvavo.mobile.gm.message.adapter.GroupUserListAdapter;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.Group;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.message.domain.UserManager;
import com.lorvavo.mobile.gm.message.listener.StoreContactsListener;
import com.lorvavo.mobile.gm.message.utils.ContactsUtils;
import com.lorvavo.mobile.gm.message.utils.GroupUtils;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.message.widget.ListViewForScrollView;
import com.lorvavo.mobile.gm.net.VolleyCallBack;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.widget.CustomScrollView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, View.OnClickListener {
    private static final int CREATE_GROUP_REQUEST = 111;
    /**
     * Message codes posted to mHandler by the refresh callbacks. Each SUCCESS code reloads its
     * pane from the database and each ERROR code shows a toast; all four end the refresh spinner.
     */
    private static final int REFRESH_USER_SUCCESS = 2;
    private static final int REFRESH_USER_ERROR = 3;
    private static final int REFRESH_GROUP_SUCCESS = 4;
    private static final int REFRESH_GROUP_ERROR = 5;

    private SwipeRefreshLayout mSwipeRefresh;
    ListViewForScrollView mLvUserList;
    ListView mLvGroupList;//群组列表
    private ImageView mIvPortrait;
    private TextView mTvName;
    ListViewForScrollView mLvManagerList ;
    private GroupUserListAdapter mUserListAdapter;
    private GroupAdapter mGroupAdapter;
    /**
     * Backing list of DeptUserListAdapter. loadUsers clears it and refills it with the users whose
     * dept_id matches the login user's department.
     */
    private List<User> mUserList = new ArrayList<>();
    /**
     * Backing list of DeptManagerListAdapter, filled by loadUsers with the same dept_id filter as
     * mUserList.
     */
    private List<UserManager> mManagerList = new ArrayList<>();
    private List<Group> mGroupList = new ArrayList<>();
    private List<User> mUsers = new ArrayList<>();
    /**
     * Backing list of the group adapter. loadGroup replaces its contents in place, so the adapter
     * keeps the same list instance.
     */
    private List<Group> mGroups = new ArrayList<>();
    private LinearLayout mLlContacts;
    TextView mTvPrivateChat;
    TextView mTvGroupChat;
    LinearLayout mLlGroupContainer;
    private DeptManagerListAdapter mManagerAdapter;
    private DeptUserListAdapter mUserAdapter;
    private Context mContext;
    //0：联系人 1：群组
    private int currentIndex;
    private LoginUser mLoginUser;
    private LocalBroadcastManager mBroadcastManager;
    private GroupActionReceiver mGroupActionReceiver;
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment. The refresh callbacks reach the views only through this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every handled code ends with setRefreshing(false), so the spinner stops on success
            // and on failure. Unknown codes are ignored and leave the spinner running.
            switch (msg.what) {
                case REFRESH_USER_SUCCESS:
                    loadUsers();
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case REFRESH_USER_ERROR:
                    SToast.show(mContext, "刷新联系人失败,请检查网络后再试");
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case REFRESH_GROUP_SUCCESS:
                    loadGroup();
                    mSwipeRefresh.setRefreshing(false);
                    break;
                case REFRESH_GROUP_ERROR:
                    SToast.show(mContext, "刷新群组失败,请检查网络后再试");
                    mSwipeRefresh.setRefreshing(false);
                    break;

            }
        }
    };


    CustomScrollView mSvContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.fragment_contact, null);
        // Must be set before initViews and initData, because loadUsers and loadGroup build their
        // DatabaseHelper from mContext.
        mContext = getActivity();
        initViews(rootView);
        initData();
        return rootView;
    }

    private void initViews(View rootView) {
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        mLlContacts = (LinearLayout) rootView.findViewById(R.id.ll_contacts);
        mRlGroup = (RelativeLayout) rootView.findViewById(R.id.rl_group);
        mLvManagerList = (ListViewForScrollView) rootView.findViewById(R.id.lv_managers);
        mLvUserList = (ListViewForScrollView) rootView.findViewById(R.id.lv_users);
        mIvPortrait = (ImageView) rootView.findViewById(R.id.iv_portrait);
        mTvName = (TextView) rootView.findViewById(R.id.tv_name);
        mLvGroupList = (ListView) rootView.findViewById(R.id.lv_group_list);
        mLlGroupContainer = (LinearLayout) rootView.findViewById(R.id.ll_group_container);
        mTvPrivateChat = (TextView) rootView.findViewById(R.id.tv_private_chat);
        mTvGroupChat = (TextView) rootView.findViewById(R.id.tv_group_chat);
        mSvContainer = (CustomScrollView) rootView.findViewById(R.id.sv_container);


        // Assumes a login user already exists; the header shows that user's department name.
        String deptName = AppContext.getLoginUser().getDeptName();
        mTvName.setText(deptName);
        mTvPrivateChat.setOnClickListener(this);
        mTvGroupChat.setOnClickListener(this);
        mUserListAdapter = new GroupUserListAdapter(mUsers);
        mLvUserList.setAdapter(mUserListAdapter);
        mGroupAdapter = new GroupAdapter(mGroups);
        mLvGroupList.setAdapter(mGroupAdapter);

        mLvUserList.setOnScrollListener(this);
        mLvGroupList.setOnScrollListener(this);
        mSwipeRefresh.setOnRefreshListener(this);
        // loadUsers reads the department id from mLoginUser, so this has to be set before initData
        // runs.
        mLoginUser = AppContext.getLoginUser();


        mManagerAdapter = new DeptManagerListAdapter(mManagerList);
        mLvManagerList.setAdapter(mManagerAdapter);
        // ACTION_DIAL opens the dialer with the manager's number filled in but does not place the
        // call. For example, a phone value of 12345 becomes the URI tel:12345.
        mManagerAdapter.setOnButtonClickListener(new DeptManagerListAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(UserManager manager, View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + manager.getPhone());
                intent.setData(data);
                startActivity(intent);
            }
        });


        // These adapters replace the ones set just above, so mLvUserList ends up showing mUserList
        // through DeptUserListAdapter, and mLvGroupList shows mGroups, which loadGroup fills.
        mUserAdapter = new DeptUserListAdapter(mUserList);
        mLvUserList.setAdapter(mUserAdapter);
        mGroupAdapter = new GroupAdapter(mGroups);
        mLvGroupList.setAdapter(mGroupAdapter);
        // Same dial behaviour as the manager list, using the tapped user's phone number.
        mUserAdapter.setOnButtonClickListener(new DeptUserListAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(User user, View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + user.getPhone());
                intent.setData(data);
                startActivity(intent);
            }
        });

        mLvGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group item = (Group) mGroupAdapter.getItem(position);

            }
        });

        // Pull-to-refresh is allowed only while the outer scroll container is at offset 0. Any
        // positive t, for example 40 after a small scroll, disables it, so a downward drag scrolls
        // the content back instead of starting a refresh.
        mSvContainer.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {

                // The last decision is kept in the enable field.
                enable = t == 0;
                mSwipeRefresh.setEnabled(enable);
            }
        });
        // Replaces the listener that was set to this fragment on mLvGroupList earlier. Its test
        // matches the fragment's own onScroll.
        mLvGroupList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                View firstChild = view.getChildAt(firstVisibleItem);
                // Enables refresh only when position 0 is the first visible item and the child
                // looked up at that index is either absent or flush with the top; otherwise it
                // disables refresh.
                if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0)) {
                    mSwipeRefresh.setEnabled(true);
                } else {
                    mSwipeRefresh.setEnabled(false);
                }
            }
        });
        mSwipeRefresh.setOnRefreshListener(this);
    }


    /**
     * Loads run before switchUI, so both panes already hold cached database rows when the first
     * tab is shown. The receiver is registered last and is removed in onDestroyView.
     */
    private void initData() {
        loadUsers();
        loadGroup();
        switchUI();
        registerReceiver();


    }


    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process reach the receiver.
     * onDestroyView unregisters it, and each new view registers a fresh instance.
     */
    private void registerReceiver() {
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mGroupActionReceiver = new GroupActionReceiver();
        IntentFilter groupActionFilter = new IntentFilter();
        groupActionFilter.addAction("com.lorvavo.mobile.manager.GROUP_ACTION");
        mBroadcastManager.registerReceiver(mGroupActionReceiver, groupActionFilter);
    }

    /**
     * Holds the last at-top result from the outer scroll container.
     */
    private boolean enable;
    private RelativeLayout mRlGroup;


    /**
     * Toggles which pane is visible and swaps the two tab colours, so the selected tab is white
     * text on green. Values of currentIndex other than 0 or 1 leave the UI unchanged.
     */
    private void switchUI() {
        switch (currentIndex) {
            case 0:
                mLlContacts.setVisibility(View.VISIBLE);
                mLlGroupContainer.setVisibility(View.GONE);
                mTvPrivateChat.setTextColor(Color.WHITE);
                mTvPrivateChat.setBackgroundColor(getResources().getColor(R.color.bg_global_green));
                mTvGroupChat.setTextColor(Color.BLACK);
                mTvGroupChat.setBackgroundColor(Color.WHITE);
                break;
            case 1:
                mLlContacts.setVisibility(View.GONE);
                mLlGroupContainer.setVisibility(View.VISIBLE);
                mTvGroupChat.setTextColor(Color.WHITE);
                mTvGroupChat.setBackgroundColor(getResources().getColor(R.color.bg_global_green));
                mTvPrivateChat.setTextColor(Color.BLACK);
                mTvPrivateChat.setBackgroundColor(Color.WHITE);
                break;
        }
    }


    /**
     * Builds a new DatabaseHelper on every call. It runs two independent queries keyed on the
     * login user's dept_id. Each list is shown only when its query returns rows, and is hidden
     * when the query returns nothing or throws. For example, 3 users and 0 managers leave the user
     * list visible and the manager list gone.
     */
    private void loadUsers() {

        DatabaseHelper helperP = new DatabaseHelper(mContext);
        //==========================   查询联系人  =====================================
        mUserList.clear();
        try {
            Dao<User, Integer> userDao = helperP.getDao(User.class);
            // notifyDataSetChanged runs only in the non-empty branch. The empty branch hides the
            // list instead, so the cleared backing list is never displayed with stale rows.
            List<User> userList = userDao.queryBuilder().where().eq("dept_id", mLoginUser.getDeptId()).query();
            if (userList.size() > 0) {
                mUserList.addAll(userList);
                mLvUserList.setVisibility(View.VISIBLE);
                mUserAdapter.notifyDataSetChanged();
            } else {
                mLvUserList.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            mLvUserList.setVisibility(View.GONE);
        }
        //==========================   查询管理人员  =====================================
        mManagerList.clear();
        try {
            Dao<UserManager, Integer> userManageriDao = helperP.getDao(UserManager.class);
            List<UserManager> userManagerList = userManageriDao.queryBuilder().where().eq("dept_id", mLoginUser.getDeptId()).query();
            if (userManagerList.size() > 0) {
                mManagerList.addAll(userManagerList);
                mLvManagerList.setVisibility(View.VISIBLE);
                mManagerAdapter.notifyDataSetChanged();
            } else {
                mLvManagerList.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed manager query hides only the manager list; the user results above remain as
            // loaded.
            mLvManagerList.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every cached group with no user or department filter. mGroups is replaced only when
     * the query returns a list. If a SQLException is thrown, the previous contents and the adapter
     * stay as they were.
     */
    private void loadGroup() {

        DatabaseHelper helperP = new DatabaseHelper(mContext);
        try {
            Dao<Group, Integer> groupDao = helperP.getDao(Group.class);
            List<Group> groups = groupDao.queryForAll();
            if (groups != null) {
                mGroups.clear();
                mGroups.addAll(groups);
                mGroupAdapter.notifyDataSetChanged();
                changeConversationList(groups);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void changeConversationList(List<Group> groups) {

    }

    /**
     * The refresh target follows the visible tab: 0 refreshes contacts and 1 refreshes groups.
     */
    @Override
    public void onRefresh() {
        if (currentIndex == 0) {
            refreshUsers();
        } else if (currentIndex == 1) {
            refreshGroup();
        }
    }

    /**
     * Both outcomes go through mHandler, so loadUsers and the spinner update run on the handler's
     * thread rather than in the callback.
     */
    private void refreshUsers() {
        ContactsUtils.getUserByDeptId(getActivity(), new StoreContactsListener() {
            @Override
            public void onSuccess() {
                mHandler.sendEmptyMessage(REFRESH_USER_SUCCESS);
            }

            @Override
            public void onError() {
                mHandler.sendEmptyMessage(REFRESH_USER_ERROR);
            }
        });
    }

    private void refreshGroup() {
        LoginUser temp = AppContext.getLoginUser();
        // Requests the group list for the current login user's id. The response is handled in the
        // VolleyCallBack below.
        GroupUtils.getGroupList(getActivity(), temp.getId(), 2, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.d("getGroupList", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On the OK code, the cached group table is replaced entirely. Every existing
                    // row is deleted and then one Group row is created for each element of result;
                    // for example, an array of 3 objects produces 3 inserts. An empty array leaves
                    // the table empty.
                    if (jsonObject.getInt("code") == Constants.JSON_RESULT_OK) {
                        //成功
                        DatabaseHelper helper = DatabaseHelper.getHelper(mContext);
                        Dao<Group, Integer> groupDao = helper.getDao(Group.class);
                        // The delete has to come before the inserts, otherwise rows from an
                        // earlier refresh would remain next to the new ones.
                        groupDao.delete(groupDao.queryForAll());
                        JSONArray result = jsonObject.getJSONArray("result");
                        if (result != null && result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                Group group = new Group(result.getJSONObject(i));
                                groupDao.create(group);
                            }
                        }
                        // Posted only after all inserts finish, so loadGroup reads the complete
                        // new set.
                        mHandler.sendEmptyMessage(REFRESH_GROUP_SUCCESS);
                    } else {
                        //失败
                        mHandler.sendEmptyMessage(REFRESH_GROUP_ERROR);
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(REFRESH_GROUP_SUCCESS);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network failure is logged and then reported through the same error code as a
                // non-OK response.
                LogService.log(error.toString());
                mHandler.sendEmptyMessage(REFRESH_GROUP_ERROR);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    /**
     * Shared pull-to-refresh gate with the same at-top test as the group list. Because the group
     * list's listener was replaced, this method now serves mLvUserList.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0)) {
            mSwipeRefresh.setEnabled(true);
        } else {
            mSwipeRefresh.setEnabled(false);
        }
    }

    /**
     * A tab tap only changes currentIndex and the visible pane. It does not reload data, because
     * both panes were loaded in initData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_private_chat:
                currentIndex = 0;
                switchUI();
                break;
            case R.id.tv_group_chat:
                currentIndex = 1;
                switchUI();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in initData, so a recreated view does not leave an earlier
        // receiver registered.
        mBroadcastManager.unregisterReceiver(mGroupActionReceiver);
    }


    /**
     * Refreshes groups whenever the group action arrives, whichever tab is visible. The action is
     * checked again inside onReceive even though the filter matches only that action.
     */
    private class GroupActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvavo.mobile.manager.GROUP_ACTION")) {
                refreshGroup();

            }
        }
    }
}
