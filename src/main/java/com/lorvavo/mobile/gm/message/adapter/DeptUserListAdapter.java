/*
 * Binds User records to item_user_list rows, showing the real name, a contact widget given the
 * User, and a Glide portrait. It matches the manager list adapter except for the record type and
 * the default portrait used while a load is pending, when it fails, or when the model is null.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.widget.ContactView;

import java.util.List;

public class DeptUserListAdapter extends BasicAdapter<User> {

    public DeptUserListAdapter(List<User> list) {
        super(list);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        // Each call inflates a new row and replaces the passed view. The holder tagged below is
        // never read back within this adapter.
        view = View.inflate(RouteApp.context, R.layout.item_user_list, null);
        final ViewHolder holder = new ViewHolder();
        holder.userName = view.findViewById(R.id.tv_name);
        holder.portrait = view.findViewById(R.id.iv_portrait);
        holder.contactView = view.findViewById(R.id.contact_view);
        view.setTag(holder);

        User user = mList.get(i);
        String realName = user.getRealName();
        String headImg = user.getHeadImg();
        holder.userName.setText(realName);
        holder.contactView.setUser(user);
        if (!TextUtils.isEmpty(headImg)) {
            // rc_default_portrait serves as the placeholder while loading, as the error image if
            // the load fails, and as the fallback for a null model. The request only runs for a
            // non-empty URL, so an empty one leaves the layout's own image.
            RequestOptions options = new RequestOptions().error(R.drawable.rc_default_portrait).
                    placeholder(R.drawable.rc_default_portrait).
                    fallback(R.drawable.rc_default_portrait).
                    centerCrop();
            Glide.with(RouteApp.context).load(headImg).apply(options).into(holder.portrait);
        }

        return view;
    }

    static class ViewHolder {
        TextView userName;
        ImageView portrait;
        ContactView contactView;
    }

    private OnButtonClickListener listener;

    public interface OnButtonClickListener{
        void onButtonClick(User item, View view);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }
}
