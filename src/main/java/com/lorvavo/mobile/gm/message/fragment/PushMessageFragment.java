/*
 * Lists the logged-in user's push messages from the local database, unread first, and reacts to
 * local broadcasts and EventBus events while its view exists. initData fills mList, the adapter's
 * backing list, with two queries ordered by autoId descending. Tapping an unread item marks it
 * read in the database, lowers the stored push count, updates the launcher badge and cancels its
 * notification, and then a dialog shows the item. Broadcasts reload the list when a message
 * arrives and show or hide the robot image when speech starts or stops.
 */
package com.lorvavo.mobile.gm.message.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.activity.MessageActivity;
import com.lorvavo.mobile.gm.message.adapter.PushMessageAdapter;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.DlgHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PushMessageFragment extends Fragment {

    private LocalBroadcastManager mLocalBroadcastManager;
    private MessageArriveReceiver mMessageArriveReceiver;
    private SpeakStartReceiver mSpeakStartReceiver;
    private SpeakStopReceiver mSpeakStopReceiver;
    private ImageView mIvRobot;
    private ListView mLvNotice;
    /**
     * Created in initData and reused later by MessageArriveReceiver for its reload query.
     */
    private DatabaseHelper mHelper;
    private PushMessageAdapter mAdapter;
    private TtsUtils mTtsUtils;
    /**
     * Backing list of PushMessage adapter. initData and MessageArriveReceiver clear and refill it
     * in place, and onGetStickyEvent removes entries from it.
     */
    private List<PushMessage> mList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.fragment_push_message, null);
        // Must run before initData. initData passes mIvRobot to the adapter and sets the adapter
        // on mLvNotice, and both views are found here.
        initViews(rootView);
        initData();
        // Registered after initData so mAdapter already exists when onGetStickyEvent runs.
        // Unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        return rootView;
    }

    private void initViews(View rootView) {
        mLvNotice = (ListView) rootView.findViewById(R.id.lv_push_message);
        mIvRobot = (ImageView) rootView.findViewById(R.id.iv_robot);
        // Glide.with(this) ties the GIF load to this fragment's lifecycle.
        Glide.with(this).asGif().load(R.drawable.robot).into(mIvRobot);
        mTtsUtils = TtsUtils.getInstance(getActivity());
        mLvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PushMessage item = (PushMessage) mAdapter.getItem(position);
                // Only unread items change state. Read items still trigger the redraw, the
                // initPoint call and the dialog below.
                if (!item.isRead()) {
                    item.setRead(true);
                    DatabaseHelper helper = new DatabaseHelper(RouteApp.getContext());
                    try {
                        helper.getDao(PushMessage.class).update(item);
                        String id1 = "";
                        LoginUser loginUser = AppContext.getLoginUser();
                        if (loginUser != null) {
                            id1 = String.valueOf(loginUser.getId());
                        }
                        SharedPreferences config = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                        // Counts are stored per user in the "config" preferences under keys
                        // suffixed with the user's id. The inner count is read only to compute the
                        // badge total.
                        int push = config.getInt("pushMessageCount_" + id1, 0);
                        int inner = config.getInt("messageCount_" + id1, 0);
                        SharedPreferences.Editor edit = config.edit();
                        // Decrements the push count and floors it at 0. For example, push 3 and
                        // inner 4 store 2 and set the badge to 6, while push 0 stays 0.
                        push = push > 0 ? push - 1 : 0;
                        edit.putInt("pushMessageCount_" + id1, push < 0 ? 0 : push);
                        ShortcutBadger.applyCount(getActivity(), inner + push);
                        // commit writes synchronously, so the new count is saved before the
                        // notification is cancelled.
                        edit.commit();
                        // The notification id is parsed from the message type. A non-numeric type
                        // throws here and is logged below, after the database update and the count
                        // change have already taken effect.
                        RouteApp.notificationManager.cancel(Integer.parseInt(item.getType()));
                    } catch (Exception e) {
                        LogService.log(e);
                    }
                }
                mAdapter.notifyDataSetChanged();
                ((MessageActivity) getActivity()).initPoint();
                // Opens the message dialog for the tapped item, whether or not it was unread.
                DlgHelper.pushMessageDialog(getActivity(), item);

            }
        });
        mIvRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTtsUtils.stop();
            }
        });
        // 注册广播接收器
        registerBroadcastReceiver();

    }

    /**
     * Unread messages come first and read ones follow, each group newest first by autoId. When no
     * user is logged in, both lists stay empty and the adapter starts with no rows.
     */
    private void initData() {
        mHelper = new DatabaseHelper(getActivity());
        try {
            List<PushMessage> list = new ArrayList<>();
            List<PushMessage> listRead = new ArrayList<>();
            Dao<PushMessage, Integer> dao = mHelper.getDao(PushMessage.class);
            if (AppContext.getLoginUser() != null) {
                // Both queries use the same user id filter and differ only in isRead. For example,
                // unread autoIds 9 and 7 plus read autoId 8 display in the order 9, 7, 8.
                list = dao.queryBuilder().orderBy("autoId", false).where().eq("id", AppContext.getLoginUser().getId()).and().eq("isRead", false).query();
                listRead = dao.queryBuilder().orderBy("autoId", false).where().eq("id", AppContext.getLoginUser().getId()).and().eq("isRead", true).query();
            }
            mList.clear();
            if (list != null) {
                mList.addAll(list);
            }
            mList.addAll(listRead);
            mAdapter = new PushMessageAdapter(mList, mIvRobot);
            mLvNotice.setAdapter(mAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * INVISIBLE keeps the robot's layout space, so hiding it does not shift the rest of the
     * layout.
     */
    public void showRobot(boolean isShow) {
        if (isShow) {
            mIvRobot.setVisibility(View.VISIBLE);
        } else {
            mIvRobot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delivered on the main thread. remove() drops the first entry equal to the posted message and
     * leaves the list unchanged if none matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(PushMessage message) {
        if (message != null) {
            mList.remove(message);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterBroadcastReceiver();
        EventBus.getDefault().unregister(this);
    }

    /**
     * All three receivers are registered with LocalBroadcastManager, so only in-process broadcasts
     * on these actions reach them. The same manager instance is used to unregister them in
     * onDestroyView.
     */
    private void registerBroadcastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // 消息到达广播
        IntentFilter intentFilter = new IntentFilter("com.lorvavo.mobile.gm.MESSAGE_ARRIVE");
        mMessageArriveReceiver = new MessageArriveReceiver();

        // 语音开始广播
        IntentFilter intentFilter1 = new IntentFilter("com.lorvavo.mobile.gm.SPEAK_START");
        mSpeakStartReceiver = new SpeakStartReceiver();
        // 语音停止广播
        IntentFilter intentFilter2 = new IntentFilter("com.lorvavo.mobile.gm.SPEAK_STOP");
        mSpeakStopReceiver = new SpeakStopReceiver();

        //注册广播接收器
        mLocalBroadcastManager.registerReceiver(mMessageArriveReceiver, intentFilter);
        mLocalBroadcastManager.registerReceiver(mSpeakStartReceiver, intentFilter1);
        mLocalBroadcastManager.registerReceiver(mSpeakStopReceiver, intentFilter2);

    }

    /**
     * 注销广播接收器
     */
    private void unregisterBroadcastReceiver() {
        mLocalBroadcastManager.unregisterReceiver(mMessageArriveReceiver);
        mLocalBroadcastManager.unregisterReceiver(mSpeakStartReceiver);
        mLocalBroadcastManager.unregisterReceiver(mSpeakStopReceiver);
    }

    /**
     * Only the in-memory flags change, so every row redraws as read. No database row is updated
     * here.
     */
    public void updateData() {
        for (PushMessage message : mList) {
            message.setRead(true);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class SpeakStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRobot(false);
        }
    }

    private class SpeakStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRobot(true);
        }
    }

    /**
     * Reloads every message for the login user in one query ordered by autoId descending. Unlike
     * initData, unread messages are not placed first. If no user is logged in, the list is
     * emptied.
     */
    private class MessageArriveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                List<PushMessage> list = new ArrayList<>();
                Dao<PushMessage, Integer> dao = mHelper.getDao(PushMessage.class);
                if (AppContext.getLoginUser() != null) {
                    list = dao.queryBuilder().orderBy("autoId", false).where().eq("id", AppContext.getLoginUser().getId()).query();
                }
                if (list != null) {
                    mList.clear();
                    for (PushMessage bean : list) {
                        // 跳过类型为 555 的消息
                        if (!bean.getType().equals("555")) {
                            mList.add(bean);
                        }
                    }
                }

                // Called even when the query throws nothing new, so the list always redraws after
                // a reload.
                mAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
