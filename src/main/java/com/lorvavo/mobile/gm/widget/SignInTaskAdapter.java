/*
 * Binds sign-in tasks to rows that show their time range and address, and reports taps on a row's
 * state view to a listener set by the caller. The list is held by reference, so the caller's
 * changes appear after the adapter is refreshed. Rows are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.SignInTask;

import java.util.List;

public class SignInTaskAdapter extends BaseAdapter {
    private Context mContext;
    private List<SignInTask> mList;

    public SignInTaskAdapter(Context context, List<SignInTask> list) {
        mContext = context;
        mList = list;
    }

    /**
     * The listener is read at click time, not at bind time, so it can be set or replaced after the
     * list is shown. While it is null, taps do nothing.
     */
    private SignInTaskAdapter.OnButtonClickListener listener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SignInTask getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignInTaskAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_sign_in_task_list, null);
            viewHolder = new SignInTaskAdapter.ViewHolder();
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
            viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SignInTaskAdapter.ViewHolder) convertView.getTag();
        }
        final SignInTask signInTask = mList.get(position);
        viewHolder.tvTime.setText("时间: " + signInTask.getStart_time() + "-" + signInTask.getEnd_time());
        viewHolder.tvLocation.setText("地点:" + signInTask.getAddress());
        // A new listener is set on every bind, so a recycled row reports the task now at its
        // position rather than the one it first showed. The text of tvState is left as the layout
        // defines it.
        viewHolder.tvState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(signInTask, v);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView tvTime;
        TextView tvLocation;
        TextView tvState;
    }

    public interface OnButtonClickListener {
        public void onButtonClick(SignInTask signInTask, View view);
    }
}
