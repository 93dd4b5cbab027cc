/*
 * Binds each Group in the list it is given to one row inflated from item_group_list and shows only
 * the group's name. Rows are recycled: a ViewHolder stored in the view's tag keeps the row's
 * TextView for reuse.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.message.domain.Group;

import java.util.List;

/**
 * Lists the user's chat groups by name.
 */
public class GroupAdapter extends BasicAdapter<Group> {

    public GroupAdapter(List<Group> list) {
        super(list);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder, so findViewById runs only once for each
        // inflated row.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, parent, false);
            holder = new ViewHolder();
            holder.groupName = (TextView) view.findViewById(R.id.tv_group_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The index is always below getCount, so mList is not null here.
        holder.groupName.setText(mList.get(i).getName());
        return view;
    }

    static class ViewHolder {
        TextView groupName;
    }
}
