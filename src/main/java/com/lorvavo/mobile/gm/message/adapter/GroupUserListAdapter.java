/*
 * Lists group members and lets the user start a call with any of them. getView builds or reuses
 * rows through a ViewHolder, shows each member's name and portrait, and attaches the video and
 * audio icon listeners once per inflated row. A tap builds a TrtcPostEntity from the row's User
 * and the login user, serialises it with Gson, and posts it to getUserSign as the form field
 * jsonStr. The reply or error is only logged. The two call paths differ only in trtcType: 1 for
 * video and 2 for audio.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.message.domain.TrtcPostEntity;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.net.VolleyCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupUserListAdapter extends BaseAdapter{
    private List<User> mList;

    /**
     * Read once in the constructor, so every later call request uses this snapshot as the caller's
     * id.
     */
    private LoginUser loginUser;

    public GroupUserListAdapter(List<User> list) {
        this.mList = list;
        loginUser = AppContext.getLoginUser();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Only a null view inflates a row and attaches listeners. A non-null view is assumed to be
        // one made here, because its tag is cast back to ViewHolder.
        if (view == null) {
            view = View.inflate(RouteApp.getContext(), R.layout.item_group_user_list, null);
            holder = new ViewHolder();
            holder.userName = view.findViewById(R.id.tv_name);
            holder.portrait = view.findViewById(R.id.iv_portrait);
            holder.rtcVideo = view.findViewById(R.id.iv_rtc_video);
            holder.rtcAudio = view.findViewById(R.id.iv_rtc_audio);
            holder.rtcVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is looked up at tap time from holder.position rather than from the
                    // position in effect when the listener was created.
                    User user = mList.get(holder.position);
                    TrtcPostEntity trtcPostEntity = new TrtcPostEntity();
                    trtcPostEntity.unitCode = user.getUnitCode();
                    trtcPostEntity.fromID = loginUser.getId();
                    // fromType 2 and reqType 1 are the same for both icons; trtcType 1 marks this
                    // request as the video one.
                    trtcPostEntity.fromType = 2;
                    trtcPostEntity.reqType = 1;
                    trtcPostEntity.trtcType = 1;
                    TrtcPostEntity.InfoEntity infoEntity = new TrtcPostEntity.InfoEntity();
                    infoEntity.id = user.getId();
                    infoEntity.token = user.getYmToken();
                    // The recipient list holds only the tapped member, identified by its id and
                    // YmToken.
                    trtcPostEntity.toID.potral = new ArrayList<>();
                    trtcPostEntity.toID.potral.add(infoEntity);
                    // The whole entity is sent as one JSON string under the key jsonStr rather
                    // than as separate form fields.
                    Map<String, String> params = new LinkedHashMap<>();
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(trtcPostEntity);
                    params.put("jsonStr", jsonStr);
                    // The post runs asynchronously through the Volley client. Both outcomes are
                    // only logged, and the row does not change.
                    AsyncWebClient.getInstance().post("/api/protal/app/getUserSign", params, new VolleyCallBack() {
                        @Override
                        public void onSuccess(String jsonStr) {
                            LogUtils.i(jsonStr);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            LogUtils.i(error.getMessage());
                        }
                    });
                }
            });
            holder.rtcAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = mList.get(holder.position);
                    TrtcPostEntity trtcPostEntity = new TrtcPostEntity();
                    trtcPostEntity.unitCode = user.getUnitCode();
                    trtcPostEntity.fromID = loginUser.getId();
                    trtcPostEntity.fromType = 2;
                    trtcPostEntity.reqType = 1;
                    // Same request as the video icon except that trtcType is 2, which marks an
                    // audio call.
                    trtcPostEntity.trtcType = 2;
                    TrtcPostEntity.InfoEntity infoEntity = new TrtcPostEntity.InfoEntity();
                    infoEntity.id = user.getId();
                    infoEntity.token = user.getYmToken();
                    trtcPostEntity.toID.potral = new ArrayList<>();
                    trtcPostEntity.toID.potral.add(infoEntity);
                    Map<String, String> params = new LinkedHashMap<>();
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(trtcPostEntity);
                    params.put("jsonStr", jsonStr);
                    AsyncWebClient.getInstance().post("/api/protal/app/getUserSign", params, new VolleyCallBack() {
                        @Override
                        public void onSuccess(String jsonStr) {
                            LogUtils.i(jsonStr);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            LogUtils.i(error.getMessage());
                        }
                    });
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Recycled rows keep their listeners, so they read the current row from the holder
        holder.position = position;
        String userName = mList.get(position).getRealName();
        String portrait = mList.get(position).getHeadImg();
        holder.userName.setText(userName);
        // When the URL is null no load is made; any pending load is cleared and the default
        // portrait is shown.
        if (portrait != null) {
            // A non-null but empty string still reaches Glide; if the load fails,
            // rc_default_portrait is shown.
            RequestOptions options = new RequestOptions().error(R.drawable.rc_default_portrait).centerCrop();
            Glide.with(RouteApp.getContext()).load(portrait).apply(options).into(holder.portrait);
        } else {
            // Clearing stops a load left over from the row's previous binding, which could
            // otherwise finish later and overwrite the default image.
            Glide.with(RouteApp.getContext()).clear(holder.portrait);
            holder.portrait.setImageResource(R.drawable.rc_default_portrait);
        }
        return view;
    }

    static class ViewHolder {
        TextView userName;
        ImageView portrait;
        ImageView rtcVideo;
        ImageView rtcAudio;
        /**
         * Row index from the last bind, read by the click listeners.
         */
        int position;
    }
}
