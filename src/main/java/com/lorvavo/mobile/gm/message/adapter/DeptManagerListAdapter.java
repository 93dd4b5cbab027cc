/*
 * Binds a list of UserManager records to item_user_list rows. Each row shows the record's real
 * name, a contact widget that is handed the whole record, and a centre-cropped portrait loaded by
 * Glide. Records are read by position from mList, which holds the list given to the BasicAdapter
 * constructor.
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
import com.lorvavo.mobile.gm.message.domain.UserManager;
import com.lorvavo.mobile.gm.widget.ContactView;

import java.util.List;

public class DeptManagerListAdapter extends BasicAdapter<UserManager> {

    public DeptManagerListAdapter(List<UserManager> list) {
        super(list);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A new row is inflated on every call and replaces the incoming view, so no text or image
        // from an earlier binding can carry over into this row.
        view = View.inflate(RouteApp.context, R.layout.item_user_list, null);
        final ViewHolder holder = new ViewHolder();
        holder.userName = view.findViewById(R.id.tv_name);
        holder.portrait = view.findViewById(R.id.iv_portrait);
        holder.contactView = view.findViewById(R.id.contact_view);
        view.setTag(holder);

        UserManager userManager = mList.get(i);
        String realName = userManager.getRealName();
        String headImg = userManager.getHeadImg();
        holder.userName.setText(realName);
        holder.contactView.setUserManager(userManager);
        // A null or empty URL skips the load, so the fresh row keeps whatever image the layout
        // gives iv_portrait. No error or placeholder drawable is set here.
        if (!TextUtils.isEmpty(headImg)) {
            RequestOptions options = new RequestOptions().centerCrop();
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
        void onButtonClick(UserManager item, View view);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }
}
