/*
 * Binds a list of organization entities to RecyclerView rows built from item_organ, showing each
 * entry's county and an upload-state marker. Taps are forwarded to an optional OnCallListener with
 * the entity bound to that row; with no listener set, taps do nothing.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;

import java.util.List;

public class OrganAdapter extends RecyclerView.Adapter<OrganAdapter.ViewHolder> {
    private List<OrganizationManagementEntity> mList;
    private Context mContext;
    private OnCallListener onCallListener;

    public OrganAdapter(List<OrganizationManagementEntity> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    public void setOnCallListener(OnCallListener onCallListener) {
        this.onCallListener = onCallListener;
    }

    public interface OnCallListener {
        void item(OrganizationManagementEntity entity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organ, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final OrganizationManagementEntity entity = mList.get(position);
        // An empty or null county is replaced with fallback text, so the label after the prefix is
        // never blank.
        holder.tvCountry.setText("区县:" + (TextUtils.isEmpty(entity.getCounty()) ? "暂无区县信息" : entity.getCounty()));
        // The state view is shown only for entities not yet uploaded; both branches set visibility
        // because recycled holders keep the previous row's setting.
        if (entity.isUpload()) {
            holder.tvState.setVisibility(View.GONE);
        } else {
            holder.tvState.setVisibility(View.VISIBLE);
        }

        // The listener field is read at click time, so a listener set after binding still takes
        // effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallListener != null) {
                    onCallListener.item(entity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCountry;
        private TextView tvState;

        public ViewHolder(View view) {
            super(view);
            tvCountry = (TextView) view.findViewById(R.id.tv_country);
            tvState = (TextView) view.findViewById(R.id.tv_state);
        }
    }
}
