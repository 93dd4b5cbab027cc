/*
 * Lists User search results, showing each name and a centre-cropped portrait loaded by Glide.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.message.domain.User;

import java.util.List;

public class SearchListAdapter extends BaseAdapter{
    private List<User> mUsers;

    public SearchListAdapter(List<User> users) {
        this.mUsers = users;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row returns id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Every call inflates a fresh row and discards the passed view, so a portrait from an
        // earlier result cannot remain.
        view = View.inflate(RouteApp.getContext(), R.layout.item_search_list, null);
        final SearchListAdapter.ViewHolder holder = new SearchListAdapter.ViewHolder();
        holder.name = view.findViewById(R.id.tv_name);
        holder.portrait = view.findViewById(R.id.iv_portrait);
        view.setTag(holder);

        String realName = mUsers.get(position).getRealName();
        String headImg = mUsers.get(position).getHeadImg();
        holder.name.setText(realName);
        // Only a null URL skips the load and leaves the layout's image. An empty string still goes
        // to Glide, and a failed load shows rc_default_portrait.
        if (headImg != null){
            RequestOptions options = new RequestOptions().error(R.drawable.rc_default_portrait).centerCrop();
            Glide.with(RouteApp.getContext()).load(headImg).apply(options).into(holder.portrait);
        }

        return view;
    }

    static class ViewHolder {
        TextView name;
        ImageView portrait;
    }
}
